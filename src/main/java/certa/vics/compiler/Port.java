/*
 * Represents one communication port of a given type and index, holding its Modbus master and slave
 * profiles and its RS485 role flags.
 */
package certa.vics.compiler;

public class Port {
    public static enum PortType {
        RS485,
        TCP,
        USB
    }

    public final PortType type;
    public final int index;
    public boolean isRs485Master;
    public boolean isRs485TcpGateway;
    public int gatewayTargetRS485index = -1;
    public ModbusMasterProfile masterProfile;
    public ModbusSlaveProfile slaveProfile;

    public Port(final PortType type, final int index, final ModbusSlaveProfile defSlaveProfile) {
        this.type = type;
        this.index = index;
        clear(defSlaveProfile);
    }

    /**
     * Drops any master profile and reverts to the supplied default slave profile.
     */
    public void clear(final ModbusSlaveProfile defSlaveProfile) {
        masterProfile = null;
        slaveProfile = defSlaveProfile;
    }

    public boolean hasMasterProfile() {
        // A master profile counts only while the port is also flagged as RS485 master.
        return isRs485Master && masterProfile != null;
    }

    @Override
    public String toString() {
        // Names are 1-based; for example, RS485 index 0 prints RS485_1.
        if (type == PortType.RS485)
            return "RS485_" + (index + 1);
        else
            if (type == PortType.TCP)
                return "TCP_" + (index + 1);
            else
                if (type == PortType.USB)
                    return "USB_" + (index + 1);
        return "???";
	}
}
