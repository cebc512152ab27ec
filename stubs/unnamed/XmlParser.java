// A small stand-in for the XML-to-object reply parser, written for this project.
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class XmlParser {

    // Parses xml into a tree; the returned node holds the document's root element as its child.
    public static Node toJson(String xml) throws ParseException {
        Node document = new Node("");
        List<Node> open = new ArrayList<>();
        open.add(document);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                Node current = open.get(open.size() - 1);
                if (event == XmlPullParser.START_TAG) {
                    if (current == document && !document.children.isEmpty()) {
                        throw new ParseException("Not well-formed XML: more than one root element");
                    }
                    Node node = new Node(parser.getName());
                    current.children.add(node);
                    open.add(node);
                } else if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                } else if (event == XmlPullParser.TEXT) {
                    current.text.append(parser.getText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new ParseException("Not well-formed XML: " + e.getMessage());
        }
        if (document.children.isEmpty() || open.size() > 1) {
            throw new ParseException("Not well-formed XML: no root element or an unclosed element");
        }
        return document;
    }

    public static class Node {
        private final String name;
        private final List<Node> children = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        private Node(String name) {
            this.name = name;
        }

        // The first child element with this (local) name.
        public Node getObject(String name) throws ParseException {
            for (Node child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            throw new ParseException("No element <" + name + "> in <" + this.name + ">");
        }

        // For "content", the element's own text, trimmed.
        public String getString(String key) throws ParseException {
            if (!key.equals("content") || text.length() == 0) {
                throw new ParseException("No " + key + " in <" + name + ">");
            }
            return text.toString().trim();
        }
    }
}
