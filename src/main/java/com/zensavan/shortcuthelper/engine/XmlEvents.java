/*
 * Defines the callbacks a handler implements for a stream of XML document events, plus the
 * immutable attribute value passed with each element start; the outer class only groups these two
 * nested types.
 */
package com.zensavan.shortcuthelper.engine;

/**
 * The events of an XML document, as BinaryXmlParser reports them to a Handler (DomXmlWriter).
 */
public final class XmlEvents {

    /**
     * The implementer receives each event as plain strings, and each startElement call carries all
     * of that element's attributes in one array.
     */
    public interface Handler {
        void startDocument();

        void endDocument();

        void writeDeclaration(String version, String encoding);

        void startElement(String uri, String localName, String name, Attribute[] atts);

        void endElement(String uri, String localName, String name);

        void writeCData(String text);

        void writeComment(String name, String value);
    }

    /**
     * All four fields are final and are set only by the constructor, so an attribute never changes
     * after it is built.
     */
    public static class Attribute {
        private final String uri, localName, prefix, value;

        public Attribute(String uri, String localName, String prefix, String value) {
            this.uri = uri;
            this.localName = localName;
            this.prefix = prefix;
            this.value = value;
        }

        public String getUri() { return uri; }

        public String getLocalName() { return localName; }

        public String getPrefix() { return prefix; }

        public String getValue() { return value; }
    }

    /**
     * The private constructor keeps the outer class from being instantiated.
     */
    private XmlEvents() {
    }
}
