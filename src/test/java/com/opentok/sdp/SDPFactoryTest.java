/*
 * Parses a session description with an audio and a video section, checks it prints back to the
 * same text, reads media and attributes, appends an added attribute, and refuses malformed input.
 */
package com.opentok.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SDPFactoryTest {

    private static final String SDP = "v=0\r\n"
            + "o=- 0 0 IN IP4 127.0.0.1\r\n"
            + "s=opentok\r\n"
            + "c=IN IP4 127.0.0.1\r\n"
            + "t=0 0\r\n"
            + "a=control:*\r\n"
            + "m=audio 0 RTP/AVP 96\r\n"
            + "a=rtpmap:96 speex/16000\r\n"
            + "a=control:trackID=1\r\n"
            + "m=video 0 RTP/AVP 97\r\n"
            + "b=AS:300\r\n"
            + "a=rtpmap:97 H264/90000\r\n"
            + "a=fmtp:97 packetization-mode=1;sprop-parameter-sets=Z0LADZZUCg/I,aM4xsg==\r\n"
            + "a=recvonly\r\n";

    @Test
    public void parsesAndPrintsADescribeAnswerWithAnAddedAttribute() throws Exception {
        SessionDescription sdp = SDPFactory.parseSessionDescription(SDP);
        assertEquals(SDP, sdp.toString());
        assertEquals(2, sdp.getMediaDescriptionsCount());
        MediaDescription video = sdp.getMediaDescriptions().get(1);
        assertEquals("video", video.getMedia().getMediaType());
        assertEquals("97 H264/90000", video.getAttribute("rtpmap").getValue());
        // A flag attribute without a colon has a null value, not an empty one.
        assertNull(video.getAttribute("recvonly").getValue());
        video.addAttribute(Attribute.parse("a=control:trackid=2"));
        // The added attribute prints after the video section's last line, which here ends the
        // text.
        assertEquals(SDP + "a=control:trackid=2\r\n", sdp.toString());
    }

    @Test
    public void malformedLinesAreRefused() {
        // The cases are a line with no type=value form, a first line other than v=, an m= line
        // missing its port, and an attribute with an empty name.
        String[] malformed = { "v=0\r\nnot sdp\r\n", "s=no version first\r\n",
                "v=0\r\nm=video RTP/AVP 97\r\n", "v=0\r\nm=audio 0 RTP/AVP 96\r\na=:nameless\r\n" };
        for (final String text : malformed) {
            assertThrows(text, SDPParseException.class, () -> SDPFactory.parseSessionDescription(text));
        }
    }

}
