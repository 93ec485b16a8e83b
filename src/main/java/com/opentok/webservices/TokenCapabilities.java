/*
 * Asks the server to validate a token and reads what the token carries: session and partner ids,
 * creation and expiry times, role, connection data and permission names. fetch wraps the
 * constructor and returns null on any checked failure. It logs XPath and IO failures at debug
 * level, and every failure also prints a stack trace. The constructor sends the request through
 * TokenAuthRequest.issue, then takes the first tokens element and the first token element under
 * it, in lower case or capitalized, and reads its child elements.
 */
package com.opentok.webservices;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.opentok.webservices.TokenAuthRequest.TokenAuthRequestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenCapabilities {
  protected static Logger logger = LoggerFactory.getLogger("api-capabilities");

  public String sessionId;
  public String partnerId;
  public String createTime;
  public String expireTime;
  public String role;
  public String connectionData;
  public List<String> permissions;

  /**
   * An IOException is declared here but caught below, so a failed request, including a malformed
   * base URL, returns null.
   */
  public static TokenCapabilities fetch(String token) throws IOException {
    try {
      return new TokenCapabilities(token);
    } catch (XPathExpressionException e) {
      logger.debug("get token capabilities failed", e);
      e.printStackTrace();
    } catch (IOException e) {
      logger.debug("get session info failed", e);
      e.printStackTrace();
    } catch (TokenAuthRequestException e) {
      e.printStackTrace();
    }
    return null;
  }

  protected TokenCapabilities(String token) throws XPathExpressionException, IOException, TokenAuthRequestException {
    // The token is not placed in the URL; issue sends it only in a request header.
    URL url = new URL(String.format("%s/token/validate", Server.getBaseURL()));

    TokenAuthRequest.Response response = TokenAuthRequest.issue(url, token);

    Node nodeRoot = response.node;
    XPath xpath = response.xpath;
    Node tokens;
    Node tokenNode;
    NodeList tokensList;
    NodeList tokenList;
    // The path is relative to the document node, so only a top-level tokens element matches, and
    // the Tokens name is tried only when none does.
    tokensList = (NodeList) xpath.evaluate("tokens", nodeRoot, XPathConstants.NODESET);

    // Fall back to the capitalized element name
    if (tokensList.getLength() == 0)
      tokensList = (NodeList) xpath.evaluate("Tokens", nodeRoot, XPathConstants.NODESET);

    assert(tokensList.getLength() > 0);

    // Only the first tokens element and the first token element inside it are read.
    tokens = tokensList.item(0);
    tokenList = (NodeList) xpath.evaluate("token", tokens, XPathConstants.NODESET);

    // Fall back to the capitalized element name
    if (tokenList.getLength() == 0)
      tokenList = (NodeList) xpath.evaluate("Token", tokens, XPathConstants.NODESET);

    assert(tokenList.getLength() > 0);

    tokenNode = tokenList.item(0);

    // A missing child element gives an empty string rather than null.
    this.sessionId = (String) xpath.evaluate("session_id/text()", tokenNode,
        XPathConstants.STRING);
    this.partnerId = (String) xpath.evaluate("partner_id/text()", tokenNode,
        XPathConstants.STRING);
    this.createTime = (String) xpath.evaluate("create_time/text()", tokenNode,
        XPathConstants.STRING);
    this.expireTime = (String) xpath.evaluate("expire_time/text()", tokenNode,
        XPathConstants.STRING);
    this.role = (String) xpath.evaluate("role/text()", tokenNode,
        XPathConstants.STRING);
    this.connectionData = (String) xpath.evaluate("connection_data/text()",
        tokenNode, XPathConstants.STRING);

    NodeList permissionsNode = (NodeList) xpath.evaluate("permissions/*",
        tokenNode, XPathConstants.NODESET);

    this.permissions = new LinkedList<String>();
    Node permission;
    // A NODESET result is a list that may be empty, so a token without permissions gives an empty
    // list.
    if (null != permissionsNode) {
      for (int i = 0; i < permissionsNode.getLength(); i++) {
        permission = permissionsNode.item(i);
        // Each permission is recorded by its element name; for example,
        // <permissions><publish/><subscribe/></permissions> gives [publish, subscribe].
        this.permissions.add(permission.getLocalName());
      }
    }
  }

  public String toString() {
    return String
        .format(
            "sessionId=%s partnerId=%s createTime=%s expireTime=%s role=%s connectionData=%s permissions=%s",
            sessionId, partnerId, createTime, expireTime, role,
            connectionData, permissions);
  }
}
