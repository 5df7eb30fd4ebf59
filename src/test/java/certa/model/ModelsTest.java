/*
 * Runs each simulation model's main with its output captured, checks the shape of the printed time
 * series, then checks the last row's values against a set point of 5.0.
 */
package certa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ModelsTest {

	interface Main {
		void run(String[] args);
	}

	/** Runs a simulation, checks its time series and returns the last row. */
	private static String[] run(Main main, int columns) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is auto-flushed into the buffer, and stdout is restored in finally so a model
		// that throws does not leave it redirected.
		System.setOut(new PrintStream(buf, true));
		try {
			main.run(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Rows are split on spaces, and the first column is the time.
		String[] rows = buf.toString().trim().split("\n");
		assertEquals(501, rows.length); // 5000 s logged every 10 s
		assertEquals("0", rows[0].split(" ")[0]);
		String[] last = rows[rows.length - 1].split(" ");
		assertEquals(columns, last.length);
		assertEquals("5000", last[0]);
		return last;
	}

	@Test
	void pidReachesSetPoint() {
		String[] last = run(ModelPID::main, 3);
		assertEquals(5.0, Double.parseDouble(last[2]), 0.01);
	}

	@Test
	void threePointStaysInDeadZone() {
		String[] last = run(Model3Point::main, 4);
		assertEquals(5.0, Double.parseDouble(last[2]), 0.5);
		// The second column must also end above zero.
		assertTrue(Double.parseDouble(last[1]) > 0);
	}

	@Test
	void actuatorReachesSetPoint() {
		String[] last = run(ModelActuator3P::main, 4);
		assertEquals(5.0, Double.parseDouble(last[2]), 0.05);
	}
}
