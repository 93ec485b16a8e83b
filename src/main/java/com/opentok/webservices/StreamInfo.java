/*
 * Fetches one stream of a session and reads its ids and media endpoints from the XML reply. fetch
 * wraps the constructor and turns each checked failure into a printed stack trace and a null
 * result. The constructor requests /session/{sessionId}/stream/{streamId} through
 * TokenAuthRequest.issue and takes the first Stream under the first Streams element. It reads the
 * ids from that element's attributes rather than from child text, then collects every endpoint
 * under it in document order. main runs a single fetch from the command line and prints the
 * result.
 */
package com.opentok.webservices;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.opentok.webservices.TokenAuthRequest.TokenAuthRequestException;

public class StreamInfo {
  /**
   * One media endpoint, with its type and URI attributes kept as sent.
   */
  public static class Endpoint {
    public String type;
    public String uri;

    public Endpoint(String type, String uri) {
      this.type = type;
      this.uri = uri;
    }

    public String toString() {
      return String.format("type=%s uri=%s", type, uri);
    }
  }

  public String sessionId;
  public String streamId;
  public List<Endpoint> endpoints;

  /**
   * A network error, an error reply and an XPath failure all give null, so callers cannot tell
   * them apart.
   */
  public static StreamInfo fetch(String sessionId, String streamId, String token) {
    try {
      return new StreamInfo(sessionId, streamId, token);
    } catch (XPathExpressionException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (TokenAuthRequestException e) {
      e.printStackTrace();
    }
    return null;
  }

  protected StreamInfo(String sessionId, String streamId, String token)
                     throws XPathExpressionException, IOException, TokenAuthRequestException {
    // Both ids are inserted as given, with no URL encoding; for example, session s and stream t
    // give {base}/session/s/stream/t.
    URL url = new URL(String.format("%s/session/%s/stream/%s",
                      Server.getBaseURL(),
                      sessionId,
                      streamId));

    TokenAuthRequest.Response response = TokenAuthRequest.issue(url, token);

    Node nodeRoot = response.node;
    XPath xpath = response.xpath;

    // Only capitalized element names are looked up here, with no lower-case fallback.
    NodeList streamsList = (NodeList) xpath.evaluate("Streams", nodeRoot, XPathConstants.NODESET);
    assert(streamsList.getLength() > 0);

    Node streamsNode = streamsList.item(0);
    NodeList streamList = (NodeList) xpath.evaluate("Stream", streamsNode, XPathConstants.NODESET);
    assert(streamList.getLength() > 0);

    Node streamNode = streamList.item(0);

    NamedNodeMap streamAttributes = streamNode.getAttributes();
    // session_id and stream_id are attributes of the Stream element, not child elements as in
    // SessionInfo.
    this.sessionId = streamAttributes.getNamedItem("session_id").getNodeValue();
    this.streamId = streamAttributes.getNamedItem("stream_id").getNodeValue();

    // A fresh list is built for each fetch, and it stays empty when the stream has no Endpoint
    // elements.
    endpoints = new LinkedList<Endpoint>();
    // The path is relative to the Stream element, so it reaches Stream/Media/Endpoints/Endpoint at
    // that exact depth, in document order.
    NodeList endpointList = (NodeList) xpath.evaluate("Media/Endpoints/Endpoint", streamNode, XPathConstants.NODESET);
    for (int i = 0; i < endpointList.getLength(); i++) {
      Node endpointNode = endpointList.item(i);
      NamedNodeMap endpointAttributes = endpointNode.getAttributes();
      // Each endpoint needs both a type and a URI attribute; these names are case-sensitive.
      endpoints.add(new Endpoint(endpointAttributes.getNamedItem("type").getNodeValue(),
                                  endpointAttributes.getNamedItem("URI").getNodeValue()));
    }
  }

  public String toString() {
    return String.format("sessionId=%s streamId=%s endpoints=%s",
                         sessionId,
                         streamId,
                         endpoints);
  }

  /**
   * All arguments are optional and positional: base URL, session id, stream id and token. Each
   * missing argument falls back to a built-in default, and null is printed if the fetch fails.
   */
  public static void main(String[] args) {
    if (args.length > 0)
      Server.setBaseURL(args[0]);
    StreamInfo stream = StreamInfo.fetch(args.length > 1 ? args[1] : "1_MX4zNDUyNjF-NzIuNS4xNjcuMTM0fk1vbiBKdWwgMTYgMTE6NDc6NTUgUERUIDIwMTJ-MC4yMzkzODY3NA",
                                         args.length > 2 ? args[2] : "54304979",
                                         args.length > 3 ? args[3] : "T1==cGFydG5lcl9mDN3mWJOzUiJpu9anIIvpBRlhVTYyOiMjQzS1IKGiERArEaMbWzH3ZFUnMZonZgS9GEVaYTC6rc8vZC0pt2DshnU8l5Yzo7Itr7wual8vBP9iH73PBDhQHGN7BpwQOS20TDKKYgJ0BoersA6FLSOhhrL4JxjHS6UZw7yGBVwbUWMZVj5VPqKDFCBaJYUTGVzWENqNLYthAON6nV70i3nSSShaYwMaB6CfLEVuU5VmrOG3RCR9UymdBLG0FTFfu49gPT2cOdT1SlT8VMv3KaHnOncdFiM=");
    System.out.println(stream);
  }
}
