package com.obrovio.utils.serializer;

import android.util.Xml;

import com.obrovio.utils.IOUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * XML property tree.
 * <p>
 * Writing: initData(name) starts the root element; addProperty adds an element at the current
 * level and addAttribute sets an attribute on the last one; initData("") opens a nested block under
 * the last property of the current level (another initData("") under the same property appends to
 * it); endData(false) closes the nested block, endData(true) goes back to the root level. toXML
 * escapes values and attributes; a null value gives an empty element, a null attribute is left out.
 * <p>
 * Reading: fromXML(text) takes a text that is one element holding elements as a document, and
 * getPropertyList gives the children of that root; any other text (several top-level elements, as
 * in a SOAP header, or one element with only text) gives its top-level elements. fromXML(text,
 * false) always gives the top-level elements (a SOAP Body holding a Fault gives the Fault node).
 * Values are unescaped; an element without text has a null value and one without children a null
 * list. Empty or unreadable text gives a null list; nothing is thrown.
 */
public class Serializer {

    public static class SerializedNode {
        public String name;
        public String value;
        public ArrayList<SerializedNode> list;
        public ArrayList<SerializerAttribute> attrs;

        public SerializedNode(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private SerializedNode mRoot;
    private final ArrayDeque<SerializedNode> mLevels = new ArrayDeque<>();
    private ArrayList<SerializedNode> mPropertyList;

    public void initData(String elementName) {
        if (elementName != null && elementName.length() > 0) {
            mRoot = new SerializedNode(elementName, null);
            mLevels.clear();
            mLevels.push(mRoot);
        } else {
            SerializedNode property = lastProperty();
            if (property.list == null)
                property.list = new ArrayList<>();
            mLevels.push(property);
        }
    }

    public void addProperty(String name, String value) {
        SerializedNode level = mLevels.peek();
        if (level.list == null)
            level.list = new ArrayList<>();
        level.list.add(new SerializedNode(name, value));
    }

    public void addAttribute(String key, String value) {
        SerializedNode property = lastProperty();
        if (property.attrs == null)
            property.attrs = new ArrayList<>();
        property.attrs.add(new SerializerAttribute(key, value));
    }

    public void endData(boolean isRoot) {
        if (isRoot) {
            mLevels.clear();
            mLevels.push(mRoot);
        } else if (mLevels.size() > 1) {
            mLevels.pop();
        }
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder();
        if (mRoot != null)
            write(mRoot, xml);
        return xml.toString();
    }

    public void fromXML(InputStream stream) {
        try {
            fromXML(IOUtil.streamToString(stream));
        } catch (IOException e) {
            mPropertyList = null;
        }
    }

    public void fromXML(String xml) {
        fromXML(xml, true);
    }

    public void fromXML(String xml, boolean isRoot) {
        mPropertyList = null;
        if (xml == null)
            return;

        // The text is read inside a wrapper element, so that a fragment of sibling elements parses
        // too; an XML declaration can only stand at the very start, so it is dropped first.
        String text = xml.trim();
        if (text.startsWith("<?xml")) {
            int end = text.indexOf("?>");
            text = end < 0 ? "" : text.substring(end + 2);
        }

        SerializedNode wrapper = new SerializedNode(null, null);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader("<serializer>" + text + "</serializer>"));
            parser.nextTag();

            ArrayDeque<SerializedNode> open = new ArrayDeque<>();
            open.push(wrapper);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT && !open.isEmpty()) {
                if (event == XmlPullParser.START_TAG) {
                    SerializedNode node = new SerializedNode(parser.getName(), null);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (node.attrs == null)
                            node.attrs = new ArrayList<>();
                        node.attrs.add(new SerializerAttribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
                    }
                    SerializedNode parent = open.peek();
                    if (parent.list == null)
                        parent.list = new ArrayList<>();
                    parent.list.add(node);
                    open.push(node);
                } else if (event == XmlPullParser.TEXT) {
                    SerializedNode node = open.peek();
                    node.value = node.value == null ? parser.getText() : node.value + parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    SerializedNode node = open.pop();
                    // The text of an element holding elements is only the layout between them.
                    if (node.list != null)
                        node.value = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return;
        }

        ArrayList<SerializedNode> top = wrapper.list;
        if (isRoot && top != null && top.size() == 1 && top.get(0).list != null)
            mPropertyList = top.get(0).list;
        else
            mPropertyList = top;
    }

    public ArrayList<SerializedNode> getPropertyList() {
        return mPropertyList;
    }

    private SerializedNode lastProperty() {
        ArrayList<SerializedNode> properties = mLevels.peek().list;
        return properties.get(properties.size() - 1);
    }

    private static void write(SerializedNode node, StringBuilder xml) {
        xml.append('<').append(node.name);
        if (node.attrs != null) {
            for (SerializerAttribute attribute : node.attrs) {
                if (attribute.getValue() != null)
                    xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
            }
        }
        if (node.value == null && (node.list == null || node.list.isEmpty())) {
            xml.append("/>");
            return;
        }
        xml.append('>');
        if (node.value != null)
            xml.append(escape(node.value));
        if (node.list != null) {
            for (SerializedNode child : node.list)
                write(child, xml);
        }
        xml.append("</").append(node.name).append('>');
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
