/*
 * Holds one schedule event: hour, minute, value and an empty flag, belonging to a
 * ScheduleTableView. Times are packed as hour*100+minute, and temp cells never mark their table
 * modified.
 */
package certa.vics.ide.schedule;

public class ScheduleCell {

	final ScheduleTableView table;
	final boolean isTemp;

	public ScheduleCell(ScheduleTableView table, boolean isTemp) {
		this.table = table;
		this.isTemp = isTemp;
	}

	public void load(int time, double value) {
		// Unpacks the packed time and clamps each part; 1730 gives 17:30, and 2575 gives hour 23
		// (from 25) and minute 59 (from 75).
		hour = limit(time / 100, 0, 23);
		minute = limit(time % 100, 0, 59);
		this.value = value;
		empty = false;
	}

	private int limit(int src, int min, int max) {
		if (src > max)
			return max;
		else if (src < min)
			return min;
		return src;
	}

	int makeTime() {
		return hour * 100 + minute;
	}

	String getTimeString() {
		return ((hour < 10) ? "0" : "") + hour + ":" + ((minute < 10) ? "0" : "") + minute;
	}

	boolean empty = true;
	int hour;
	int minute;
	double value;

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public double getValue() {
		return value;
	}

	public void update(int newHour, int newMinute, double newValue) {
		// An empty cell is always filled, even with identical numbers; a filled cell is rewritten,
		// and its table marked, only when a field differs.
		if (empty || (newHour != hour || newMinute != minute || newValue != value)) {
			this.hour = newHour;
			this.minute = newMinute;
			this.value = newValue;
			empty = false;
			if (!isTemp) table.markModified();
		}
	}

	public void clear() {
		// Does not mark the table modified; callers such as ClearEvents do that themselves.
		empty = true;
		hour = 0;
		minute = 0;
		value = 0.0;
	}
}
