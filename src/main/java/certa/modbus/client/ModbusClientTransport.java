package certa.modbus.client;

/**
 * Abstraction of communication channel for transferring Modbus PDUs.
 */
public interface ModbusClientTransport {
	/**
	 * Sends Modbus request.
	 * @param req Modbus PDU.
	 * @throws Exception Connection errors.
	 */
	void sendRequest(ModbusClient req) throws Exception, InterruptedException;
	/**
	 * Waits Modbus response.
	 * @param resp Modbus PDU.
	 * @return Status code: 0 - OK, 1 - timeout, 2 - Modbus exception,
	 * 3 - bad reply.
	 */
	int waitResponse(ModbusClient resp) throws Exception, InterruptedException;
	/**
	 * Changes timeout for reading a PDU.
	 * @param timeoutMS Timeout, ms.
	 * @return Previous timeout.
	 */
	int changeTimeout(int timeoutMS);
	/**
	 * Closes the connection.
	 */
	void close();
}
