/*
 * Forwards each session event to a replaceable listener. Every callback is posted as a task to the
 * executor from getExecutor, and the task calls the listener there. Stream and exception arguments
 * are captured as final values, so each task carries the event it was created for.
 */
package com.opentok.delegate;

import com.opentok.android.OpentokException;
import com.opentok.android.Session;
import com.opentok.android.Stream;

public class SessionDelegate extends AbstractDelegate<Session.Listener> implements Session.Listener {

	private Session.Listener delegate;

	@Override
	public void onSessionConnected() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The null check runs inside the task, so a listener cleared after the event was
				// posted but before the task runs receives nothing, and one set in that gap
				// receives it.
				if (null != delegate) {
					delegate.onSessionConnected();
				}
			}
		});
	}

	@Override
	public void onSessionDisconnected() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onSessionDisconnected();
				}
			}
		});
	}

	@Override
	public void onSessionReceivedStream(final Stream stream) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onSessionReceivedStream(stream);
				}
			}
		});
	}

	@Override
	public void onSessionDroppedStream(final Stream stream) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onSessionDroppedStream(stream);
				}
			}
		});
	}

	@Override
	public void onSessionException(final OpentokException exception) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (null != delegate) {
					delegate.onSessionException(exception);
				}
			}
		});
	}

	@Override
	public void setDelegate(Session.Listener delegate) {
		// Takes effect for every task that has not yet run, including ones queued earlier.
		this.delegate = delegate;
	}

	@Override
	public Session.Listener getDelegate() {
		return delegate;
	}

}
