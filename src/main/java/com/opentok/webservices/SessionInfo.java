/*
 * Fetches one session's details with a token-authenticated request and reads the XML reply into
 * public fields. fetch wraps the constructor. The constructor builds the URL from Server's base
 * URL and sends it through TokenAuthRequest.issue. It then takes the first sessions element and
 * the first session element under it, trying each name in lower case and then capitalized, and
 * reads the child text of that session element.
 */
package com.opentok.webservices;

import java.io.IOException;
import java.net.URL;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.opentok.webservices.TokenAuthRequest.TokenAuthRequestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionInfo {
  private static Logger log = LoggerFactory.getLogger("opentok-http-api");

  public String sessionId;
  public String partnerId;
  public String createDate;
  public String sessionStatus;
  public String mediaServerHostname;
  public String messagingServerHostname;
  public boolean p2p;

  /**
   * Returns null only when an XPath expression fails; an IOException (including an HTTP status of
   * 400 or above) and a TokenAuthRequestException reach the caller.
   */
  public static SessionInfo fetch(String sessionId, String token)
                               throws IOException, TokenAuthRequestException {
    try {
      return new SessionInfo(sessionId, token);
    } catch (XPathExpressionException e) {
      log.debug("get session info failed", e);
    }
    return null;
  }

  protected SessionInfo(String sessionId, String token)
                     throws XPathExpressionException, IOException, TokenAuthRequestException {
    Node nodeRoot;
    XPath xpath;
    Node sessions;
    Node sessionNode;
    NodeList sessionsList;
    NodeList session;

    // Rejects a missing id before any network traffic, using code 404 so that callers can test it
    // with isNotFound().
    if (null == sessionId || sessionId.isEmpty())
      throw new TokenAuthRequestException("empty or null is an unsatisfactory sessionId", 404);

    URL url = new URL(String.format("%s/session/%s?extended=true",Server.getBaseURL(),sessionId));

    TokenAuthRequest.Response response = TokenAuthRequest.issue(url, token);

    nodeRoot = response.node;
    xpath = response.xpath;

    // The path is relative to the document node, so it matches only a top-level sessions element.
    sessionsList = (NodeList) xpath.evaluate("sessions", nodeRoot, XPathConstants.NODESET);

    // Fall back to the capitalized element name
    if (sessionsList.getLength() == 0)
      sessionsList = (NodeList) xpath.evaluate("Sessions", nodeRoot, XPathConstants.NODESET);

    assert(sessionsList.getLength() > 0);

    // Only the first matching element is read; any others are ignored.
    sessions = sessionsList.item(0);
    session = (NodeList) xpath.evaluate("session", sessions, XPathConstants.NODESET);

    // Fall back to the capitalized element name
    if (session.getLength() == 0)
      session = (NodeList) xpath.evaluate("Session", sessions, XPathConstants.NODESET);

    assert(session.getLength() > 0);

    sessionNode = session.item(0);

    // A missing child element yields an empty string, not null, because a STRING evaluation of an
    // empty node-set gives "".
    this.sessionId = (String) xpath.evaluate("session_id/text()", sessionNode, XPathConstants.STRING);
    this.partnerId = (String) xpath.evaluate("partner_id/text()", sessionNode, XPathConstants.STRING);
    this.createDate = (String) xpath.evaluate("create_dt/text()", sessionNode, XPathConstants.STRING);
    this.sessionStatus = (String) xpath.evaluate("session_status/text()", sessionNode, XPathConstants.STRING);
    this.mediaServerHostname = (String) xpath.evaluate("media_server_hostname/text()", sessionNode,                                                    XPathConstants.STRING);
    this.messagingServerHostname = (String) xpath.evaluate("messaging_server_hostname/text()", sessionNode,                                                    XPathConstants.STRING);
    String p2pPreference = (String) xpath.evaluate("properties/p2p/preference/text()", sessionNode, XPathConstants.STRING);
    // p2p is true only for the value "enabled" in any letter case, so "ENABLED" gives true, while
    // "disabled" or a missing preference gives false.
    this.p2p = "enabled".equalsIgnoreCase(p2pPreference);
}

  /**
   * Leaves out the messaging host and p2p.
   */
  public String toString() {
    return String.format("sessionId=%s partnerId=%s createDate=%s status=%s host=%s",
                         sessionId,
                         partnerId,
                         createDate,
                         sessionStatus,
                         mediaServerHostname);
  }
}
