/*
 * Runs Modbus TCP as a client. sendRequest wraps the PDU in a 7-byte header with a rolling
 * transaction id and writes it. waitResponse reads the header and the PDU against one shared
 * deadline, checks them and copies a valid reply into the ModbusClient. write() opens the socket
 * when needed. The socket closes after each response unless keepConnection is set, and also after
 * a write failure or end of stream, so the next request reconnects.
 */
package certa.modbus.client;

import certa.modbus.ModbusPdu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus TCP: [transaction id][protocol 0][length][unit id] + PDU.
 */
public class TcpTransport implements ModbusClientTransport {

	/**
	 * getClass() lets a subclass log under its own class name.
	 */
	final Logger log = LoggerFactory.getLogger(getClass());
	protected final String host;
	protected final int port;
	private final String localAddress;
	private final int localPort;
	private final int connectTimeout;
	protected volatile int timeout;
	protected final int pause;
	private final boolean keepConnection;
	private Socket socket = null;
	private InputStream in;
	private OutputStream out;
	/**
	 * The last id sent; receive() accepts a reply only if it carries this same id.
	 */
	private int transactionId = 0;

	/**
	 * @param localAddress Local address to bind (null - any).
	 * @param keepConnection Keeps the connection open between requests.
	 */
	public TcpTransport(String host, int port, String localAddress, int localPort,
			int connectTimeout, int responseTimeout, int pause, boolean keepConnection) {
		this.host = host;
		this.port = port;
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.connectTimeout = connectTimeout;
		this.timeout = responseTimeout;
		this.pause = pause;
		this.keepConnection = keepConnection;
	}

	@Override
	public int changeTimeout(int timeoutMS) {
		int t = timeout;
		timeout = timeoutMS;
		return t;
	}

	private void openConnection() throws Exception {
		if (socket == null) {
			log.debug("Connecting to {}:{}", host, port);
			Socket s = new Socket();
			try {
				// Binds only when a local address or port was given; a null address with a port
				// binds that port on any local address.
				if (localAddress != null || localPort != 0)
					s.bind(localAddress != null ? new InetSocketAddress(localAddress, localPort) : new InetSocketAddress(localPort));
				s.connect(new InetSocketAddress(host, port), connectTimeout);
				s.setTcpNoDelay(true);
			} catch (Exception e) {
				s.close();
				throw e;
			}
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		}
	}

	protected void write(byte[] buf) throws Exception {
		if (pause > 0)
			Thread.sleep(pause);
		openConnection();
		// Discards bytes left from an earlier reply so they are not taken as this reply's header.
		in.skip(in.available()); // stale data
		if (log.isTraceEnabled())
			log.trace("Write: " + ModbusPdu.toHex(buf, 0, buf.length));
		try {
			out.write(buf);
			out.flush();
		} catch (Exception e) {
			// Drops the broken connection so the next write reconnects.
			close();
			throw e;
		}
	}

	/**
	 * @return Bytes read, 0 on timeout, -1 if the connection is closed.
	 */
	protected int read(byte[] buf, int offset, int len, int timeoutMS) throws Exception {
		if (socket == null)
			return -1;
		socket.setSoTimeout(timeoutMS);
		try {
			int n = in.read(buf, offset, len);
			// End of stream closes the socket, and the -1 tells callers to stop waiting.
			if (n < 0)
				close();
			return n;
		} catch (SocketTimeoutException e) {
			return 0;
		}
	}

	private boolean readFully(byte[] buf, int len, long tmax) throws Exception {
		for (int n = 0, k; n < len; n += k) {
			// Each read is limited by the time left before tmax. A read that times out returns 0
			// and only loops until the deadline passes.
			int left = (int) (tmax - System.currentTimeMillis());
			if (left <= 0 || (k = read(buf, n, len - n, left)) < 0)
				return false;
		}
		return true;
	}

	@Override
	public void sendRequest(ModbusClient mc) throws Exception {
		final int size = mc.getPduSize();
		byte[] buf = new byte[7 + size];
		// Wraps from 65535 to 0. Bytes 2 and 3 (protocol id) stay 0 from the new array.
		transactionId = (transactionId + 1) & 0xFFFF;
		buf[0] = ModbusPdu.highByte(transactionId);
		buf[1] = ModbusPdu.lowByte(transactionId);
		// The length counts the unit id plus the PDU. A 5-byte read request gives 6, in a 12-byte
		// frame.
		buf[4] = ModbusPdu.highByte(size + 1);
		buf[5] = ModbusPdu.lowByte(size + 1);
		buf[6] = mc.getServerId();
		mc.readFromPdu(0, size, buf, 7);
		write(buf);
	}

	@Override
	public int waitResponse(ModbusClient mc) throws Exception {
		try {
			return receive(mc);
		} finally {
			// Runs whether receive returns a status or throws.
			if (!keepConnection)
				close();
		}
	}

	protected int receive(ModbusClient mc) throws Exception {
		long tmax = System.currentTimeMillis() + timeout;
		byte[] head = new byte[7];
		if (!readFully(head, 7, tmax))
			return 1; // timeout
		// The length minus the unit id; it must be 1..253 to fit the PDU.
		int size = ModbusPdu.bytesToInt16(head[5], head[4], true) - 1;
		if (ModbusPdu.bytesToInt16(head[1], head[0], true) != transactionId || head[2] != 0 || head[3] != 0
				|| head[6] != mc.getServerId() || size < 1 || size > ModbusPdu.MAX_PDU_SIZE) {
			log.warn("waitResponse(): Invalid header: {}", ModbusPdu.toHex(head, 0, 7));
			return 3;
		}
		byte[] buf = new byte[size];
		if (!readFully(buf, size, tmax))
			return 1; // timeout
		if (log.isTraceEnabled())
			log.trace("Read: " + ModbusPdu.toHex(buf, 0, size));
		if ((buf[0] & 0x7F) != mc.getFunction()) {
			log.warn("waitResponse(): Invalid function: {} (expected: {})", buf[0], mc.getFunction());
			return 3;
		}
		boolean exception = (buf[0] & 0x80) != 0;
		// An exception reply must be 2 bytes. Reading 10 holding registers expects 2 + 2*10 = 22.
		if (size != (exception ? 2 : mc.getExpectedPduSize())) {
			log.warn("waitResponse(): Invalid size: {} (expected: {})", size, mc.getExpectedPduSize());
			return 3;
		}
		mc.setPduSize(size);
		mc.writeToPdu(buf, 0, size, 0);
		if (exception) {
			log.warn("waitResponse(): Modbus exception: {}", buf[1]);
			return 2;
		}
		return 0;
	}

	@Override
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				log.error("close() error", e);
			}
			socket = null;
		}
	}

	@Override
	public String toString() {
		return "Modbus TCP " + host + ":" + port;
	}

}
