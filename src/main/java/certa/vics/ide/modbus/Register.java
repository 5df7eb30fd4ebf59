/*
 * Stores the last value read for one Modbus register and any pending write for it. The connection
 * thread calls updateValue after each request, and the UI reads the value through the getters.
 * writeValue records a write request under the open dialog's connection lock, the same lock
 * PollDialog.updateData holds while copying values.
 */
package certa.vics.ide.modbus;

import certa.modbus.client.ModbusClient;

/**
 * Single modbus register - stores one value
 */
class Register {
    private boolean good = false;
    private int value;
    protected boolean needWrite;
    protected int valueToWrite;

    public boolean isGood() { return good; }
    public int getValue() { return value; }
    public boolean isWriting() { return needWrite; }
    public int writingValue() { return valueToWrite; }

    public void writeValue(int v) {
        // Needs an open dialog with a live connection; the flag and value are set together under
        // the lock.
        synchronized (PollDialog.dialog.connection) {
            needWrite = true;
            valueToWrite = v;
        }
    }

    protected void updateValue(ModbusClient client, int addr, boolean unsigned) {
        // A nonzero result marks the value bad but keeps the previous value; function codes 1 and
        // 2 read single bits, and 3 and 4 read 16-bit registers.
        good = client.getResult() == 0;
        int function = client.getFunction();
        if (good) {
            // bit functions (discrete inputs, coils)
            if (function == 2 || function == 1)
                value = client.getResponseBit(addr) ? 1 : 0;
            // register functions (input, holding registers)
            if (function == 4 || function == 3)
                value = client.getResponseRegister(addr, unsigned);
        }
    }

}
