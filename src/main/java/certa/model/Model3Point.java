/*
 * Simulates an on/off controller that drives a valve into a delayed first-order process, in 10 ms
 * steps up to TIME_SPAN. Each step runs object, controller and actuator in that order through
 * shared static fields. A line is printed every LOG_PERIOD steps.
 */
package certa.model;

import java.util.Arrays;

public class Model3Point {
	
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
	static double e,e1,u1;
	static int pulse;
	static int prevTime;

	static void controller() {		
		valve_open = false;
		valve_close = false;

		// Inside ±0.5 of the setpoint both flags stay false, so the valve holds still.
		e = setpoint - object_out;
		//--- Dead zone 0.5%
		if (e > 0.5)
			valve_open = true;
		else if (e < -0.5)
			valve_close = true;		
	}
	
	static void actuator() {
		// 100/180*0.01 ≈ 0.00556 % per 10 ms step, so full travel takes 18000 steps (180 s).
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
		
	static final DelayBuffer delayed_obj_in = new DelayBuffer(object_tau); 
	
	static void object() {
		final double dt = 0.01;	
		// Implicit Euler step of T·y' = K·u − y. Its steady state is y = K·u, so setpoint 5 needs
		// the valve at 50%.
		object_out = (object_K * delayed_obj_in.get()*dt + object_T*object_out)/(object_T+dt);
		delayed_obj_in.put(valve_pos);		
		// A single +2 jump at step 200000, which tests disturbance rejection.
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
			actuator();
			
			if(time_cs % LOG_PERIOD == 0) {
				System.out.println(time_s+" "+valve_pos+" "+object_out+" "+pulse);
			}
		}
	}
	
	/**
	 * Ring buffer used as a transport delay. get returns the value written size puts ago, which
	 * the next put overwrites; the first size reads return 0.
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
