/*
 * Simulates the same delayed process under a velocity-form PID that sets the valve position
 * directly, with no travel limit. Every PID_PERIOD steps (1 s) the controller adds Kp times the
 * increments to its last output u1 and clamps the result to 0–100. Between runs it holds u1. Each
 * step runs object and then controller.
 */
package certa.model;

import java.util.Arrays;

public class ModelPID {
		
	static final double Kp = 5.0;
	static final double Ti = 80;
	static final double Td = 0;
	static final double DB = 0;
	static final double object_K = 0.1;
	static final double object_T = 120;
	static final int object_tau = 1000;
	static final int TIME_SPAN = 500000;
	static final int LOG_PERIOD = 1000;
	static final int PID_PERIOD = 100; // *10ms
	
	static int time_cs = 0;
	static int time_s = 0;
	static double valve_pos = 0;
	static double object_out = 0;
	static double setpoint = 5.0;
	static double e1 = 0, PV1 = 0, D1 = 0, u1 = 0;
	static int prevTime = 0;
	static boolean haveD1;

	static void controller() {		
		int timer = time_cs;
		int t100 = timer - prevTime;
		
		if (t100 >= PID_PERIOD) { // Time to run.
			// dt is measured in PID periods, normally 100/100 = 1, so Ti counts periods.
			final double dt = (double) t100 / PID_PERIOD;
			double e = setpoint - object_out;
			double dP = e - e1;
			double dI = (e1*dt/Ti);
			// The derivative uses the change in measured output rather than error, so a setpoint
			// change gives no derivative kick. dD is skipped until haveD1 is set, and Td = 0
			// cancels it anyway.
			double D = -(object_out - PV1) / dt;
			double dD = haveD1 ? (D - D1) * Td : 0;
			// With DB = 0, only an error of exactly 0 counts as the dead zone.
			if ((e < -DB) || (e > DB)) { 
				//--- Not in a dead zone.
				// PID output
				valve_pos = u1 + Kp * (dP + dI + dD);
			} else {
				// in dead zone
				valve_pos = u1;
			}

			if (valve_pos < 0.0)
				valve_pos = 0.0;
			if (valve_pos > 100.0)
				valve_pos = 100.0;
			
			e1 = e;
			PV1 = object_out;
			D1 = D;
			haveD1 = true;
			u1 = valve_pos;
			prevTime = timer;
		} else {
			// Also covers steps 0–99, when u1 is still 0.
			valve_pos = u1;
		}
	}
		
	/**
	 * Delays the valve position by 1000 steps before the process sees it.
	 */
	static final DelayBuffer delayed_obj_in = new DelayBuffer(object_tau); 
	
	static void object() {
		final double dt = 0.01;	
		object_out = (object_K * delayed_obj_in.get()*dt + object_T*object_out)/(object_T+dt);
		delayed_obj_in.put(valve_pos);		
		// Single step disturbance at step 200000.
		if (time_cs == TIME_SPAN * 2 / 5) {
			//disturbance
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
			
			if(time_cs % LOG_PERIOD == 0) {
				System.out.println(time_s+" "+valve_pos+" "+object_out);
			}
		}
	}
	
	/**
	 * Ring buffer: after size puts, get returns the value written size puts earlier.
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
