package certa.modbus.server;

/**
 * Use to perform special action on AModbusServer when Modbus write functions
 * have processed
 */
public interface ModbusWriteHandler {
	/**
	 * Called when Modbus Single Coil or Multiple Coils functions have processed.
	 * 
	 * @param server
	 *            Reference to the AModbusServer.
	 * @param address
	 *            Address of changed coil.
	 * @param value
	 *            New value of the coil.
	 * @return If returns true, writes result to the coil on server.
	 */
	boolean OnWriteCoil(AModbusServer server, int address, boolean value);

	/**
	 * Called when Modbus Single Register or Multiple Registers functions have
	 * processed.
	 * 
	 * @param server
	 *            Reference to the AModbusServer.
	 * @param address
	 *            Address of changed holding register.
	 * @param value
	 *            New value of the holding register.
	 * @return If returns true, writes result to the register on server.
	 */
	boolean OnWriteHReg(AModbusServer server, int address, int value);
}
