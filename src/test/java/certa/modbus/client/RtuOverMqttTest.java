/*
 * Runs the Modbus client over MQTT through a broker started by StandIn, with controllers started
 * by StandIn.start answering under a gate name. One test runs the shared request sequence from
 * ModbusClientTest on gate GATE7. It then checks that a request to a gate without a controller
 * times out, and that a reply published late to that gate is not taken as the answer to the next
 * request. The other test checks that the transport recovers when the broker is unreachable at
 * first and when it restarts.
 */
package certa.modbus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

class RtuOverMqttTest {

	@Test
	void requestsThroughBroker() throws Exception {
		try (StandIn.Broker broker = StandIn.broker()) {
			StandIn.start("--id", "" + ModbusClientTest.ID, "--model", "49", "--firmware", "612",
					"--mqtt", "127.0.0.1:" + broker.port(), "--gate", "GATE7");
			// Each connection to the broker uses its own client id (test, test2, late, test3),
			// because an MQTT broker drops an earlier session that has the same id.
			ModbusClientTest.requests(new RtuOverMqttTransport("127.0.0.1", broker.port(), "test", "", "",
					"GATE7", 2000, 0));

			ModbusClient mc = new ModbusClient(); // another gate: nobody answers
			mc.setTransport(new RtuOverMqttTransport("127.0.0.1", broker.port(), "test2", "", "", "GATE8", 300, 0));
			mc.InitReadHoldingsRequest(ModbusClientTest.ID, 0, 1);
			assertFalse(mc.execRequest());
			// Result 1 is the timeout result.
			assertEquals(1, mc.getResult());

			// its reply comes late, then the gate answers: the next request gets its own reply
			MqttClient late = new MqttClient("tcp://127.0.0.1:" + broker.port(), "late", new MemoryPersistence());
			late.connect();
			late.publish("GATE8/sys/bridge_uart/response", ModbusClientTest.rtu(ModbusClientTest.ID, 3, 2, 0x12, 0x34), 0, false);
			late.disconnect();
			late.close();
			// The pause lets the late reply reach the waiting transport before the GATE8
			// controller starts.
			Thread.sleep(300);
			StandIn.start("--id", "" + ModbusClientTest.ID, "--mqtt", "127.0.0.1:" + broker.port(), "--gate", "GATE8");
			// table returns the registers of the controller started last, here GATE8's; holding
			// register 0 becomes 7, so the correct reply differs from the late one's 0x1234.
			StandIn.table("hRegs").setInt(0, 7);
			assertTrue(mc.execRequest());
			assertEquals(7, mc.getResponseRegister(0, false));
			mc.close();
		}
	}

	/** The broker is down at the first request, starts, then restarts: the transport connects (again) and gets its replies. */
	@Test
	void brokerStartsLaterAndRestarts() throws Exception {
		int port;
		try (StandIn.Broker broker = StandIn.broker()) {
			// Closing the broker at once leaves a known port with nothing listening on it.
			port = broker.port();
		}
		ModbusClient mc = new ModbusClient();
		mc.setTransport(new RtuOverMqttTransport("127.0.0.1", port, "test3", "", "", "GATE9", 500, 0));
		mc.InitReadHoldingsRequest(ModbusClientTest.ID, 0, 1);
		// Connecting fails, so execRequest throws instead of returning false.
		assertThrows(MqttException.class, mc::execRequest);
		String[] gate = {"--id", "" + ModbusClientTest.ID, "--mqtt", "127.0.0.1:" + port, "--gate", "GATE9"};
		try (StandIn.Broker broker = StandIn.broker(port)) {
			StandIn.start(gate);
			assertTrue(mc.execRequest());
		}
		try (StandIn.Broker broker = StandIn.broker(port)) {
			StandIn.start(gate); // the stand-in does not reconnect
			boolean ok = false;
			// Retries for up to 10 s: an MqttException ends an attempt with a 100 ms pause, and a
			// false result simply loops again.
			for (long t = System.currentTimeMillis() + 10000; !ok && System.currentTimeMillis() < t;) {
				try {
					mc.InitReadHoldingsRequest(ModbusClientTest.ID, 0, 1);
					ok = mc.execRequest();
				} catch (MqttException e) { // until the transport has reconnected
					Thread.sleep(100);
				}
			}
			assertTrue(ok);
		}
		mc.close();
	}

}
