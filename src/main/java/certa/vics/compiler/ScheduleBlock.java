/*
 * Keeps up to twelve numbered schedules and compiles each slot into a 5-byte descriptor plus a
 * fixed-size EEPROM block. It also emits one schedule command for each linked schedule.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ScheduleBlock {
	public static final int ITEMS_COUNT = 12;
	/**
	 * One strict flag byte plus seven days of SCHEDULE_DAY_SIZE bytes. Each day is a count byte
	 * and twelve events of two time bytes and one value word.
	 */
	public static final int SCHEDULE_BLOCK_SIZE = 1 + (7 * 49);
	public static final int SCHEDULE_DAY_SIZE = 49;
	public static final int EXTEEPROM_SIZE = ScheduleBlock.SCHEDULE_BLOCK_SIZE * ScheduleBlock.ITEMS_COUNT;

	public final Schedule[] items = new Schedule[ITEMS_COUNT];
	public final byte[] eeprom = new byte[EXTEEPROM_SIZE];

	public Schedule alloc(final int number) throws SyntaxError {
		// Schedule numbers are 1-based, and a repeated number returns the existing item.
		final int index = number - 1;
		if (index < 0 || index >= items.length)
			throw new SyntaxError("Invalid schedule number: " + number + " (must be 1.." + items.length + ")");
		Schedule item = items[index];
		if (item == null) {
			item = new Schedule(number);
			items[index] = item;
		}
		return item;
	}

	public void resolveLinks(final Program prg) throws SyntaxError {
		for (final Schedule s : items)
			if (s != null)
				s.resolve(prg);
	}

	void clear() {
		Arrays.fill(items, null);
	}

	int compileData(final byte[] buf, int offset) throws SyntaxError {
		int eep = 0;
		for (final Schedule s : items) {
			// Only schedules with a variable are compiled; the others get zeroed bytes at the same
			// fixed positions.
			if (s != null && s.var != null) {
				final int vt = Program.varTypeEncode(s.var.type, s.digits);
				if (Double.isNaN(s.min)) s.min = 0.0;
				if (Double.isNaN(s.max)) s.max = 0.0;
				// Limits are swapped if reversed, and type code 0 forces the range 0..1.
				if (s.min > s.max) {
					final double t = s.min;
					s.min = s.max;
					s.max = t;
				}
				if (vt == 0) {
					s.min = 0.0;
					s.max = 1.0;
				}
				double k = 1.0;
				// Values are stored as scaled integers: codes 3, 4 and 5 multiply by 10, 100 and
				// 1000. For example, a max of 21.5 under code 3 is written as 215.
				if (vt == 3) k = 10.0;
				if (vt == 4) k = 100.0;
				if (vt == 5) k = 1000.0;
				buf[offset] = (byte) vt;
				Program.fillWord(Utils.Round(s.min * k), buf, offset + 1);
				Program.fillWord(Utils.Round(s.max * k), buf, offset + 3);
				eeprom[eep] = (byte) (s.strict ? 1 : 0);
				for (int day = 0; day < 7; day++) {
					int ofs = eep + 1 + (SCHEDULE_DAY_SIZE * day);
					final int count = s.times[day].length;
					eeprom[ofs++] = (byte) count;
					for (int j = 0; j < count; j++) {
						final int t = s.times[day][j];
						// The time is split into hundreds and remainder; for example, 1730 is
						// stored as the bytes 17 and 30.
						eeprom[ofs++] = (byte) (t / 100);
						eeprom[ofs++] = (byte) (t % 100);
						final int iv = Utils.Round(s.values[day][j] * k);
						ofs = Program.fillWord(iv, eeprom, ofs);
					}
				}
			} else {
				Arrays.fill(buf, offset, offset + 5, (byte) 0);
				Arrays.fill(eeprom, eep, eep + SCHEDULE_BLOCK_SIZE, (byte) 0);
			}
			offset += 5;
			eep += SCHEDULE_BLOCK_SIZE;
		}
		return offset;
	}

	public void compileCode(final ArrayList<String> code, final Variable defOne, final Program prg) throws SyntaxError {
		if (prg.hasSchedule()) {
			code.add("# SCHEDULES");
			for (int i = 0; i < items.length; i++) {
				final Schedule s = items[i];
				if (s != null && s.var != null) {
					final String cmd = (s.var.type == Variable.TYPE_BOOL) ? "ScheduleB" : ((s.var.type == Variable.TYPE_INT) ? "ScheduleI" : "ScheduleF");
					// Without an enable variable, the schedule uses defOne as its enable input.
					final Variable en = (s.enabled != null) ? s.enabled : defOne;
					// per-schedule temporary integer variable
					final Variable t = prg.RamVars.createSimpleVar("__iScheduleTmp" + i, Variable.TYPE_INT, false, false, false);
					code.add(cmd + " " + i + " " + en.fullName() + " " + s.var.fullName() + " " + t.fullName());
				}
			}
		}
	}
}
