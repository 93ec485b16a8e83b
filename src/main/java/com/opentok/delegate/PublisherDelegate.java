/*
 * Forwards each publisher event to a replaceable listener. It wraps the callback in a task handed
 * to the executor from getExecutor, so the listener runs there rather than on the thread raising
 * the event. Arguments are captured as final values for the task.
 */
package com.opentok.delegate;

import com.opentok.android.OpentokException;
import com.opentok.android.Publisher;

public class PublisherDelegate extends AbstractDelegate<Publisher.Listener> implements Publisher.Listener {

	private Publisher.Listener delegate;

	@Override
	public void onPublisherStreamingStarted() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the task runs, not when the event arrives, so one set
				// or cleared in between decides delivery; with none set the event is dropped.
				if (null != delegate) {
					delegate.onPublisherStreamingStarted();
				}
			}
		});
	}

	@Override
	public void onPublisherStreamingStopped() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onPublisherStreamingStopped();
				}
			}
		});
	}

	@Override
	public void onPublisherException(final OpentokException e) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onPublisherException(e);
				}
			}
		});
	}

	@Override
	public void onPublisherChangedCamera(final int newCameraId) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onPublisherChangedCamera(newCameraId);
				}
			}
		});
	}

	@Override
	public void setDelegate(Publisher.Listener delegate) {
		// Replacing the listener also affects tasks already queued but not yet run.
		this.delegate = delegate;
	}

	@Override
	public Publisher.Listener getDelegate() {
		return delegate;
	}

}
