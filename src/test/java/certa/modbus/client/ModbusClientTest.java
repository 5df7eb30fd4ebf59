/*
 * Exercises the Modbus client against a controller started in-process by StandIn once before all
 * tests; its Modbus TCP and RTU over TCP ports sit in ports. The shared requests routine runs one
 * sequence of standard and custom functions through each transport, including a serial port
 * bridged to the RTU port. Other tests use small socket servers in threads that send crafted
 * replies, to check exception codes, timeouts, retries, reconnection and reply validation. The
 * result codes expected here are 1 after a timeout, 2 after an exception reply, and 3 after a bad
 * CRC or unit id.
 */
package certa.modbus.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.modbus.ModbusPdu;
import certa.vics.modbus.VicsModbusClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModbusClientTest {

	static final int ID = 5;
	static int[] ports;

	@BeforeAll
	static void start() throws Exception {
		// The model 49 and firmware 612 given here are what requests later reads back from input
		// registers 6000 and 6001.
		ports = StandIn.start("--id", "" + ID, "--model", "49", "--firmware", "612");
	}

	static TcpTransport tcp() {
		// ports[0] is the Modbus TCP port; the sixth argument is the reply timeout, as timeouts
		// shows by lowering it to 300 ms.
		return new TcpTransport("127.0.0.1", ports[0], null, 0, 2000, 2000, 0, true);
	}

	static RtuOverTcpTransport rtuOverTcp(int port, int timeout) {
		return new RtuOverTcpTransport("127.0.0.1", port, null, 0, 2000, timeout, 0, true);
	}

	/** Functions 1-6 and the custom ones 100-104 through one transport. */
	static void requests(ModbusClientTransport transport) throws Exception {
		VicsModbusClient mc = new VicsModbusClient();
		mc.setTransport(transport);
		try {
			mc.InitWriteCoilRequest(ID, 10, true);
			assertTrue(mc.execRequest(), mc.getResultAsString());
			// Start 3 with count 10 covers coils 3..12, so both coil 9 and coil 10 are in the
			// response; getResponseBit takes the absolute address.
			mc.InitReadCoilsRequest(ID, 3, 10);
			assertTrue(mc.execRequest());
			assertTrue(mc.getResponseBit(10));
			assertFalse(mc.getResponseBit(9));
			mc.InitReadDInputsRequest(ID, 0, 9);
			assertTrue(mc.execRequest());
			assertFalse(mc.getResponseBit(8));
			mc.InitWriteRegisterRequest(ID, 1260, -2); // schedule 2, type
			assertTrue(mc.execRequest());
			mc.InitReadHoldingsRequest(ID, 1259, 3);
			assertTrue(mc.execRequest());
			// The -2 written reads back as signed -2, or as unsigned 0xFFFE (65534) when the
			// second argument is true.
			assertEquals(-2, mc.getResponseRegister(1260, false));
			assertEquals(0xFFFE, mc.getResponseRegister(1260, true));

			byte[] flash = new byte[40]; // program name at 15..30
			// The 16 space-padded bytes fill offsets 15..30 of the 40-byte block.
			System.arraycopy("PUMPS 2024      ".getBytes(StandardCharsets.US_ASCII), 0, flash, 15, 16);
			// After the flash write, input registers from 6004 report the name two characters per
			// register, high byte first, so 6004 holds 'P' then 'U'.
			mc.InitWriteMemRequest(ID, 49, 6, VicsModbusClient.MEM_TYPE_FLASH, 0, flash.length, flash);
			assertTrue(mc.execRequest());
			mc.InitReadAInputsRequest(ID, 6000, 18);
			assertTrue(mc.execRequest());
			assertEquals(49, mc.getResponseRegister(6000, false));
			assertEquals(612, mc.getResponseRegister(6001, false));
			assertEquals(('P' << 8) | 'U', mc.getResponseRegister(6004, true));
			assertEquals(0x20, mc.getResponseRegister(6017, true) & 0x20);
			mc.InitReadMemRequest(ID, 49, 6, VicsModbusClient.MEM_TYPE_FLASH, 15, 16);
			assertTrue(mc.execRequest());
			byte[] got = new byte[16];
			// Copies the sixteen name bytes from offset 2 of the response PDU into got.
			mc.readFromPdu(2, 16, got, 0);
			assertEquals("PUMPS 2024      ", new String(got, StandardCharsets.US_ASCII));
			// The menu data read only has to succeed; its contents are not checked.
			mc.InitReadMenuDataRequest(ID, 0, 40);
			assertTrue(mc.execRequest());

			byte[] img = "system image chunk".getBytes(StandardCharsets.US_ASCII);
			// The block written at address 0x10000 must read back byte for byte.
			mc.InitWriteSysImgRequest(ID, 49, 0x10000, img.length, img);
			assertTrue(mc.execRequest());
			mc.InitReadSysImgRequest(ID, 0x10000, img.length);
			assertTrue(mc.execRequest());
			got = new byte[img.length];
			mc.readFromPdu(2, img.length, got, 0);
			assertArrayEquals(img, got);
		} finally {
			// The second close must not throw, since an exception here would fail the test.
			mc.close();
			mc.close();
		}
	}

	@Test
	void requestsOverTcp() throws Exception {
		requests(tcp());
	}

	@Test
	void requestsOverRtuOverTcp() throws Exception {
		requests(rtuOverTcp(ports[1], 2000));
	}

	@Test
	void requestsOverSerialPort(@TempDir Path dir) throws Exception {
		// Links a pseudo-terminal at dir/tty to the RTU over TCP port, so the serial transport
		// opens that path as its port.
		Process socat = StandIn.bridge(dir.resolve("tty"), ports[1]);
		try {
			requests(new RtuTransportJSerialComm(dir.resolve("tty").toString(), 9600, 8, 0, 2, 2000, 0));
		} finally {
			// Waits for the bridge process to exit before the test ends.
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	void exceptionReplies() throws Exception {
		VicsModbusClient mc = new VicsModbusClient();
		mc.setTransport(tcp());
		mc.InitReadMemRequest(ID, 50, 6, VicsModbusClient.MEM_TYPE_RAM, 0, 10); // wrong model
		// Model 50 differs from the 49 the controller was started with, so the reply is exception
		// 3, the result is 2, and the result string is built from that code.
		assertFalse(mc.execRequest(3, false));
		assertEquals(2, mc.getResult());
		assertEquals(3, mc.getExceptionCode());
		assertEquals("Modbus exception 3", mc.getResultAsString());
		mc.close();
		// The same client is reused after close by giving it a new transport.
		mc.setTransport(rtuOverTcp(ports[1], 2000));
		mc.initCustomRequest(ID, 1, (byte) 0x4A, 1); // no such function
		assertFalse(mc.execRequest());
		assertEquals(1, mc.getExceptionCode());
		mc.close();
	}

	@Test
	void timeouts() throws Exception {
		ModbusClient mc = new ModbusClient();
		mc.setTransport(rtuOverTcp(ports[1], 300));
		mc.InitReadHoldingsRequest(ID + 1, 0, 1); // another unit: no reply
		long t = System.currentTimeMillis();
		// With a 300 ms reply timeout the call must last at least 600 ms, so execRequest(1, false)
		// waits twice before reporting result 1.
		assertFalse(mc.execRequest(1, false));
		assertEquals(1, mc.getResult());
		assertTrue(System.currentTimeMillis() - t >= 600);
		mc.close();
		// This socket listens but never accepts: the connection completes through the backlog of
		// 1, yet nothing is read or answered, so the request ends as "Timeout".
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			mc.setTransport(new TcpTransport("127.0.0.1", silent.getLocalPort(), null, 0, 2000, 300, 0, true));
			mc.InitReadHoldingsRequest(ID, 0, 1);
			assertFalse(mc.execRequest());
			assertEquals("Timeout", mc.getResultAsString());
			mc.close();
		}
	}

	/** The connection breaks between two requests: the failed write drops the socket, the next request connects again. */
	@Test
	void brokenConnection() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CountDownLatch broken = new CountDownLatch(1);
		Thread th = new Thread(() -> {
			try (ss) {
				// Serves two connections with one reply each, then closes the server socket
				// through try-with-resources.
				for (int conn = 0; conn < 2; conn++) {
					Socket s = ss.accept();
					byte[] req = new byte[12];
					// Twelve bytes hold a read-holding-registers request over Modbus TCP, and the
					// reply echoes its first two bytes, the transaction id.
					s.getInputStream().read(req);
					// The last byte is 0x34 plus the connection number, so the second connection
					// answers 0x1235 and the two connections can be told apart.
					s.getOutputStream().write(new byte[] {req[0], req[1], 0, 0, 0, 5, ID, 3, 2, 0x12, (byte) (0x34 + conn)});
					// With a linger time of 0, close aborts the connection, so the client sees a
					// reset rather than end of stream.
					s.setSoLinger(true, 0); // reset
					s.close();
					broken.countDown();
				}
			} catch (Exception e) {
				// closed
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if it is still blocked in accept.
		th.setDaemon(true);
		th.start();
		ModbusClient mc = new ModbusClient();
		mc.setTransport(new TcpTransport("127.0.0.1", ss.getLocalPort(), null, 0, 1000, 1000, 0, true));
		mc.InitReadHoldingsRequest(ID, 100, 1);
		assertTrue(mc.execRequest());
		broken.await();
		// Gives the reset time to reach the client before the next request.
		Thread.sleep(100);
		mc.InitReadHoldingsRequest(ID, 100, 1);
		// This request fails on the reset socket; the one after it must connect again and reach
		// the second accept.
		assertThrows(IOException.class, mc::execRequest);
		assertTrue(mc.execRequest());
		assertEquals(0x1235, mc.getResponseRegister(100, true));
		mc.close();
	}

	/** A local port without a local address binds the port on any address. */
	@Test
	void localPort() throws Exception {
		int local;
		// A free port number is found by binding a socket and closing it.
		try (ServerSocket ss = new ServerSocket(0)) {
			local = ss.getLocalPort();
		}
		ModbusClient mc = new ModbusClient();
		mc.setTransport(new TcpTransport("127.0.0.1", ports[0], null, local, 2000, 2000, 0, true));
		mc.InitReadHoldingsRequest(ID, 0, 1);
		assertTrue(mc.execRequest());
		mc.close();
	}

	/** A server that answers each request with the next of the given replies. */
	static int fakeServer(byte[]... replies) throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Accepts a single connection; returning the port before accept runs works because the
		// socket is already listening.
		Thread th = new Thread(() -> {
			try (ss; Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				for (byte[] reply : replies) {
					// Each read of up to 300 bytes is taken as one whole request.
					in.read(new byte[300]);
					s.getOutputStream().write(reply);
				}
			} catch (Exception e) {
				// closed
			}
		});
		th.setDaemon(true);
		th.start();
		return ss.getLocalPort();
	}

	static byte[] rtu(int... bytes) {
		byte[] b = new byte[bytes.length + 2];
		for (int i = 0; i < bytes.length; i++)
			b[i] = (byte) bytes[i];
		// The CRC covers the given bytes and is appended low byte first, so rtu(5, 3, 2, 0x12,
		// 0x34) gives 7 bytes.
		int crc = ModbusPdu.calcCRC16(b, 0, bytes.length);
		b[bytes.length] = ModbusPdu.lowByte(crc);
		b[bytes.length + 1] = ModbusPdu.highByte(crc);
		return b;
	}

	@Test
	void badReplies() throws Exception {
		byte[] frame = {1, 3, 0, 0, 0, 10, (byte) 0xC5, (byte) 0xCD}; // the standard's example
		// The frame's CRC bytes C5 CD, stored low byte first, read as 0xCDC5; this fixes the byte
		// order of the calcCRC16 result.
		assertEquals(0xCDC5, ModbusPdu.calcCRC16(frame, 0, 6));

		byte[] good = rtu(ID, 3, 2, 0x12, 0x34);
		byte[] badCrc = Arrays.copyOf(good, good.length);
		// Flipping the low bit of byte 3 turns 0x12 into 0x13, while the CRC stays that of the
		// good frame.
		badCrc[3] ^= 1;
		ModbusClient mc = new ModbusClient();
		// All three replies come over one accepted connection, so the client must keep the
		// connection after the CRC and unit-id failures for the third request to succeed.
		mc.setTransport(rtuOverTcp(fakeServer(badCrc, rtu(ID + 1, 3, 2, 0, 0), good), 1000));
		mc.InitReadHoldingsRequest(ID, 100, 1);
		assertFalse(mc.execRequest());
		assertEquals(3, mc.getResult()); // CRC
		assertFalse(mc.execRequest());
		assertEquals(3, mc.getResult()); // unit id
		assertTrue(mc.execRequest());
		assertEquals(0x1234, mc.getResponseRegister(100, true));
		mc.close();

		byte[] reply = {0, 1, 0, 0, 0, 5, ID, 3, 2, 0x12, 0x34}; // transaction id 1
		byte[] wrongId = Arrays.copyOf(reply, reply.length);
		wrongId[1] = 7;
		// wrongId carries 7 in the low byte of its id and reply carries 2; only reply is accepted.
		reply[1] = 2;
		mc.setTransport(new TcpTransport("127.0.0.1", fakeServer(wrongId, reply), null, 0, 1000, 1000, 0, true));
		mc.InitReadHoldingsRequest(ID, 100, 1);
		assertTrue(mc.execRequest(1, false)); // retried after the wrong transaction id
		assertEquals(0x1234, mc.getResponseRegister(100, true));
		mc.close();
	}

}
