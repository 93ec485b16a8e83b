/*
 * Runs the web-service clients against a local stub API server with sessions s1 and s2: it fetches
 * session, token and stream information with a token issued for s1, parses XML into nodes, and
 * turns error answers into TokenAuthRequestException. The server starts once for the class, and
 * the base URL is set before any fetch.
 */
package com.opentok.webservices;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.opentok.stubs.ApiServer;
import com.opentok.webservices.TokenAuthRequest.TokenAuthRequestException;

public class WebServicesTest {
  static ApiServer api;
  static String token;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the stub pick a free port, so the base URL is read back from it.
    api = new ApiServer(0, "media-server.example", "s1", "s2");
    api.start();
    Server.setBaseURL(api.getBaseURL());
    token = api.issueToken("s1");
  }

  @AfterClass
  public static void stop() {
    api.stop();
  }

  @Test
  public void fetchesSessionTokenAndStream() throws Exception {
    SessionInfo session = SessionInfo.fetch("s1", token);
    assertEquals("s1", session.sessionId);
    assertEquals("media-server.example", session.mediaServerHostname);
    assertEquals("localhost", session.messagingServerHostname);
    assertFalse(session.p2p);

    TokenCapabilities capabilities = TokenCapabilities.fetch(token);
    assertEquals("s1", capabilities.sessionId);
    assertTrue(capabilities.permissions.contains("publish"));

    StreamInfo stream = StreamInfo.fetch("s1", "42", token);
    assertEquals("42", stream.streamId);
    // The endpoint URI carries the stub's media host, session id s1 and stream id 42.
    assertEquals("rtsp://media-server.example:1935/opentok/s1/SimpleVideoConference/userStreams/42",
                 stream.endpoints.get(0).uri);
  }

  @Test
  public void xmlNodeKeepsEachNodesNameAttributesAndWholeText() throws Exception {
    XmlNode root = new XmlNode(new ByteArrayInputStream("<a x=\"1\"> <b y=\"2\">t&amp;u</b></a>".getBytes("UTF-8")));
    // The whitespace between <a> and <b> gives no child node, so b is the first child, and &amp;
    // is decoded in its text.
    XmlNode b = root.children.get(0);
    assertEquals(Arrays.asList("a", "1", "b", "2", "t&u"),
                 Arrays.asList(root.name, root.attributes.getValue("x"), b.name, b.attributes.getValue("y"), b.text));
  }

  @Test
  public void errorAnswersBecomeTokenAuthRequestExceptions() throws Exception {
    try {
      SessionInfo.fetch("unknown", token);
      fail();
    } catch (TokenAuthRequestException e) {
      assertTrue(e.isNotFound());
    }
    try {
      // The token was issued for s1, so asking for s2 is refused as unauthorized rather than not
      // found.
      SessionInfo.fetch("s2", token);
      fail();
    } catch (TokenAuthRequestException e) {
      assertTrue(e.isUnauthorized());
      assertTrue(e.getMessage().contains("not for session s2"));
    }
    // A forged token yields null, not an exception.
    assertNull(TokenCapabilities.fetch("T1==forged"));
  }
}
