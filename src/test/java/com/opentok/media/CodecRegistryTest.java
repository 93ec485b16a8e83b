/*
 * Checks that the codec registry gives one owner the same codec object for a name on every
 * request, gives a different owner a different codec, and gives a fresh codec once the owner's
 * codecs are released.
 */
package com.opentok.media;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.opentok.media.jspeex.JSpeexCodec;

import org.junit.Test;

public class CodecRegistryTest {

    @Test
    public void oneCodecPerOwnerAndNameUntilReleased() {
        CodecRegistry registry = CodecRegistry.instance();
        registry.registerCodec(JSpeexCodec.SPEEX_CODEC_NAME, JSpeexCodec.class);
        Object owner = new Object();
        Codec codec = registry.codecForInstance("SPEEX", owner);
        assertSame(codec, registry.codecForInstance("SPEEX", owner));
        assertNotSame(codec, registry.codecForInstance("SPEEX", new Object()));
        registry.releaseCodecsForInstance(owner);
        assertNotSame(codec, registry.codecForInstance("SPEEX", owner));
    }
}
