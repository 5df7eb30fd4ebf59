package certa.modbus.client;

import certa.modbus.ModbusPdu;

import org.slf4j.Logger;

/**
 * Modbus RTU framing shared by the RTU transports: [id][PDU][CRC low][CRC high].
 */
final class RtuFrames {

	interface Reader {
		/**
		 * Reads up to len bytes, waits at most timeoutMS.
		 * @return Bytes read, 0 on timeout, -1 if the connection is closed.
		 */
		int read(byte[] buf, int offset, int len, int timeoutMS) throws Exception;
	}

	private RtuFrames() {
	}

	static byte[] request(ModbusClient mc) {
		// The frame is the id, the PDU and two CRC bytes, so it is 3 bytes longer than the PDU.
		final int size = mc.getPduSize() + 3;
		byte[] buf = new byte[size];
		buf[0] = mc.getServerId();
		mc.readFromPdu(0, mc.getPduSize(), buf, 1);
		// The CRC covers the id and the PDU, not the CRC bytes themselves.
		int crc = ModbusPdu.calcCRC16(buf, 0, size - 2);
		// The CRC is sent low byte first.
		buf[size - 2] = ModbusPdu.lowByte(crc);
		buf[size - 1] = ModbusPdu.highByte(crc);
		return buf;
	}

	/**
	 * Reads the reply: 3 + expected PDU size bytes, or 5 bytes of an exception reply,
	 * and puts its PDU into mc.
	 * @return Status code as ModbusClientTransport.waitResponse.
	 */
	static int receive(ModbusClient mc, int timeout, Reader reader, Logger log) throws Exception {
		// The buffer holds at least 5 bytes, so a 5-byte exception reply fits even when the
		// expected PDU is shorter.
		byte[] buf = new byte[Math.max(5, 3 + mc.getExpectedPduSize())];
		long tmax = System.currentTimeMillis() + timeout;
		int n = 0, size;
		// The target length is recomputed on every pass. Once buf[1] has the exception flag, the
		// frame is 5 bytes (id, function, code, CRC); otherwise it is 3 + expected PDU size, e.g.
		// 25 for 10 registers.
		while (n < (size = (n >= 2 && (buf[1] & 0x80) != 0) ? 5 : 3 + mc.getExpectedPduSize())) {
			int left = (int) (tmax - System.currentTimeMillis());
			// A read returning 0 only ends that wait; the loop goes on until the deadline. A
			// closed connection and an expired deadline are both reported as a timeout.
			int k = left > 0 ? reader.read(buf, n, size - n, left) : -1;
			if (k < 0) {
				log.warn("waitResponse(): Timeout ({} bytes received)", n);
				return 1;
			}
			n += k;
		}
		if (log.isTraceEnabled())
			log.trace("Read: " + ModbusPdu.toHex(buf, 0, n));
		if (buf[0] != mc.getServerId()) {
			log.warn("waitResponse(): Invalid id: {} (expected: {})", buf[0], mc.getServerId());
			return 3;
		}
		if ((buf[1] & 0x7F) != mc.getFunction()) {
			log.warn("waitResponse(): Invalid function: {} (expected: {})", buf[1], mc.getFunction());
			return 3;
		}
		// The received CRC is read low byte first, matching request().
		if (ModbusPdu.calcCRC16(buf, 0, n - 2) != ModbusPdu.bytesToInt16(buf[n - 2], buf[n - 1], true)) {
			log.warn("waitResponse(): CRC error");
			return 3;
		}
		// The PDU is the frame minus the id and the two CRC bytes.
		mc.setPduSize(n - 3);
		mc.writeToPdu(buf, 1, n - 3, 0);
		if ((buf[1] & 0x80) != 0) {
			log.warn("waitResponse(): Modbus exception: {}", buf[2]);
			return 2;
		}
		return 0;
	}

}
