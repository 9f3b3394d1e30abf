/*
 * Checked exception with only a message; AbstractHost throws it for an unknown table name.
 */
package com.github.dormevel.common;

public class NGException extends Exception {

	private static final long serialVersionUID = 1L;

	public NGException(String message) {
		super(message);
	}
}
