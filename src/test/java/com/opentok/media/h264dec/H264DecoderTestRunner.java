package com.opentok.media.h264dec;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for tests that decode with H264Decoder: a native library loads in one
 * class loader only, so H264Decoder stays in the JVM's class loader instead of Robolectric's.
 */
public class H264DecoderTestRunner extends RobolectricTestRunner {
  /**
   * JUnit builds the runner through this constructor, passing the test class.
   */
  public H264DecoderTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Keeps Robolectric's default setup and only leaves H264Decoder out of its class loader.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquireClass(H264Decoder.class.getName()).build();
  }
}
