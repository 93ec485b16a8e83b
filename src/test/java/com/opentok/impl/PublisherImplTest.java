/*
 * Publishes with only a camera shadow configured, then checks that the listener gets an error code
 * and that PublisherImpl's private camera field ends up null.
 */
package com.opentok.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.os.Looper;

import com.opentok.android.OpentokException;
import com.opentok.android.Publisher;
import com.opentok.stubs.Devices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** A phone whose camera opens but that has no H.264 encoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Devices.VideoCamera.class })
public class PublisherImplTest {
	@Test
	public void publishWithoutAnEncoderReportsTheFailureAndReleasesTheCamera() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		PublisherImpl publisher = (PublisherImpl) Publisher.newInstance(RuntimeEnvironment.getApplication());
		final List<OpentokException.ErrorCode> errors = new ArrayList<OpentokException.ErrorCode>();
		publisher.setListener(new Publisher.Listener() {
			public void onPublisherStreamingStarted() { }
			public void onPublisherStreamingStopped() { }
			public void onPublisherException(OpentokException e) { errors.add(e.getErrorCode()); }
			public void onPublisherChangedCamera(int index) { }
		});
		publisher.publish();
		// Idling the main looper runs whatever publish queued there before the listener's record
		// is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The first code recorded must be CameraOpenAccess.
		assertEquals(OpentokException.ErrorCode.CameraOpenAccess, errors.get(0));
		// The field is read by reflection and must be null, so the camera opened for the attempt
		// is not kept.
		assertNull(ReflectionHelpers.getField(publisher, "camera"));
	}
}
