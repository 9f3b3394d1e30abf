package com.github.dormevel.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Variables of any type; a name that is not set here is looked up in the upper environment.
 */
public class MyEnvironment {

	private final Map<String, Object> variables = Collections.synchronizedMap(new HashMap<String, Object>());
	private MyEnvironment upperEnvironment = null;

	public void put(String name, Object value) {
		variables.put(name, value);
	}

	public Object get(String name) {
		if (variables.containsKey(name) || upperEnvironment == null) {
			return variables.get(name);
		}
		return upperEnvironment.get(name);
	}

	/**
	 * The value's string form, or null when it is not set.
	 */
	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public boolean contains(String name) {
		return variables.containsKey(name) || (upperEnvironment != null && upperEnvironment.contains(name));
	}

	/**
	 * The names set here, not those of the upper environment.
	 */
	public Set<String> names() {
		synchronized (variables) {
			return new HashSet<String>(variables.keySet());
		}
	}

	public void clear() {
		variables.clear();
	}

	public MyEnvironment getUpperEnvironment() {
		return upperEnvironment;
	}

	public void setUpperEnvironment(MyEnvironment upperEnvironment) {
		this.upperEnvironment = upperEnvironment;
	}

	/**
	 * Each %name% whose name is set becomes its value's string form; the others stay as they are.
	 */
	public String replaceVariables(String text) {
		StringBuilder replaced = new StringBuilder();
		int i = 0;
		while (true) {
			int start = text.indexOf('%', i);
			int end = start < 0 ? -1 : text.indexOf('%', start + 1);
			if (end < 0) {
				return replaced.append(text.substring(i)).toString();
			}
			String name = text.substring(start + 1, end);
			if (!name.isEmpty() && contains(name)) {
				replaced.append(text, i, start).append(getString(name));
				i = end + 1;
			} else {
				replaced.append(text, i, end);
				i = end;
			}
		}
	}
}
