/*
 * Holds one numbered weekly schedule: the variable it drives, an optional bool enable variable,
 * value limits, digits and up to twelve time:value events for each of seven days. setParam fills
 * it from name/value pairs and stores linked variables by name. resolve then looks those names up
 * in the program. Day strings are parsed into parallel times and values arrays, and encodeArray
 * turns them back into text.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.util.Arrays;
import java.util.StringTokenizer;

public class Schedule {
	public static final int EVENTS_COUNT = 12;

	public final int number;
	public int digits = 0;
	public double min = 0.0;
	public double max = 0.0;
	public boolean strict = false;
	public Variable var = null;
	public Variable enabled = null;
	/**
	 * Indexed by day 0..6; times[d][j] and values[d][j] describe the same event.
	 */
	public int[][] times = new int[7][0];
	public double[][] values = new double[7][0];

	private String varStr = null;
	private String enabledStr = null;

	public Schedule(final int number) {
		this.number = number;
	}

	public void resolve(final Program prg) throws SyntaxError {
		if (var == null && !Utils.strEmpty(varStr))
			var = prg.locateVar(varStr);
		if (enabled == null && !Utils.strEmpty(enabledStr))
			enabled = prg.locateVar(enabledStr);
		if (enabled != null && enabled.type != Variable.TYPE_BOOL)
			throw new SyntaxError("Variable must be boolean (" + enabled.fullName() + ")");
		varStr = null;
		enabledStr = null;
		validate();
	}

	public void validate() throws SyntaxError {
		
	}

	private int decodeDigits(final String s) throws SyntaxError {
		final int d = Program.decodeInt(s, "Invalid number");
		if (d < 0 || d > 3)
			throw new SyntaxError("Invalid digits count: " + d + ". Must be 0, 1, 2, 3");
		return d;
	}

	private void decodeArray(final String s,  final int dayIndex) throws SyntaxError {
		if (dayIndex < 0 || dayIndex > 6)
			throw new SyntaxError("Invalid day index");
		if (Utils.strEmpty(s)) {
			times[dayIndex] = new int[0];
			values[dayIndex] = new double[0];
			return;
		}
		// Events past EVENTS_COUNT are ignored, and the results are trimmed to the number actually
		// parsed.
		final int[] tmp1 = new int[EVENTS_COUNT];
		final double[] tmp2 = new double[EVENTS_COUNT];
		// Parses entries such as 800:21.5;1730:18 into times 800 and 1730 and values 21.5 and
		// 18.0. An entry without exactly one colon fails.
		StringTokenizer st = new StringTokenizer(s, ";");
		int i = 0;
		while (st.hasMoreTokens() && i < tmp1.length) {
			StringTokenizer st2 = new StringTokenizer(st.nextToken(), ":");
			if (st2.countTokens() != 2)
				throw new SyntaxError("Invalid day string: '" + s + "'");
			String ts = st2.nextToken();
			try {
				tmp1[i] = Integer.parseInt(ts, 10);
				tmp2[i] = Double.parseDouble(ts = st2.nextToken());
				i++;
			} catch (final NumberFormatException e) {
				// ts holds whichever part failed to parse, so the message shows the bad text.
				throw new SyntaxError("Invalid number: \"" + ts + "\"");
			}
		}
		times[dayIndex] = Arrays.copyOfRange(tmp1, 0, i);
		values[dayIndex] = Arrays.copyOfRange(tmp2, 0, i);
	}

	public String encodeArray(final int dayIndex) {
		// An empty day yields null rather than an empty string.
		if (times[dayIndex].length < 1) return null;
		final int[] t = times[dayIndex];
		final double[] v = values[dayIndex];
		String res = Integer.toString(t[0]) + ":" +  Double.toString(v[0]);
		for (int i = 1; i < t.length; i++) {
			res += ";";
			res += Integer.toString(t[i]) + ":" +  Double.toString(v[i]);
		}
		return res;
	}
		
	public static String PAR_STRICT = "strict";  //	bool
	public static String PAR_VAR = "var";  //	string  мапим на переменную по имени
	public static String PAR_ENABLED_VAR = "enable";  //	string	мапим на переменную по имени
	public static String PAR_DIGITS = "digits";  //	integer
	public static String PAR_MIN = "min"; // 	float
	public static String PAR_MAX = "max"; //	float
	public static String PAR_DAY = "day";
	public void setParam(final String paramName, final String value, final Program prg) throws SyntaxError {
		try {
			// For var and enable, the value 0 means no link. strict uses Integer.decode, so 0x1
			// also enables it. Names not matched here are ignored.
			if (paramName.equalsIgnoreCase(PAR_STRICT))
				strict = Integer.decode(value) != 0;
			else if (paramName.equalsIgnoreCase(PAR_VAR))
				varStr = value.equals("0") ? null : value;
			else if (paramName.equalsIgnoreCase(PAR_ENABLED_VAR))
				enabledStr = value.equals("0") ? null : value;
			else if (paramName.equalsIgnoreCase(PAR_DIGITS))
				digits = decodeDigits(value);
			else if (paramName.equalsIgnoreCase(PAR_MIN))
				min = Double.parseDouble(value);
			else if (paramName.equalsIgnoreCase(PAR_MAX))
				max = Double.parseDouble(value);
			else if (paramName.toLowerCase().startsWith(PAR_DAY))
				decodeArray(value, Utils.StringToIntDef(paramName.substring(3, 4), 0) - 1);
		} catch (final NumberFormatException e) {
			// Number format errors from any parameter are reported as a syntax error.
			throw new SyntaxError("Invalid number: " + value);
		}
	}
}
