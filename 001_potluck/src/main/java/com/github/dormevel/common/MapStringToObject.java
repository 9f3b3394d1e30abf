package com.github.dormevel.common;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A sorted map of names to objects.
 */
public class MapStringToObject<T> extends TreeMap<String, T> {

	private static final long serialVersionUID = 1L;

	/**
	 * The keys that the regex matches whole.
	 */
	public Set<String> getKeySet(String regex) {
		Set<String> keys = new TreeSet<String>();
		for (String key : keySet()) {
			if (key.matches(regex)) {
				keys.add(key);
			}
		}
		return keys;
	}
}
