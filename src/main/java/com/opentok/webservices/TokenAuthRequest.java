/*
 * Sends a GET request that carries the token in the X-TB-TOKEN-AUTH header and parses the reply
 * body as XML. It returns the document node together with the XPath instance that parsed it, so
 * callers can run relative queries on the same tree. An HTTP failure becomes an IOException. An
 * error element anywhere in a successful body becomes a TokenAuthRequestException that carries the
 * code from that element.
 */
package com.opentok.webservices;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class TokenAuthRequest {
  /**
   * Pairs the parsed document node with its XPath instance; callers evaluate paths relative to
   * node.
   */
  public static class Response {
    public Node node;
    public XPath xpath;

    public Response(Node node, XPath xpath) {
      this.node = node;
      this.xpath = xpath;
    }
  }

  public static class TokenAuthRequestException extends Exception {
    private static final long serialVersionUID = -1658275838631805456L;
    /**
     * Holds the error code from the reply, or -1 when none could be read. SessionInfo sets it to
     * 404 itself for an empty id.
     */
    private int errorCode;

    public int getErrorCode() {
      return errorCode;
    }

    public boolean isUnauthorized() {
      return (403 == errorCode);
    }

    public boolean isNotFound() {
      return (404 == errorCode);
    }

    public TokenAuthRequestException(String s, int errorCode) {
      super(s);
      this.errorCode = errorCode;
    }
  }

  public static Response issue(URL url, String token)
                         throws IOException, XPathExpressionException, TokenAuthRequestException {
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

    // The header must be set before connect(), because an HttpURLConnection rejects request
    // properties once it is connected.
    urlConnection.setRequestProperty("X-TB-TOKEN-AUTH", token);

    urlConnection.connect();

    // -1 means the reply was not valid HTTP. Statuses of 400 and above stop here, so the
    // error-element check below only sees bodies of lower statuses.
    if (urlConnection.getResponseCode() >= 400 || urlConnection.getResponseCode() == -1)
      throw new IOException("request returned response code " + urlConnection.getResponseCode());

    BufferedInputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
    InputSource in = new InputSource(inStream);
    XPathFactory xpathFactory = XPathFactory.newInstance();
    try {
      // external DTDs and entities are not fetched
      xpathFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (XPathFactoryConfigurationException e) {
      throw new IOException(e);
    }
    XPath xpath = xpathFactory.newXPath();

    // Evaluating "/" against an InputSource parses the whole stream into a DOM and returns the
    // document node; the stream is consumed here.
    Node nodeRoot = (Node) xpath.evaluate("/", in, XPathConstants.NODE);
    // //error matches at any depth, and only the first match is used.
    Node errorNode = (Node) xpath.evaluate("//error", nodeRoot, XPathConstants.NODE);
    if (null != errorNode) {
      Node errorMessage = null;
      int errorCode = -1;

      try {
        // The code is read from the error element's code attribute, and the message from a message
        // attribute on its first child node. If a step fails, the exception is swallowed:
        // errorCode keeps -1 or the parsed value, and the message stays null. For example, <error
        // code="403"><e message="denied"/></error> gives "Error in response: denied" with code
        // 403.
        errorCode = Integer.parseInt(errorNode.getAttributes().getNamedItem("code").getTextContent());
        Node errorChild = errorNode.getChildNodes().item(0);
        errorMessage = errorChild.getAttributes().getNamedItem("message");
      } catch (Exception e) {
        e.printStackTrace();
      }

      throw new TokenAuthRequestException("Error in response: "
                                          + (null != errorMessage ? errorMessage.getTextContent() : null),
                                          errorCode);
    }
    return new Response(nodeRoot, xpath);
  }
}
