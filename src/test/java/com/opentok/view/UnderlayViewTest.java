/*
 * Checks the placeholder frame's size and black fill: 320*240 luma bytes then two quarter-size
 * chroma planes, 115200 bytes in all.
 */
package com.opentok.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.RelativeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnderlayViewTest {
  @Test
  public void placeholderFrameIsA320x240YV12Picture() {
    Context context = RuntimeEnvironment.getApplication();
    byte[] frame = new UnderlayView(context, new RelativeLayout(context)).getPlaceholderFrame();
    assertEquals(320 * 240 * 3 / 2, frame.length);
    // Robolectric's legacy graphics paint nothing, so the picture is black: luma 16, chroma 128
    assertEquals(16, frame[0]);
    // Index 76800 is the first chroma byte; Java bytes are signed, so chroma 128 reads as -128.
    assertEquals(-128, frame[320 * 240]);
    assertEquals(-128, frame[frame.length - 1]);
  }
}
