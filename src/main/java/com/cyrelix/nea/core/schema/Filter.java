package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryException;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import lombok.Setter;

/**
 * A saved filter: a description and an {@link Expression} in its XML form. {@link #toXML()} gives
 * <code>&lt;filter&gt;&lt;desc&gt;..&lt;/desc&gt;&lt;expr&gt;..&lt;/expr&gt;&lt;/filter&gt;</code>,
 * which {@link #parse(String)} reads back; parse also takes a bare expression XML.
 */
@Setter
public class Filter implements Serializable {
	private static final long serialVersionUID = -3760217458325791853L;

	private String description;
	/** the XML form of an Expression (Expression.toString()) */
	private String expression;

	public Filter() {
	}

	/**
	 * @param xml filter XML or expression XML; an empty text gives an empty filter
	 * @throws QueryException when the text is not a valid filter
	 */
	public static Filter parse(String xml) {
		Filter filter = new Filter();
		if (xml == null || xml.trim().isEmpty())
			return filter;
		String text = xml.trim();
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes the parse fail, so the text cannot declare or pull in entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			// Every parse failure, including a rejected DOCTYPE, is reported as QueryException
			// with the raw text.
			throw new QueryException("Invalid filter:" + xml, e);
		}
		if ("expr".equalsIgnoreCase(root.getNodeName())) {
			// With an expr root, the whole trimmed text is the expression.
			filter.expression = text;
		} else if ("filter".equalsIgnoreCase(root.getNodeName())) {
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				// If several desc elements are present, the last one wins.
				if (n instanceof Element && "desc".equalsIgnoreCase(n.getNodeName()))
					filter.description = n.getTextContent();
			}
			// The expression is cut from the raw text, from the first "<expr" to the last
			// "</expr>", so it stays exactly as written. Without both, expression stays null.
			int start = text.indexOf("<expr");
			int end = text.lastIndexOf("</expr>");
			if (start >= 0 && end > start)
				filter.expression = text.substring(start, end + "</expr>".length());
		} else {
			throw new QueryException("Invalid filter:" + xml);
		}
		// fails here on a malformed expression
		filter.getExprObject();
		return filter;
	}

	public Expression getExprObject() {
		return Expression.parse(expression);
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<filter>");
		// Only the description is escaped; the expression is appended as is, because it is already
		// XML.
		if (description != null)
			sb.append("<desc>").append(description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</desc>");
		if (expression != null)
			sb.append(expression);
		return sb.append("</filter>").toString();
	}
}
