/*
 * Builds a plain tree of elements from an XML stream with SAX. The public constructor runs the
 * parse, and the instance itself becomes the root element. Each node keeps its local name, a copy
 * of its attributes, the text collected for it and its child nodes. During parsing, cursor is the
 * element being filled and stack holds its ancestors: startElement pushes the current node and
 * moves down, and endElement pops back up.
 */
package com.opentok.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XmlNode extends DefaultHandler {
  /**
   * Ancestors of cursor, not including cursor itself; the stack is empty while cursor is the root.
   * Only the root instance has one.
   */
  private ArrayList<XmlNode> stack;
  private XmlNode cursor;

  public String text;
  public String name;
  public Attributes attributes;

  public List<XmlNode> children = new LinkedList<XmlNode>();

  public XmlNode(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    this();
    stack = new ArrayList<XmlNode>();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Namespace awareness is needed so that SAX fills localName, which becomes each node's name.
    factory.setNamespaceAware(true);
    SAXParser parser = factory.newSAXParser();
    parser.parse(in, this);
  }

  /**
   * Leaves stack null, so nodes made this way only hold data and never receive parse events.
   */
  protected XmlNode() {
    text = null;
    name = null;
    cursor = null;
  }

  /** External entities and DTDs are never fetched: each reads as empty. */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) {
    return new InputSource(new StringReader(""));
  }

  @Override
  public void startDocument() { }
  @Override
  public void endDocument() { }

  @Override
  public void startElement(String uri, String localName,
                           String qName, Attributes attributes) {
    // The first element fills this instance itself instead of creating a child.
    if (null == cursor) {
      name = localName;
      // The attributes are copied because a SAX parser may reuse its Attributes object after the
      // callback returns.
      this.attributes = new AttributesImpl(attributes);
      cursor = this;
      return;
    }

    XmlNode parent = cursor;

    // Example: for <a><b><c/></b></a>, at c the stack is [a, b] and cursor is c; ending c pops
    // back to b.
    stack.add(parent);

    cursor = new XmlNode();
    cursor.name = localName;
    cursor.attributes = new AttributesImpl(attributes);

    parent.children.add(cursor);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    assert(localName.equals(cursor.name));
    // The root element has no parent on the stack
    cursor = stack.isEmpty() ? null : stack.remove(stack.size() - 1);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text can arrive in several chunks, so it is appended. Text inside a child goes to that child
    // only, so for <a>x<b>y</b>z</a> a.text is "xz" and b.text is "y". Whitespace is kept.
    cursor.text = (null == cursor.text ? "" : cursor.text) + new String(ch, start, length);
  }

}
