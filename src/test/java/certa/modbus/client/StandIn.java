package certa.modbus.client;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Test helpers: the controller stand-in (stubs/VicsController.java, compiled with the tests)
 * in-process on ephemeral ports, and a socat pseudo-terminal bridged to its RTU over TCP port.
 */
public final class StandIn {

	/** @return {Modbus TCP port, RTU over TCP port} */
	public static int[] start(String... options) throws Exception {
		String[] args = Stream.concat(Stream.of("--tcp", "0", "--rtu", "0"), Stream.of(options)).toArray(String[]::new);
		return (int[]) Class.forName("VicsController").getMethod("start", String[].class).invoke(null, (Object) args);
	}

	/** Skips the test if socat is missing (CI installs it). */
	public static Process bridge(Path link, int rtuPort) throws Exception {
		assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
				.anyMatch(d -> Files.isExecutable(Path.of(d, "socat"))), "socat is missing");
		Process p = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "TCP:127.0.0.1:" + rtuPort)
				.inheritIO().start();
		for (int i = 0; i < 100 && !Files.exists(link); i++)
			Thread.sleep(50);
		return p;
	}

}
