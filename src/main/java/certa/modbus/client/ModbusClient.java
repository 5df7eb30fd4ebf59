package certa.modbus.client;

import certa.modbus.ModbusPdu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus client: builds a request in the PDU, sends it through the transport
 * and keeps the response (or the exception reply) in the same PDU.
 */
public class ModbusClient extends ModbusPdu {

	final Logger log = LoggerFactory.getLogger(ModbusClient.class);
	private ModbusClientTransport transport = null;
	private byte serverId;
	private int expectedPduSize;
	private int startAddress;
	private int result = 0;

	public void setTransport(ModbusClientTransport transport) {
		this.transport = transport;
	}

	public void close() {
		if (transport != null)
			transport.close();
	}

	public byte getServerId() {
		return serverId;
	}

	public int getExpectedPduSize() {
		return expectedPduSize;
	}

	/**
	 * Prepares a request: PDU[0] = function, the rest is filled by the caller.
	 */
	public void initCustomRequest(int serverId, int pduSize, byte function, int expectedPduSize) {
		this.serverId = (byte) serverId;
		this.pduSize = pduSize;
		this.expectedPduSize = expectedPduSize;
		pdu[0] = function;
	}

	/**
	 * Prepares a request with up to four 16-bit parameters at PDU offsets 1, 3, 5, 7
	 * (a parameter equal to -1 is not written).
	 */
	public void initRequest(int serverId, int pduSize, byte function, int p1, int p2, int p3, int p4, int expectedPduSize) {
		initCustomRequest(serverId, pduSize, function, expectedPduSize);
		int[] p = {p1, p2, p3, p4};
		// Parameter i goes to offsets 1 + 2i, so p3 lands at 5 and p4 at 7.
		for (int i = 0; i < p.length; i++)
			if (p[i] != -1)
				writeInt16ToPDU(1 + 2 * i, p[i]);
	}

	private void initReadRequest(int serverId, byte function, int address, int count, int expectedPduSize) {
		// A read request is 5 bytes: function, address word and count word.
		initRequest(serverId, 5, function, address, count, -1, -1, expectedPduSize);
		// Only read requests set startAddress. Write requests keep the address of the last read.
		startAddress = address;
	}

	public void InitReadCoilsRequest(int serverId, int address, int count) {
		// Reply is function, byte count and one bit per coil rounded up to bytes: 10 coils give 2
		// + 2 = 4.
		initReadRequest(serverId, (byte) 1, address, count, 2 + (count + 7) / 8);
	}

	public void InitReadDInputsRequest(int serverId, int address, int count) {
		initReadRequest(serverId, (byte) 2, address, count, 2 + (count + 7) / 8);
	}

	public void InitReadHoldingsRequest(int serverId, int address, int count) {
		// Reply is function, byte count and 2 bytes per register: 10 registers give 22.
		initReadRequest(serverId, (byte) 3, address, count, 2 + 2 * count);
	}

	public void InitReadAInputsRequest(int serverId, int address, int count) {
		initReadRequest(serverId, (byte) 4, address, count, 2 + 2 * count);
	}

	public void InitWriteCoilRequest(int serverId, int address, boolean value) {
		// Coil ON is sent as 0xFF00 and OFF as 0. The reply echoes the 5-byte request.
		initRequest(serverId, 5, (byte) 5, address, value ? 0xFF00 : 0, -1, -1, 5);
	}

	public void InitWriteRegisterRequest(int serverId, int address, int value) {
		initRequest(serverId, 5, (byte) 6, address, value, -1, -1, 5);
	}

	public boolean execRequest() throws Exception {
		return execRequest(0, false);
	}

	/**
	 * Sends the request and waits for the response.
	 * @param retries Repeats after a timeout or a bad reply.
	 * @param noResponse Only sends the request (the device does not answer, e.g. reboots).
	 * @return True if the response is received.
	 */
	public boolean execRequest(int retries, boolean noResponse) throws Exception {
		for (int i = 0; ; i++) {
			transport.sendRequest(this);
			if (noResponse) {
				result = 0;
				return true;
			}
			result = transport.waitResponse(this);
			// A Modbus exception is a real answer and is never retried. With retries = 0 the
			// request is sent once; otherwise at most retries + 1 times.
			if (result == 0 || result == 2 || i >= retries)
				return result == 0;
			log.warn("execRequest(): {}, retry {}", getResultAsString(), i + 1);
		}
	}

	/**
	 * @return 0 - OK, 1 - timeout, 2 - Modbus exception, 3 - bad reply.
	 */
	public int getResult() {
		return result;
	}

	public int getExceptionCode() {
		// Outside an exception reply pdu[1] holds response data, so 0 is returned.
		return result == 2 ? pdu[1] & 0xFF : 0;
	}

	public String getResultAsString() {
		switch (result) {
		case 0: return "OK";
		case 1: return "Timeout";
		case 2: return "Modbus exception " + getExceptionCode();
		default: return "Bad reply";
		}
	}

	/**
	 * Register of the last read response.
	 * @param address Absolute register address.
	 */
	public int getResponseRegister(int address, boolean unsigned) {
		// Offset 2 skips the function and byte count. The third register after startAddress is
		// read at offset 2 + 6 = 8.
		return readInt16FromPDU(2 + 2 * (address - startAddress), unsigned);
	}

	/**
	 * Bit of the last read response.
	 * @param address Absolute bit address.
	 */
	public boolean getResponseBit(int address) {
		int i = address - startAddress;
		// Bits are packed LSB first: bit 10 of the range is bit 2 of byte 2 + 1 = 3.
		return (pdu[2 + i / 8] & (1 << (i % 8))) != 0;
	}

}
