package certa.modbus;

/**
 * Modbus PDU (function code and data) with helpers.
 * 16-bit values in the PDU are big-endian (high byte first).
 */
public class ModbusPdu {

	/**
	 * 253 is the largest Modbus PDU: a 256-byte RTU frame minus the id byte and the two CRC bytes.
	 */
	public static final int MAX_PDU_SIZE = 253;

	protected final byte[] pdu = new byte[MAX_PDU_SIZE];
	protected int pduSize = 0;

	public int getPduSize() {
		return pduSize;
	}

	public void setPduSize(int size) {
		pduSize = size;
	}

	public byte getFunction() {
		return pdu[0];
	}

	public void readFromPdu(int pduOffset, int size, byte[] dest, int destOffset) {
		System.arraycopy(pdu, pduOffset, dest, destOffset, size);
	}

	public void writeToPdu(byte[] src, int srcOffset, int size, int pduOffset) {
		System.arraycopy(src, srcOffset, pdu, pduOffset, size);
	}

	public byte readByteFromPDU(int offset) {
		return pdu[offset];
	}

	public void writeByteToPDU(int offset, byte value) {
		pdu[offset] = value;
	}

	public int readInt16FromPDU(int offset, boolean unsigned) {
		// High byte first: bytes 0x12 0x34 at offset give 0x1234 = 4660.
		return bytesToInt16(pdu[offset + 1], pdu[offset], unsigned);
	}

	public void writeInt16ToPDU(int offset, int value) {
		pdu[offset] = highByte(value);
		pdu[offset + 1] = lowByte(value);
	}

	/**
	 * Turns the PDU into an exception reply: [function | 0x80, code].
	 */
	public void setException(int code) {
		// The function code keeps its low bits and gets the exception flag: function 3 becomes
		// 0x83.
		pdu[0] |= (byte) 0x80;
		pdu[1] = (byte) code;
		pduSize = 2;
	}

	/**
	 * Modbus CRC16 (initial 0xFFFF, polynomial 0xA001); the low byte is sent first.
	 */
	public static int calcCRC16(byte[] buf, int offset, int size) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + size; i++) {
			// The mask stops sign extension, so byte 0xFF adds 255 and not -1.
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	public static byte lowByte(int value) {
		return (byte) value;
	}

	public static byte highByte(int value) {
		return (byte) (value >> 8);
	}

	public static int bytesToInt16(byte lowByte, byte highByte, boolean unsigned) {
		int v = ((highByte & 0xFF) << 8) | (lowByte & 0xFF);
		// The cast to short sign-extends: 0xFFFF gives 65535 unsigned and -1 signed.
		return unsigned ? v : (short) v;
	}

	/** b0 is the least significant byte */
	public static int bytesToInt32(byte b0, byte b1, byte b2, byte b3) {
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
	}

	public static String toHex(byte[] buf, int offset, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + size; i++)
			sb.append(String.format("%02X ", buf[i]));
		return sb.toString().trim();
	}

}
