/* Stand-in for the BI server's routine registry: routine names to class names. */
package quararix.scheduletask.routine.impl;

import java.util.HashMap;
import java.util.Map;

public class RoutineRegistry {
	private static final RoutineRegistry instance = new RoutineRegistry();

	private final Map<String, String> routines = new HashMap<String, String>();

	public static RoutineRegistry getInstance() {
		return instance;
	}

	public synchronized void registerRoutine(String name, String className) {
		routines.put(name, className);
	}

	public synchronized String getRoutine(String name) {
		return routines.get(name);
	}
}
