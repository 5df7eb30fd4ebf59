/*
 * Serves Modbus requests from four RegistersTables. processPdu decodes the request PDU, checks
 * quantity and address range, and overwrites the same PDU with the reply or an exception. Writes
 * go through the optional write handler, which can veto each coil or register one by one. Function
 * codes it does not handle go to the optional request processor.
 */
package certa.modbus.server;

import certa.modbus.ModbusPdu;

/**
 * Modbus server over four registers tables. Processes a request PDU and
 * prepares the response in the same PDU; subclasses receive and send PDUs
 * over their transport.
 * Functions 1-6, 15, 16 are served from the tables, any other function is
 * passed to the request processor.
 */
public abstract class AModbusServer {

	public static final int ILLEGAL_FUNCTION = 1;
	public static final int ILLEGAL_DATA_ADDRESS = 2;
	public static final int ILLEGAL_DATA_VALUE = 3;

	protected final RegistersTable coils;
	protected final RegistersTable dInputs;
	protected final RegistersTable hRegs;
	protected final RegistersTable aInputs;
	/**
	 * Null means every write is stored. If the handler returns false, the table stays unchanged
	 * but the reply still reports success.
	 */
	protected ModbusWriteHandler writeHandler = null;
	protected RequestProcessor requestProcessor = null;

	protected AModbusServer(RegistersTable coils, RegistersTable dInputs, RegistersTable hRegs, RegistersTable aInputs) {
		this.coils = coils;
		this.dInputs = dInputs;
		this.hRegs = hRegs;
		this.aInputs = aInputs;
	}

	private static boolean validRange(RegistersTable table, int address, int count) {
		// Checks only the first and last address of the range.
		return table.isValidAddress(address) && table.isValidAddress(address + count - 1);
	}

	private void writeCoil(int address, boolean value) {
		if (writeHandler == null || writeHandler.OnWriteCoil(this, address, value))
			coils.setBool(address, value);
	}

	private void writeHReg(int address, int value) {
		if (writeHandler == null || writeHandler.OnWriteHReg(this, address, value))
			hRegs.setInt(address, value);
	}

	/**
	 * Processes the request and prepares the response (or an exception reply) in place.
	 */
	public void processPdu(ModbusPdu pdu) {
		int function = pdu.getFunction();
		// Offsets 1 and 3 hold address and quantity for reads and multi-writes, and address and
		// value for functions 5 and 6.
		int address = pdu.readInt16FromPDU(1, true);
		int count = pdu.readInt16FromPDU(3, true);
		if (function == 1 || function == 2) { // read coils, discrete inputs
			RegistersTable table = (function == 1) ? coils : dInputs;
			if (count < 1 || count > 2000)
				pdu.setException(ILLEGAL_DATA_VALUE);
			else if (!validRange(table, address, count))
				pdu.setException(ILLEGAL_DATA_ADDRESS);
			else {
				// Bits pack LSB first. Count 10 gives n = 2 bytes, with bits 8 and 9 in bits 0 and
				// 1 of the second byte.
				int n = (count + 7) / 8;
				pdu.writeByteToPDU(1, (byte) n);
				// Clears the data bytes first, because only the set bits are ORed in.
				for (int i = 0; i < n; i++)
					pdu.writeByteToPDU(2 + i, (byte) 0);
				for (int i = 0; i < count; i++)
					if (table.getBool(address + i))
						pdu.writeByteToPDU(2 + i / 8, (byte) (pdu.readByteFromPDU(2 + i / 8) | (1 << (i % 8))));
				pdu.setPduSize(2 + n);
			}
		} else if (function == 3 || function == 4) { // read holding, input registers
			RegistersTable table = (function == 3) ? hRegs : aInputs;
			if (count < 1 || count > 125)
				pdu.setException(ILLEGAL_DATA_VALUE);
			else if (!validRange(table, address, count))
				pdu.setException(ILLEGAL_DATA_ADDRESS);
			else {
				// Each register takes 2 bytes, so 3 registers give byte count 6 and PDU size 8.
				pdu.writeByteToPDU(1, (byte) (2 * count));
				for (int i = 0; i < count; i++)
					pdu.writeInt16ToPDU(2 + 2 * i, table.getInt(address + i));
				pdu.setPduSize(2 + 2 * count);
			}
		} else if (function == 5) { // write single coil, reply: echo
			// ON is 0xFF00 and OFF is 0. The request PDU, left unchanged, is the reply.
			if (count != 0 && count != 0xFF00)
				pdu.setException(ILLEGAL_DATA_VALUE);
			else if (!coils.isValidAddress(address))
				pdu.setException(ILLEGAL_DATA_ADDRESS);
			else
				writeCoil(address, count != 0);
		} else if (function == 6) { // write single register, reply: echo
			if (!hRegs.isValidAddress(address))
				pdu.setException(ILLEGAL_DATA_ADDRESS);
			else
				writeHReg(address, count);
		} else if (function == 15 || function == 16) { // write multiple coils, registers
			// The byte count is at offset 5 and the values start at offset 6. The size check makes
			// sure the request carries all of them.
			int bytes = pdu.readByteFromPDU(5) & 0xFF;
			boolean bits = (function == 15);
			if (count < 1 || count > (bits ? 1968 : 123) || bytes != (bits ? (count + 7) / 8 : 2 * count)
					|| pdu.getPduSize() < 6 + bytes)
				pdu.setException(ILLEGAL_DATA_VALUE);
			else if (!validRange(bits ? coils : hRegs, address, count))
				pdu.setException(ILLEGAL_DATA_ADDRESS);
			else {
				for (int i = 0; i < count; i++)
					if (bits)
						writeCoil(address + i, (pdu.readByteFromPDU(6 + i / 8) & (1 << (i % 8))) != 0);
					else
						writeHReg(address + i, pdu.readInt16FromPDU(6 + 2 * i, true));
				// The reply keeps function, address and quantity from the request.
				pdu.setPduSize(5);
			}
		} else if (requestProcessor == null || !requestProcessor.processRequest(pdu))
			pdu.setException(ILLEGAL_FUNCTION);
	}

}
