/*
 * Builds an in-memory DOM tree from a stream of XML events. startDocument creates a fresh document
 * and pushes it onto a node stack. Each startElement appends a new element under the node on top
 * of the stack and pushes it, and endElement pops it. CDATA text goes under the current top, while
 * declarations and comments are dropped. startDocument must come before any other event, because
 * element creation and peek need the document and a non-empty stack.
 */
package com.zensavan.shortcuthelper.engine;

import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM document from the received XML events.
 *
 * This class is not thread-safe.
 */
public class DomXmlWriter implements XmlEvents.Handler {
    private final DocumentBuilder builder;
    private Document document;
    private Stack<Node> nodeStack;

    public DomXmlWriter() throws ParserConfigurationException {
        builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        nodeStack = new Stack<>();
    }

    @Override
    public void startDocument() {
        document = builder.newDocument();
        nodeStack.push(document);
    }

    @Override
    public void endDocument() {
        // nothing to do
    }

    @Override
    public void writeDeclaration(final String version, final String encoding) {
        // ignored
    }

    @Override
    public void startElement(String uri, String localName, String name, XmlEvents.Attribute[] atts) {
        Element e;
        // A null or empty namespace gives a plain element named by its local name; otherwise the
        // qualified name is used with the namespace.
        if (isNullOrEmpty(uri)) {
            e = document.createElement(localName);
        } else {
            e = document.createElementNS(uri, name);
        }
        for (XmlEvents.Attribute att : atts) {
            // attributes without a namespace are set directly,
            // others get a prefixed qualified name
            if (isNullOrEmpty(att.getUri())) {
                e.setAttribute(att.getLocalName(), att.getValue());
            } else {
                // The qualified name is rebuilt from the prefix, so prefix "xs" and local name
                // "type" give "xs:type".
                e.setAttributeNS(att.getUri(), att.getPrefix() + ':' + att.getLocalName(), att.getValue());
            }
        }
        // Appending before pushing makes the element a child of its enclosing node; the first
        // element lands directly under the document.
        nodeStack.peek().appendChild(e);
        nodeStack.push(e);
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // The arguments are ignored, so correct nesting depends on start and end events arriving
        // balanced.
        nodeStack.pop();
    }

    @Override
    public void writeCData(String text) {
        nodeStack.peek().appendChild(document.createCDATASection(text));
    }

    @Override
    public void writeComment(String name, String value) {
        // ignored
    }

    public Document getDocument() {
        return document;
    }

    private static boolean isNullOrEmpty(String input) {
        return input == null || "".equals(input);
    }
}
