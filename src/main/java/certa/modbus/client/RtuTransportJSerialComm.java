/*
 * Runs Modbus RTU over a serial port. The first sendRequest opens the port, and it stays open
 * until close(). Each request sleeps for the pause, drains unread input and writes the frame that
 * RtuFrames builds. waitResponse gives RtuFrames.receive a reader that reads the port with a
 * timeout set on each call.
 */
package certa.modbus.client;

import certa.modbus.ModbusPdu;

import com.fazecast.jSerialComm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus RTU over a serial port (jSerialComm).
 */
public class RtuTransportJSerialComm implements ModbusClientTransport {

	final Logger log = LoggerFactory.getLogger(RtuTransportJSerialComm.class);
	private final String portName;
	private final int baudRate;
	private final int dataBits;
	private final int parity;
	private final int stopBits;
	/**
	 * Volatile, so a changeTimeout from another thread takes effect at the next waitResponse.
	 */
	protected volatile int timeout;
	protected final int pause;
	private SerialPort port = null;

	/**
	 * @param parity 0 - none, 1 - odd, 2 - even.
	 * @param stopBits 1 or 2.
	 */
	public RtuTransportJSerialComm(String portName, int baudRate, int dataBits, int parity, int stopBits,
			int responseTimeout, int pause) {
		this.portName = portName;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.parity = parity;
		this.stopBits = stopBits;
		this.timeout = responseTimeout;
		this.pause = pause;
	}

	@Override
	public int changeTimeout(int timeoutMS) {
		int t = timeout;
		timeout = timeoutMS;
		return t;
	}

	private void openConnection() throws Exception {
		// Port settings are applied only when the port opens; an open port keeps them.
		if (port == null) {
			log.debug("Opening port {}", portName);
			SerialPort p = SerialPort.getCommPort(portName);
			p.setComPortParameters(baudRate, dataBits,
					stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
			if (!p.openPort())
				throw new Exception("Can't open port " + portName);
			port = p;
		}
	}

	@Override
	public void sendRequest(ModbusClient mc) throws Exception {
		if (pause > 0)
			Thread.sleep(pause);
		openConnection();
		// Drops bytes left from an earlier late or partial reply, so they are not read as the
		// start of this reply.
		byte[] buf = new byte[Math.max(0, port.bytesAvailable())];
		port.readBytes(buf, buf.length); // stale data
		buf = RtuFrames.request(mc);
		if (log.isTraceEnabled())
			log.trace("Write: " + ModbusPdu.toHex(buf, 0, buf.length));
		if (port.writeBytes(buf, buf.length) != buf.length)
			throw new Exception("Write error on port " + portName);
	}

	private int read(byte[] buf, int offset, int len, int timeoutMS) {
		// In semi-blocking mode the read returns once any byte arrives, or 0 after timeoutMS.
		// RtuFrames keeps calling until its own deadline runs out.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeoutMS, 0);
		return port.readBytes(buf, len, offset);
	}

	@Override
	public int waitResponse(ModbusClient mc) throws Exception {
		// With no open port there is nothing to read, so this counts as a timeout.
		if (port == null)
			return 1; // timeout
		return RtuFrames.receive(mc, timeout, this::read, log);
	}

	@Override
	public void close() {
		if (port != null) {
			port.closePort();
			port = null;
		}
	}

	@Override
	public String toString() {
		// Parity 0, 1 and 2 print as N, O and E, e.g. "9600 8-N-1".
		return "Modbus RTU " + portName + " " + baudRate + " " + dataBits + "-" + "NOE".charAt(parity) + "-" + stopBits;
	}

}
