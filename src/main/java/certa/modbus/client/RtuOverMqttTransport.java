/*
 * Carries Modbus RTU frames over MQTT. sendRequest connects to the broker on first use, wraps the
 * client's PDU as server id, PDU and CRC-16, and publishes it to the request topic. Replies on the
 * response topic arrive in messageArrived, which stores the payload in inputData. waitResponse
 * polls that field until the timeout passes, then checks id, function, length and CRC before
 * copying the PDU back into the client. sendRequest has to come first, because waitResponse
 * reports a timeout at once while no connection exists.
 */
package certa.modbus.client;

import certa.modbus.ModbusPdu;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtuOverMqttTransport implements ModbusClientTransport, MqttCallbackExtended {
	
	/**
	 * QoS 0 delivers at most once, so a lost request or reply only shows up as a timeout in
	 * waitResponse.
	 */
	static final int QOS = 0;
	final Logger log = LoggerFactory.getLogger(RtuOverMqttTransport.class);
	/**
	 * Holds one unread reply, written by the MQTT callback thread and taken and cleared by
	 * waitResponse; a newer payload replaces an unread older one.
	 */
	private volatile  byte[] inputData = null;
	/**
	 * Volatile so that a value set by changeTimeout is seen by the thread running waitResponse.
	 */
	protected volatile int timeout;
	/**
	 * Milliseconds slept before each request; zero or less means no delay.
	 */
	protected final int pause;
	private final String brokerURI;
	private final String clientId;
	private final String login;
	private final String password;
	private final String requestTopic;
	private final String responseTopic;	
	private MqttClient mqttClient = null;
	private final MemoryPersistence persistence = new MemoryPersistence();

	public RtuOverMqttTransport(String brokerHost, int brokerPort,
			String clientId, String login, String password, String gateCid,
			int responseTimeout, int pause) {
		this.timeout = responseTimeout;
		this.pause = pause;
		this.brokerURI = "tcp://"+brokerHost+":"+brokerPort;
		this.clientId = clientId;
		this.login = login;
		this.password = password;
		// Both topics are built from gateCid, so one transport instance talks to exactly one
		// gateway.
		this.requestTopic = gateCid+"/sys/bridge_uart/request";
		this.responseTopic =  gateCid+"/sys/bridge_uart/response";
	}

	@Override
	public int changeTimeout(int timeoutMS) {
		int t = timeout;
		timeout = timeoutMS;
		return t;
	}
	
	/**
	 * Builds the client only when none exists. If connect or subscribe fails, the half-made client
	 * is closed and reset to null before rethrowing, so the next sendRequest retries from scratch.
	 */
	private void openConnection() throws Exception {
		if(mqttClient == null) {
			mqttClient = new MqttClient(brokerURI, clientId, persistence);
			MqttConnectOptions connOpts = new MqttConnectOptions();
			// A clean session keeps no subscription across reconnects, which is why
			// connectComplete subscribes again.
			connOpts.setCleanSession(true);
			connOpts.setAutomaticReconnect(true);
			connOpts.setUserName(login);
			connOpts.setPassword(password.toCharArray());
			
			log.debug("Connecting to broker: {}",brokerURI);
			mqttClient.setCallback(this);
			try {
				mqttClient.connect(connOpts);	
				log.debug("Subscribing topic {}",responseTopic);
				mqttClient.subscribe(responseTopic);
			} catch (Exception e) {
				mqttClient.close(true);
				mqttClient = null;
				throw e;
			}
		}
	}

	@Override
	public void sendRequest(ModbusClient modbusClient) throws Exception, InterruptedException {
		if(pause > 0)
			Thread.sleep(pause);
		openConnection();
		// prepare data for sending
		final int size = modbusClient.getPduSize()+3;
		byte[] buf = new byte[size];
		buf[0] = modbusClient.getServerId();
		modbusClient.readFromPdu(0, modbusClient.getPduSize(), buf, 1);
		int crc = ModbusPdu.calcCRC16(buf, 0, size-2);
		buf[size-2] = ModbusPdu.lowByte(crc);
		buf[size-1] = ModbusPdu.highByte(crc);
		if (log.isTraceEnabled())
			log.trace("Write: " + ModbusPdu.toHex(buf, 0, size));
		// Cleared before publishing so a reply left over from an earlier exchange is not taken as
		// the answer to this one.
		inputData = null; // stale reply
		mqttClient.publish(requestTopic, buf, QOS, false);
	}

	/**
	 * Checks CRC of the first 'size' bytes of buffer. CRC is assumed to
	 * follow at 'size' position. 
	 * @param buffer Received data.
	 * @param size Size of data without CRC.
	 * @return True if CRC correct.
	 */
	protected boolean crcValid(byte[] buffer, int size) {
		// Compares the CRC of buffer[0..size-1] with the two bytes that follow it; the caller must
		// make sure the buffer holds at least size+2 bytes.
		int crc = ModbusPdu.calcCRC16(buffer, 0, size);
		int crc2 = ModbusPdu.bytesToInt16(buffer[size], buffer[size+1], true); 
		if(crc != crc2){
			if (log.isWarnEnabled())
				log.warn("CRC error (calc: {}, in response: {})",
					Integer.toHexString(crc), Integer.toHexString(crc2));
			return false; // bad
		}
		else
			return true;
	}

	@Override
	public int waitResponse(ModbusClient modbusClient) throws Exception {
		// Without a connection no reply can arrive, so this is reported as a timeout (1).
		if(mqttClient == null)
			return 1; // timeout
		byte[] buffer = null;
		// Polls inputData until a payload appears or timeout ms pass. The lock shared with
		// messageArrived makes the read and clear happen together, so each reply is consumed once.
		long tmax = System.currentTimeMillis() + timeout;
		do{
			synchronized (this) {
				buffer = inputData;
				inputData = null;
			}
		} while(buffer == null && System.currentTimeMillis() < tmax);
		if(buffer == null)
			return 1; // timeout
		// Reply: [id function data crc]
		int expectedBytes = 3 + modbusClient.getExpectedPduSize();
		if (log.isTraceEnabled())
			log.trace("Read (size={}): {}", buffer.length, 
					ModbusPdu.toHex(buffer, 0, buffer.length));
		if(buffer[0] != modbusClient.getServerId()) {
			log.warn("waitResponse(): Invalid id: {} (expected: {})", buffer[0], modbusClient.getServerId());			
			return 3; // bad reply
		}
		// The exception bit is masked off, so an exception reply to the same function (function |
		// 0x80) passes on to the exception check.
		if((buffer[1] & (byte)0x7F) != modbusClient.getFunction()){
			log.warn("waitResponse(): Invalid function: {} (expected: {})", buffer[1], modbusClient.getFunction());
			return 3; // bad reply
		}
		// Modbus exception
		if((buffer[1] & (byte)0x80) != 0){
			// An exception frame is fixed at 5 bytes: id, function, code and CRC. A shorter
			// payload counts as a timeout. On a valid CRC the 2-byte PDU (function and code) is
			// copied into the client.
			expectedBytes = 5;
			if(buffer.length < expectedBytes)
				return 1; // timeout
			if(crcValid(buffer, 3)) { // OK
				log.warn("waitResponse(): Modbus exception: {}",buffer[2]);
				modbusClient.setPduSize(2);
				modbusClient.writeToPdu(buffer, 1, modbusClient.getPduSize(), 0);
				return 2; // Modbus exception
			}
			else // CRC error
				return 3;			
		}
		// A short frame returns the same code as a timeout; bytes beyond expectedBytes are never
		// read.
		if(buffer.length < expectedBytes) {
			log.warn("waitResponse(): Not enough data (expected: {})",expectedBytes);
			return 1; // No enough data
		}
		// CRC covers the id plus the expected PDU. On success the client's PDU size is set before
		// copying, so writeToPdu fills exactly that many bytes.
		if(crcValid(buffer, 1+modbusClient.getExpectedPduSize())) {// Data OK, CRC OK
			modbusClient.setPduSize(modbusClient.getExpectedPduSize());
			modbusClient.writeToPdu(buffer, 1, modbusClient.getPduSize(), 0);
			return 0; // OK
		}
		else
			return 3; // bad CRC			
	}

	@Override
	public void close() {
		// Disconnect waits up to 10 s. Each failure is only logged, so close still runs and the
		// client is always dropped, making the next sendRequest reconnect.
		if(mqttClient != null) {
			try {
				mqttClient.disconnect(10000);
			} catch (MqttException e) {
				log.error("disconnect() error",e);
			};
			try {
				mqttClient.close();
			} catch (MqttException e) {
				log.error("close() error",e);
			};
			mqttClient = null;			
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Only logs; reconnecting is left to the automatic reconnect enabled in openConnection.
		log.error("connectionLost",cause);		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if(topic.equals(responseTopic)) {
			synchronized (this) {  //FIXME Should be timestamp, or id...
				this.inputData  = message.getPayload();
			}
		}
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// do nothing
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		// The first subscription is made in openConnection, so only reconnects need to subscribe
		// again.
		if(reconnect) { // a clean session has lost the subscription
			try {
				mqttClient.subscribe(responseTopic);
			} catch (MqttException e) {
				log.error("subscribe() error",e);
			}
		}
	}

}
