package com.opentok.delegate;

import java.util.concurrent.Executor;

/**
 * Forwards listener callbacks to a delegate on an executor.
 */
public abstract class AbstractDelegate<T> {

	/**
	 * Stays null until setExecutor is called.
	 */
	private Executor executor;

	public abstract void setDelegate(T delegate);

	public abstract T getDelegate();

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public Executor getExecutor() {
		return executor;
	}
}
