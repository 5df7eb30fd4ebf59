/*
 * VicsController: a plain STAND-IN for a certa controller (a device), not part of ViCS.
 * It lets the IDE and the command-line tools run without the hardware: it serves Modbus TCP and
 * Modbus RTU over TCP on 127.0.0.1, keeps the controller's memories (RAM, EEPROM, NVRAM, flash,
 * ext. EEPROM: 64 KiB each; system image: 1 MiB) and four register tables, stores what is written
 * and returns it when read. Built on certa.modbus.server.AModbusServer.
 *   functions 1-6, 15, 16: the register tables (IR 6000 model, 6001 firmware, 6004..6011 program name
 *     = flash bytes 15..30, 6017 bit 0x20 = application present; IR 16000.. alarm archive;
 *     HR 1000+260*(n-1).. schedule n; HR 7000 command: 0x4872 clear application, 0x0171 reboot)
 *   functions 100-104 (memories, system image), 0x41-0x4C (older flashing protocol, password)
 *   exception 3 for a wrong model or firmware, 16 for a wrong password.
 * With a broker (--mqtt host:port, e.g. Debian's mosquitto) it also answers the RTU frames published on
 * <gate>/sys/bridge_uart/request on <gate>/sys/bridge_uart/response (RTU over MQTT).
 * Start (README):  java -cp "$CP" stubs/VicsController.java [--tcp 1502] [--rtu 1503] [--id 1]
 *                  [--model 49] [--firmware 600] [--password 0] [--mqtt 127.0.0.1:1883 --gate GATE1]
 *                  (port 0 = any free port)
 */
import certa.modbus.ModbusPdu;
import certa.modbus.server.AModbusServer;
import certa.modbus.server.ModbusWriteHandler;
import certa.modbus.server.RegistersTable;
import certa.modbus.server.RequestProcessor;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VicsController extends AModbusServer implements RequestProcessor, ModbusWriteHandler {

	static final int MEM_SIZE = 0x10000;
	static final int FLASH = 3;

	final int unitId, model, firmware, password;
	/** RAM, EEPROM, NVRAM, FLASH, ext. EEPROM (memory types of functions 100, 101) */
	final byte[][] mem = new byte[5][MEM_SIZE];
	final byte[] sysImage = new byte[1 << 20];
	/** flash page collected by functions 0x42, 0x43 */
	final byte[] page = new byte[256];
	/** The last one started (tests put in it what the controller's own program would write: alarms, schedules) */
	static VicsController last;

	VicsController(int unitId, int model, int firmware, int password) {
		super(new RegistersTable(0, 0x10000), new RegistersTable(0, 0x10000),
				new RegistersTable(0, 0x10000), new RegistersTable(0, 0x10000));
		this.unitId = unitId;
		this.model = model;
		this.firmware = firmware;
		this.password = password;
		writeHandler = this;
		requestProcessor = this;
		aInputs.setInt(6000, model);
		aInputs.setInt(6001, firmware);
		for (int i = 0; i < 768; i++) // empty alarm archive: [0xFF, 0xFFFF, 0xFFFF] per record
			aInputs.setInt(16000 + i, i % 3 == 0 ? 0xFF : 0xFFFF);
		clearApplication();
	}

	void clearApplication() {
		Arrays.fill(mem[FLASH], (byte) 0xFF);
		flashChanged(false);
	}

	void flashChanged(boolean present) {
		for (int i = 0; i < 8; i++)
			aInputs.setInt(6004 + i, (mem[FLASH][15 + 2 * i] & 0xFF) << 8 | (mem[FLASH][16 + 2 * i] & 0xFF));
		aInputs.setInt(6017, present ? 0x20 : 0);
	}

	/**
	 * Handles one request PDU, whatever the transport.
	 * @return False if the request is for another unit (no reply).
	 */
	synchronized boolean handle(int unit, ModbusPdu pdu) {
		if (unit != unitId)
			return false;
		try {
			processPdu(pdu);
		} catch (IndexOutOfBoundsException e) { // address or size out of the memory
			pdu.setException(ILLEGAL_DATA_ADDRESS);
		}
		return true;
	}

	@Override
	public boolean OnWriteCoil(AModbusServer server, int address, boolean value) {
		return true;
	}

	@Override
	public boolean OnWriteHReg(AModbusServer server, int address, int value) {
		if (address != 7000)
			return true;
		if (value == 0x4872) {
			System.out.println("VicsController: clear application");
			clearApplication();
		} else if (value == 0x0171)
			System.out.println("VicsController: reboot");
		return false;
	}

	/** Reply [fn, n, data n] */
	static void replyData(ModbusPdu req, byte[] src, int addr, int n, int offset) {
		req.writeToPdu(src, addr, n, offset);
		req.setPduSize(offset + n);
	}

	@Override
	public boolean processRequest(ModbusPdu req) {
		int fn = req.getFunction() & 0xFF;
		int addr = req.readInt16FromPDU(1, true);
		if (fn == 100 || fn == 101) { // WRITE_MEM, READ_MEM: [fn, model, firmware, memType, addr, n, data]
			boolean wrong = addr != model || req.readInt16FromPDU(3, true) != firmware / 100;
			byte[] m = mem[req.readByteFromPDU(5)];
			addr = req.readInt16FromPDU(6, true);
			int n = req.readByteFromPDU(8) & 0xFF;
			if (wrong)
				req.setException(ILLEGAL_DATA_VALUE);
			else if (fn == 101) {
				req.writeByteToPDU(1, (byte) n);
				replyData(req, m, addr, n, 2);
			} else {
				req.readFromPdu(9, n, m, addr);
				if (m == mem[FLASH])
					flashChanged(true);
				req.setPduSize(1);
			}
		} else if (fn == 102 || fn == 104) { // READ_MENU_DATA [fn, addr, n], READ_SYS_IMG [fn, addr(4), n]
			int n = req.readByteFromPDU(fn == 102 ? 3 : 5) & 0xFF;
			if (fn == 104)
				addr = addr << 16 | req.readInt16FromPDU(3, true);
			req.writeByteToPDU(1, (byte) n);
			replyData(req, fn == 102 ? mem[FLASH] : sysImage, addr, n, 2);
		} else if (fn == 103) { // WRITE_SYS_IMG [fn, model, addr(4), n, data]
			int a = req.readInt16FromPDU(3, true) << 16 | req.readInt16FromPDU(5, true);
			int n = req.readByteFromPDU(7) & 0xFF;
			if (addr != model)
				req.setException(ILLEGAL_DATA_VALUE);
			else {
				if (a == -1)
					System.out.println("VicsController: system image RESET (apply and reboot)");
				else
					req.readFromPdu(8, n, sysImage, a);
				req.setPduSize(1);
			}
		} else if (fn == 0x41) { // SET_WRITE_MODE [fn, password, mode] -> [fn, password, mode, model, firmware]
			if (addr != password)
				req.setException(16);
			else {
				req.writeInt16ToPDU(4, model);
				req.writeInt16ToPDU(6, firmware / 100);
				req.setPduSize(8);
			}
		} else if (fn == 0x42 || fn == 0x43) // STORE_FLASH_HALFPAGE [fn, page, 128 bytes]: echo
			req.readFromPdu(2, 128, page, (fn - 0x42) * 128);
		else if (fn == 0x44) { // WRITE_FLASH_PAGE [fn, page]: echo
			System.arraycopy(page, 0, mem[FLASH], (req.readByteFromPDU(1) & 0xFF) * 256, 256);
			flashChanged(true);
		} else if (fn >= 0x45 && fn <= 0x4C && fn != 0x4A) { // [fn, addr, n, data n]
			byte[] m = mem[fn == 0x47 ? FLASH : fn == 0x45 || fn == 0x48 ? 1 : fn == 0x46 || fn == 0x49 ? 2 : 4];
			int n = req.readByteFromPDU(3) & 0xFF;
			if (fn == 0x45 || fn == 0x46 || fn == 0x4B) // write: echo
				req.readFromPdu(4, n, m, addr);
			else
				replyData(req, m, addr, n, 4);
		} else
			return false;
		return true;
	}

	static byte[] rtuFrame(int unit, ModbusPdu pdu) {
		int n = pdu.getPduSize();
		byte[] buf = new byte[n + 3];
		buf[0] = (byte) unit;
		pdu.readFromPdu(0, n, buf, 1);
		int crc = ModbusPdu.calcCRC16(buf, 0, n + 1);
		buf[n + 1] = ModbusPdu.lowByte(crc);
		buf[n + 2] = ModbusPdu.highByte(crc);
		return buf;
	}

	/** Modbus TCP: [transaction id][0][length][unit id] + PDU */
	void serveTcp(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		OutputStream out = s.getOutputStream();
		byte[] head = new byte[7];
		while (true) {
			in.readFully(head);
			byte[] buf = new byte[((head[4] & 0xFF) << 8 | (head[5] & 0xFF)) - 1];
			in.readFully(buf);
			ModbusPdu pdu = new ModbusPdu();
			pdu.setPduSize(buf.length);
			pdu.writeToPdu(buf, 0, buf.length, 0);
			if (!handle(head[6] & 0xFF, pdu))
				continue;
			int n = pdu.getPduSize();
			byte[] reply = Arrays.copyOf(head, 7 + n);
			reply[4] = ModbusPdu.highByte(n + 1);
			reply[5] = ModbusPdu.lowByte(n + 1);
			pdu.readFromPdu(0, n, reply, 7);
			out.write(reply);
		}
	}

	/** RTU frames over TCP: bytes are collected until the CRC of a frame matches where the stream pauses */
	void serveRtu(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		byte[] buf = new byte[ModbusPdu.MAX_PDU_SIZE + 3];
		int n = 0;
		for (int b; (b = in.read()) >= 0;) {
			if (n == buf.length)
				n = 0; // garbage
			buf[n++] = (byte) b;
			// A frame ends once no byte is waiting in the stream and the last two bytes match the
			// CRC of the bytes before them. Modbus RTU itself delimits frames by a silence of 3.5
			// characters.
			if (in.available() > 0 || !crcValid(buf, n))
				continue;
			byte[] reply = rtuReply(buf, n);
			n = 0;
			if (reply != null)
				out.write(reply);
		}
	}

	static boolean crcValid(byte[] buf, int n) {
		return n >= 4 && ModbusPdu.calcCRC16(buf, 0, n - 2) == ModbusPdu.bytesToInt16(buf[n - 2], buf[n - 1], true);
	}

	/** @return the reply to the RTU frame buf[0..n-1] (CRC checked), null if it is for another unit */
	byte[] rtuReply(byte[] buf, int n) {
		ModbusPdu pdu = new ModbusPdu();
		pdu.setPduSize(n - 3);
		pdu.writeToPdu(buf, 1, n - 3, 0);
		return handle(buf[0] & 0xFF, pdu) ? rtuFrame(buf[0], pdu) : null;
	}

	/** RTU over MQTT: one RTU frame per message, the reply is published on the response topic */
	void serveMqtt(String broker, String gate) throws Exception {
		MqttAsyncClient m = new MqttAsyncClient("tcp://" + broker, "VicsController-" + gate + "-" + unitId,
				new MemoryPersistence());
		m.connect().waitForCompletion();
		m.subscribe(gate + "/sys/bridge_uart/request", 0, (topic, msg) -> {
			byte[] buf = msg.getPayload();
			byte[] reply = crcValid(buf, buf.length) ? rtuReply(buf, buf.length) : null;
			if (reply != null)
				m.publish(gate + "/sys/bridge_uart/response", reply, 0, false); // not awaited here (callback thread)
		}).waitForCompletion();
	}

	interface Server {
		void serve(Socket s) throws Exception;
	}

	interface Task {
		void run() throws Exception;
	}

	static int listen(int port, Server server) throws Exception {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket s = ss.accept();
				daemon(() -> {
					try (s) {
						server.serve(s);
					}
				});
			}
		});
		return ss.getLocalPort();
	}

	static void daemon(Task body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (Exception e) {
				// connection closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Starts the stand-in with the command-line options.
	 * @return {Modbus TCP port, RTU over TCP port}
	 */
	public static int[] start(String... args) throws Exception {
		Map<String, Integer> o = new HashMap<>(Map.of("--tcp", 1502, "--rtu", 1503, "--id", 1, "--model", 49,
				"--firmware", 600, "--password", 0));
		Map<String, String> mqtt = new HashMap<>(Map.of("--gate", "GATE1"));
		for (int i = 0; i < args.length; i += 2) {
			if (!o.containsKey(args[i]) && !args[i].equals("--mqtt") && !args[i].equals("--gate") || i + 1 >= args.length)
				throw new IllegalArgumentException("Options: --tcp <port> --rtu <port> --id <unit id> --model <model id>"
						+ " --firmware <6xx> --password <password> --mqtt <broker host:port> --gate <gate CID>");
			if (o.containsKey(args[i]))
				o.put(args[i], Integer.decode(args[i + 1]));
			else
				mqtt.put(args[i], args[i + 1]);
		}
		VicsController c = last = new VicsController(o.get("--id"), o.get("--model"), o.get("--firmware"), o.get("--password"));
		if (mqtt.containsKey("--mqtt"))
			c.serveMqtt(mqtt.get("--mqtt"), mqtt.get("--gate"));
		return new int[] {listen(o.get("--tcp"), c::serveTcp), listen(o.get("--rtu"), c::serveRtu)};
	}

	public static void main(String[] args) throws Exception {
		int[] ports;
		try {
			ports = start(args);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			return;
		}
		System.out.println("VicsController (stand-in): Modbus TCP on 127.0.0.1:" + ports[0]
				+ ", RTU over TCP on 127.0.0.1:" + ports[1] + (Arrays.asList(args).contains("--mqtt")
				? ", RTU over MQTT through the broker" : "") + ". Ctrl+C to stop.");
		Thread.currentThread().join();
	}

}
