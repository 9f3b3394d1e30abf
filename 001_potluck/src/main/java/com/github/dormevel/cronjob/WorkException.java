/*
 * Thrown by IWorker.work; the Job prints its message to standard error.
 */
package com.github.dormevel.cronjob;

public class WorkException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorkException(String message) {
		super(message);
	}
}
