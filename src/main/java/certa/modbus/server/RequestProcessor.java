package certa.modbus.server;

import certa.modbus.ModbusPdu;

/**
 * ModbusPdu request processor.
 * Implements appropriate actions with data.
 */
public interface RequestProcessor {
	/**
	 * Process request, prepares response.
	 * @param req Request PDU.
	 * @return True if request is valid and response prepared, 
	 * false to interrupt processing and return error.
	 */
	boolean processRequest(ModbusPdu req);
}
