/*
 * Sends and receives Modbus RTU frames, CRC included, over the TCP connection that TcpTransport
 * manages.
 */
package certa.modbus.client;

/**
 * Modbus RTU frames ([id][PDU][CRC]) over a TCP stream.
 */
public class RtuOverTcpTransport extends TcpTransport {

	public RtuOverTcpTransport(String host, int port, String localAddress, int localPort,
			int connectTimeout, int responseTimeout, int pause, boolean keepConnection) {
		super(host, port, localAddress, localPort, connectTimeout, responseTimeout, pause, keepConnection);
	}

	@Override
	public void sendRequest(ModbusClient mc) throws Exception {
		write(RtuFrames.request(mc));
	}

	@Override
	protected int receive(ModbusClient mc) throws Exception {
		// A closed stream or a used-up deadline makes RtuFrames.receive return status 1.
		return RtuFrames.receive(mc, timeout, this::read, log);
	}

	@Override
	public String toString() {
		return "Modbus RTU over TCP " + host + ":" + port;
	}

}
