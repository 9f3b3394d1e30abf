package com.github.dormevel.dish_parser;

/**
 * A line or a block that cannot be parsed.
 */
public class BadSmellException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadSmellException(String message) {
		super(message);
	}
}
