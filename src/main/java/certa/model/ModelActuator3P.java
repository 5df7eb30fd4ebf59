/*
 * Simulates the same delayed process under an incremental PI controller that moves a
 * travel-limited valve with timed open/close pulses. Every dt steps the controller turns the
 * accumulated output u into a pulse length in steps. Between those updates it keeps the valve
 * moving in the pulse's direction until |pulse| steps have passed. Each step runs object,
 * controller and actuator in order, and every LOG_PERIOD steps prints time, valve position,
 * process output and the rounded output reg.
 */
package certa.model;

import java.util.Arrays;

public class ModelActuator3P {

	static final int travel_time = 180;
	static final int min_imp = 200;
	static final double Kp = 5.0;
	static final double Ti = 16;
	static final double object_K = 0.1;
	static final double object_T = 120;
	static final int object_tau = 1000;
	static final int TIME_SPAN = 500000;
	static final int LOG_PERIOD = 1000;

	static int time_cs = 0;
	static int time_s = 0;
	static double valve_pos = 0;
	static double object_out = 0;
	static double setpoint = 5.0;
	static boolean valve_open = false;
	static boolean valve_close = false;
	static double e, e1, u;
	static int pulse, reg;
	static int prevTime;

	static void controller() {
		// Control period is 180*25 = 4500 steps (45 s); mindt is 800, so the floor never applies
		// with these constants.
		int dt = (int) Math.round(travel_time * 25.0);
		final int mindt = 4 * min_imp;

		if (dt < mindt)
			dt = mindt; // Minimum time (to i-part).

		valve_open = false;
		valve_close = false;

		// Proportional block output.
		e = setpoint - object_out;

		// Correct current pulse.
		int p = pulse < 0 ? -pulse : pulse;
		// Keeps driving in the pulse direction for |pulse| steps after the last update.
		if (time_cs - prevTime <= p) {
			if (pulse > 0)
				valve_open = true;
			else if (pulse < 0)
				valve_close = true;
		}

		if (time_cs - prevTime >= dt) {
			prevTime = time_cs;
			// Velocity-form PI. For example, with e1 = 5 the integral step is 5*4500*2/(16*100) ≈
			// 28.1.
			double dP = (e - e1) * Kp * 2.0;
			double dI = e1 * dt * 2.0 / (Ti * 100.0); 
			u += dP + dI;
			if (u < -100.0)
				u = -100.0;
			else if (u > 100.0)
				u = 100.0;

			// Set registers.
			reg = (int) Math.round(u);

			// Calc the pulse to send to actuator.
			pulse = (int) Math.round((u * dt) / 100.0);

			// Minimal impulse for actuator (if future pulse is little -> skip
			// it).
			int tp = pulse < 0 ? -pulse : pulse;
			// A pulse below min_imp is dropped but u is kept, so it accumulates until it is large
			// enough. Otherwise u is reset, because it has been spent as the pulse.
			if (tp < min_imp) {
				pulse = 0; // if tp = 0 net changes.
			} else {
				u = 0.0;
			}

			// If the next pulse will be very low -> combine it with current.
			if (dt - tp < min_imp) {
				if (dt - tp < min_imp / 2)
					pulse = pulse < 0 ? -dt : dt; // small = combine.
				else
					// big = split
					pulse = pulse < 0 ? -(dt - min_imp) : dt - min_imp;

			}
			e1 = e;
		}
	}

	/**
	 * Same travel rate as the on/off model: 180 s from 0 to 100%.
	 */
	static void actuator() {
		final double rate = 100.0 / travel_time * 0.01;
		if (valve_close)
			valve_pos -= rate;
		else if (valve_open)
			valve_pos += rate;
		if (valve_pos < 0.0)
			valve_pos = 0.0;
		if (valve_pos > 100.0)
			valve_pos = 100.0;
	}

	/**
	 * Delays the valve position by object_tau steps (10 s) before the process sees it.
	 */
	static final DelayBuffer delayed_obj_in = new DelayBuffer(object_tau);

	static void object() {
		final double dt = 0.01;
		// Implicit Euler first-order lag with gain 0.1 and time constant 120 s.
		object_out = (object_K * delayed_obj_in.get() * dt + object_T * object_out) / (object_T + dt);
		delayed_obj_in.put(valve_pos);
		if (time_cs == TIME_SPAN * 2 / 5) {
			// disturbance
			object_out += 2.0;
		}
	}

	public static void main(String[] args) {
		// Main event loop.
		for (time_cs = 0; time_cs <= TIME_SPAN; time_cs++) {
			// Cycle time.
			if (time_cs > 0 && time_cs % 100 == 0) {
				time_s++;
			}

			object();
			controller();
			actuator();

			if (time_cs % LOG_PERIOD == 0) {
				System.out.println(time_s + " " + valve_pos + " " + object_out + " " + reg);
			}
		}
	}

	/**
	 * Ring buffer: get returns the oldest entry, which the following put replaces.
	 */
	static class DelayBuffer {

		final double[] data;

		int ptr = 0;

		DelayBuffer(int size) {
			data = new double[size];
			Arrays.fill(data, 0.0);
		}

		void put(double element) {
			data[ptr] = element;
			ptr = (ptr + 1) % data.length;
		}

		double get() {
			return data[ptr];
		}
	}

}
