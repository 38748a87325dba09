/*
 * Walks the file as a flat list of chunks, each starting with type, header size and total size;
 * the string pool fills the strings table and node chunks become writer events. Every string in a
 * node is an index into that table, so the pool must come first for names to resolve, and string()
 * gives null for an index such as -1. Namespace chunks record a uri-to-prefix map used by
 * qualify() and queue xmlns attributes for the next start element. Chunks of other types are
 * skipped whole.
 */
package com.zensavan.shortcuthelper.engine;

import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import app.stream.CountingInputStream;
import app.stream.LittleEndianInputStream;

/**
 * Reads Android binary XML (the compiled AndroidManifest.xml of an APK) chunk by chunk and hands
 * the events to a DomXmlWriter. Namespaced attributes get the prefix their namespace declared.
 */
public class BinaryXmlParser {
    private static final int STRING_POOL = 0x0001, START_NAMESPACE = 0x0100, START_ELEMENT = 0x0102,
            END_ELEMENT = 0x0103, CDATA = 0x0104;

    private LittleEndianInputStream in;
    private String[] strings = new String[0];
    private final HashMap<String, String> prefixes = new HashMap<>();
    // xmlns declarations, put on the next element
    private final ArrayList<XmlEvents.Attribute> declarations = new ArrayList<>();

    public Document parse(InputStream stream) throws ParserConfigurationException, IOException {
        DomXmlWriter writer = new DomXmlWriter();
        in = new LittleEndianInputStream(new CountingInputStream(stream));
        // The first int of the file holds two shorts, the chunk type and header size, neither
        // needed here.
        in.readIntLE(); // RES_XML_TYPE and header size
        int fileSize = in.readIntLE();

        writer.startDocument();
        // The loop ends once the byte count reaches the size declared in the file header.
        while (in.getBytesRead() < fileSize) {
            int start = in.getBytesRead();
            int type = in.readShortLE() & 0xFFFF;
            int headerSize = in.readShortLE() & 0xFFFF;
            int size = in.readIntLE();
            if (type == STRING_POOL) {
                readStrings(start, headerSize, size);
            } else if (type >= START_NAMESPACE && type <= CDATA) {
                in.readIntLE(); // line number
                in.readIntLE(); // comment
                readNode(type, writer);
            }
            // Skipping to start + size passes over any chunk bytes not read, so the next chunk
            // always begins at its own offset whatever was consumed.
            in.skipExact(start + size - in.getBytesRead(), true);
        }
        writer.endDocument();
        return writer.getDocument();
    }

    private void readNode(int type, XmlEvents.Handler handler) throws IOException {
        // For namespace chunks these are prefix and uri; for elements, namespace uri and name; for
        // CDATA the first is the text.
        String first = string(in.readIntLE());
        String second = string(in.readIntLE());
        if (type == START_NAMESPACE) {
            prefixes.put(second, first);
            declarations.add(new XmlEvents.Attribute(null, "xmlns:" + first, null, second));
        } else if (type == END_ELEMENT) {
            handler.endElement(first, second, qualify(first, second));
        } else if (type == CDATA) {
            handler.writeCData(first);
        } else if (type == START_ELEMENT) {
            int attrStart = in.readShortLE();
            int attrSize = in.readShortLE();
            int count = in.readShortLE();
            // attrStart counts from the start of the element extension, whose first 14 bytes (ns,
            // name, attrStart, attrSize, count) are read already.
            in.skipExact(attrStart - 14, true); // id, class and style indexes
            // Pending xmlns declarations become the first attributes of this element and are
            // cleared so they appear only once.
            ArrayList<XmlEvents.Attribute> atts = new ArrayList<>(declarations);
            declarations.clear();
            for (int i = 0; i < count; i++) {
                String uri = string(in.readIntLE());
                String name = string(in.readIntLE());
                int raw = in.readIntLE();
                in.readShortLE(); // size
                in.readByte(); // res0
                int dataType = in.readUnsignedByte();
                int data = in.readIntLE();
                // Each attribute read here is 20 bytes; any larger attrSize has its extra bytes
                // skipped.
                in.skipExact(attrSize - 20, true);
                // A raw string index of -1 means a typed value, such as a resource reference or
                // integer, which TypedValue formats from its type and data.
                String value = raw != -1 ? string(raw) : TypedValue.coerceToString(dataType, data);
                atts.add(new XmlEvents.Attribute(uri, name, prefixes.get(uri), value));
            }
            handler.startElement(first, second, qualify(first, second), atts.toArray(new XmlEvents.Attribute[0]));
        }
    }

    private void readStrings(int start, int headerSize, int size) throws IOException {
        int count = in.readIntLE();
        in.readIntLE(); // style count
        // Flag 0x100 in the pool flags marks UTF-8 strings; otherwise they are UTF-16LE.
        boolean utf8 = (in.readIntLE() & 0x100) != 0;
        int dataStart = in.readIntLE();
        in.skipExact(start + headerSize - in.getBytesRead(), true);
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = in.readIntLE();
        }
        in.skipExact(start + dataStart - in.getBytesRead(), true);
        // The rest of the chunk is string data; the offsets index into this array.
        byte[] data = new byte[start + size - in.getBytesRead()];
        in.readFully(data);

        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int p = offsets[i];
            if (utf8) {
                // A UTF-8 entry starts with its length in characters (1 byte, or 2 when the high
                // bit is set), skipped here, then its length in bytes: 05 05 'h' 'e' 'l' 'l' 'o'
                // gives len 5 read from p + 1.
                p += (data[p] & 0x80) != 0 ? 2 : 1; // length in characters
                int len = data[p] & 0xFF;
                // A set high bit means a two-byte length: 0x81 0x2C gives (0x01 << 8) | 0x2C =
                // 300.
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7F) << 8) | (data[++p] & 0xFF);
                }
                strings[i] = new String(data, p + 1, len, StandardCharsets.UTF_8);
            } else {
                // The UTF-16 length counts 16-bit units; with its high bit set it spans two units,
                // the first holding the upper 15 bits, so the text starts two bytes later.
                int len = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7FFF) << 16) | (data[p + 2] & 0xFF) | (data[p + 3] & 0xFF) << 8;
                    p += 2;
                }
                strings[i] = new String(data, p + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
    }

    private String string(int index) {
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    private String qualify(String uri, String name) {
        String prefix = uri == null ? null : prefixes.get(uri);
        return prefix == null ? name : prefix + ":" + name;
    }
}
