/*
 * Serializes one format's image metadata tree into XML text by walking its DOM nodes recursively.
 * getMetadata gets the tree named by formatName from the IIOMetadata. appendNode then writes each
 * node's name and escaped attributes, followed by its children in order. Only node names and
 * attributes are written, not a node's own value.
 */
package com.cyrelix.ops.model.image;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the metadata tree of one format of an image as XML text, e.g. the javax_imageio_1.0 tree
 * with its Dimension/ImageOrientation node.
 */
public class IIOMetadataDumper {

    private final IIOMetadata metadata;

    private final String formatName;

    public IIOMetadataDumper(IIOMetadata metadata, String formatName) {
        this.metadata = metadata;
        this.formatName = formatName;
    }

    /**
     * @return the tree of the format as an XML document text
     */
    public String getMetadata() {
        StringBuilder sb = new StringBuilder();
        appendNode(sb, metadata.getAsTree(formatName));
        return sb.toString();
    }

    private void appendNode(StringBuilder sb, Node node) {
        sb.append('<').append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                sb.append(' ').append(attr.getNodeName()).append("=\"");
                appendEscaped(sb, attr.getNodeValue());
                sb.append('"');
            }
        }
        Node child = node.getFirstChild();
        // A node with no children is written as a self-closing tag, so a leaf with one attribute
        // becomes <X a="1"/> and needs no closing tag.
        if (child == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (; child != null; child = child.getNextSibling()) {
            appendNode(sb, child);
        }
        sb.append("</").append(node.getNodeName()).append('>');
    }

    private void appendEscaped(StringBuilder sb, String value) {
        if (value == null) {
            // A null attribute value leaves an empty quoted value, written as name="".
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Line breaks and tabs become character references because an XML parser turns raw
                // ones inside an attribute value into spaces.
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default:
                    // characters XML 1.0 does not allow are left out
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
                        sb.append(c);
                    }
            }
        }
    }
}
