package certa.modbus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class RtuOverMqttTest {

	@Test
	void requestsThroughBroker() throws Exception {
		try (StandIn.Broker broker = StandIn.broker()) {
			StandIn.start("--id", "" + ModbusClientTest.ID, "--model", "49", "--firmware", "612",
					"--mqtt", "127.0.0.1:" + broker.port(), "--gate", "GATE7");
			ModbusClientTest.requests(new RtuOverMqttTransport("127.0.0.1", broker.port(), "test", "", "",
					"GATE7", 2000, 0));

			ModbusClient mc = new ModbusClient(); // another gate: nobody answers
			mc.setTransport(new RtuOverMqttTransport("127.0.0.1", broker.port(), "test2", "", "", "GATE8", 300, 0));
			mc.InitReadHoldingsRequest(ModbusClientTest.ID, 0, 1);
			assertFalse(mc.execRequest());
			assertEquals(1, mc.getResult());
			mc.close();
		}
	}

}
