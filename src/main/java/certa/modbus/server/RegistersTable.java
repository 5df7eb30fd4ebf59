/*
 * Holds count integer values addressed from startAddress through startAddress+count-1, with
 * booleans stored as 1 or 0. All accessors synchronize on the table so threads can share it.
 */
package certa.modbus.server;

/**
 * Table of values by addresses.
 */
public class RegistersTable {
	private final int[] values;
	protected final int start;

	public RegistersTable(int startAddress, int count) {
		start = startAddress;
		values = new int[count];
	}

	public boolean isValidAddress(int address) {
		return address >= firstAddress() && address <= lastAddress();
	}

	public int firstAddress() {
		return start;
	}

	public int lastAddress() {
		// With count 0 this gives start-1, so isValidAddress is false for every address.
		return start + count() - 1;
	}

	public int count() {
		return values.length;
	}

	/**
	 * No range check here: an address outside the table throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized int getInt(int address) {
		return values[address - start];
	}

	public synchronized void setInt(int address, int value) {
		values[address - start] = value;
	}

	/**
	 * Any nonzero stored value reads as true.
	 */
	public synchronized boolean getBool(int address) {
		return values[address - start] != 0;
	}

	public synchronized void setBool(int address, boolean value) {
		values[address - start] = value ? 1 : 0;
	}

}
