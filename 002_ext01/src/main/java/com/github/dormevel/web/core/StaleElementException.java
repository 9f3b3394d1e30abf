package com.github.dormevel.web.core;

/**
 * The page has dropped the element. Unchecked, so callers catch it where they retry.
 */
public class StaleElementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StaleElementException(String message) {
		super(message);
	}
}
