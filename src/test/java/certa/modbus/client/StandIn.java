package certa.modbus.client;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import certa.modbus.server.RegistersTable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Test helpers: the controller stand-in (stubs/VicsController.java, compiled with the tests)
 * in-process on ephemeral ports, a socat pseudo-terminal bridged to its RTU over TCP port,
 * and a mosquitto broker on a free port for RTU over MQTT.
 */
public final class StandIn {

	/** @return {Modbus TCP port, RTU over TCP port} */
	public static int[] start(String... options) throws Exception {
		// Port 0 lets the system choose, and the chosen ports are returned.
		String[] args = Stream.concat(Stream.of("--tcp", "0", "--rtu", "0"), Stream.of(options)).toArray(String[]::new);
		// Reflection is needed because a class in the unnamed package cannot be imported from a
		// named one.
		return (int[]) Class.forName("VicsController").getMethod("start", String[].class).invoke(null, (Object) args);
	}

	/**
	 * The register table of the stand-in started last, as its own program sees it.
	 * @param name "coils", "dInputs", "hRegs" or "aInputs"
	 */
	public static RegistersTable table(String name) throws Exception {
		Class<?> c = Class.forName("VicsController");
		Field last = c.getDeclaredField("last"), f = c.getSuperclass().getDeclaredField(name);
		last.setAccessible(true);
		f.setAccessible(true);
		return (RegistersTable) f.get(last.get(null));
	}

	static void assumeInstalled(String program) {
		// A missing program skips the test instead of failing it.
		assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
				.anyMatch(d -> Files.isExecutable(Path.of(d, program))), program + " is missing");
	}

	public record Broker(Process process, int port) implements AutoCloseable {
		@Override
		public void close() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}

	/** Starts mosquitto on 127.0.0.1 and a free port (skips the test if it is missing; CI installs it). */
	public static Broker broker() throws Exception {
		assumeInstalled("mosquitto");
		int port;
		// The free port is released here, and mosquitto binds it afterwards.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = ss.getLocalPort();
		}
		return broker(port);
	}

	/** Starts mosquitto on the given port */
	public static Broker broker(int port) throws Exception {
		Process p = new ProcessBuilder("mosquitto", "-p", "" + port).inheritIO().start();
		// Poll for up to 100 × 50 ms = 5 s. The broker is returned even if the port never
		// accepted.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		return new Broker(p, port);
	}

	/** Skips the test if socat is missing (CI installs it). */
	public static Process bridge(Path link, int rtuPort) throws Exception {
		assumeInstalled("socat");
		// raw and echo=0 pass bytes unchanged, so sent frames are not echoed back as replies.
		Process p = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "TCP:127.0.0.1:" + rtuPort)
				.inheritIO().start();
		// Wait up to 5 s for socat to create the link.
		for (int i = 0; i < 100 && !Files.exists(link); i++)
			Thread.sleep(50);
		return p;
	}

}
