package com.github.dormevel.cronjob;

/**
 * Does the work of a schedule when its time comes.
 */
public interface IWorker<T> {

	void work(T subject) throws WorkException;
}
