package com.github.dormevel.dish_parser;

/**
 * One entry of a line's stack: where the line came from (a file, a runtime, an alias...).
 */
public class Trace {

	private final String text;

	public Trace(String text) {
		this.text = text;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Trace) && text.equals(((Trace) o).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
