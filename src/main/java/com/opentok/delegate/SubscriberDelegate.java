/*
 * Forwards subscriber connect and error events to a replaceable listener through tasks run on the
 * executor from getExecutor. Each task carries the subscriber and exception it was created with.
 */
package com.opentok.delegate;

import com.opentok.android.OpentokException;
import com.opentok.android.Subscriber;

public class SubscriberDelegate extends AbstractDelegate<Subscriber.Listener> implements Subscriber.Listener {

	private Subscriber.Listener delegate;

	@Override
	public void onSubscriberConnected(final Subscriber subscriber) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Checked when the task runs; with no listener set by then the event is dropped.
				if (null != delegate) {
					delegate.onSubscriberConnected(subscriber);
				}
			}
		});
	}

	@Override
	public void onSubscriberException(final Subscriber subscriber, final OpentokException exception) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onSubscriberException(subscriber, exception);
				}
			}
		});
	}

	@Override
	public void setDelegate(Subscriber.Listener delegate) {
		this.delegate = delegate;
	}

	@Override
	public Subscriber.Listener getDelegate() {
		return delegate;
	}

}
