package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnType;

import java.io.Serializable;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import lombok.Setter;

/**
 * A filter for a query: either one condition on a column link, or two expressions joined by an
 * operator ({@link #SQL_AND}, {@link #SQL_OR}, {@link #SQL_AND_NOT}, {@link #SQL_OR_NOT}).
 * <p>
 * A condition is written the way users type it for the column: "=5", "&lt;&gt;abc", "&gt;=10",
 * "10~20" (range, either end may be left out), "in (1,2)", "like 'a%'", "is null", or a bare value
 * meaning "=". Values of string columns are quoted, values of date columns ("yyyy-MM-dd[ HH:mm:ss]"
 * or "yyyyMMdd") are turned into to_date; "?", $VARIABLE$ and sub-queries in parentheses are kept
 * as written. Without a column link the condition is a SQL fragment used as it is.
 * <p>
 * {@link #toString()} gives the XML form that {@link #parse(String)} reads back, e.g.
 * <code>&lt;expr&gt;&lt;clink&gt;USERS.ID&lt;/clink&gt;&lt;condition&gt;=1&lt;/condition&gt;&lt;/expr&gt;</code>.
 */
public class Expression implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static int SQL_AND = 1;
	public final static int SQL_OR = 2;
	public final static int SQL_AND_NOT = 3;
	public final static int SQL_OR_NOT = 4;

	/**
	 * A sign is optional and a decimal needs digits on both sides of the point: "5", "-3.2" and
	 * "+7" match, ".5" and "1e3" do not.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");
	private static final Pattern VARIABLE = Pattern.compile("\\$[\\w.]+\\$");
	/**
	 * A four-digit year with '-' or '/' separators, then optionally one or more blanks and
	 * hours:minutes with optional seconds.
	 */
	private static final Pattern DATE_TIME = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}( +\\d{1,2}:\\d{1,2}(:\\d{1,2})?)?");
	/**
	 * Exactly eight digits, turned into to_date with 'YYYYMMDD'.
	 */
	private static final Pattern DATE_NUMBER = Pattern.compile("\\d{8}");

	// leaf
	private ColumnLink columnLink;
	@Setter
	private String condition;
	// node
	private Expression left;
	private Expression right;
	private int operator;

	@Setter
	private String description;

	public Expression() {
	}

	public Expression(ColumnLink columnLink, String condition) {
		this(columnLink, condition, null);
	}

	public Expression(ColumnLink columnLink, String condition, String description) {
		this.columnLink = columnLink;
		this.condition = condition;
		this.description = description;
	}

	/**
	 * Node constructor. Either side may be null: combine builds a node with no left side to keep a
	 * NOT on an empty expression.
	 */
	private Expression(Expression left, Expression right, int operator) {
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	/**
	 * @param link "TABLE.COLUMN[.COLUMN...]"
	 */
	public void setColumnLink(String link) {
		this.columnLink = new ColumnLink(link);
	}

	private boolean isLeaf() {
		return left == null && right == null;
	}

	/**
	 * True when the expression filters nothing.
	 */
	public boolean isEmpty() {
		if (isLeaf()) {
			return condition == null || condition.trim().length() == 0;
		}
		// A node counts as empty only when both of its sides are missing or empty.
		return (left == null || left.isEmpty()) && (right == null || right.isEmpty());
	}

	/**
	 * A new expression "this operator expr". An empty or null expr gives this; an empty this gives
	 * expr (negated for the NOT operators).
	 */
	public Expression combine(Expression expr, int operator) {
		if (expr == null || expr.isEmpty()) {
			return this;
		}
		if (this.isEmpty()) {
			// The NOT must survive even though this side is empty, so a node with a null left side
			// is built; toSQL writes it as "(NOT ...)".
			if (operator == SQL_AND_NOT || operator == SQL_OR_NOT) {
				return new Expression(null, expr, operator);
			}
			return expr;
		}
		return new Expression(this, expr, operator);
	}

	/**
	 * "and" (or "&amp;"), "or" (or "|"), "and not", "or not", or the number of the operator.
	 * Anything else means AND.
	 */
	public static int parseCombination(String combination) {
		if (combination == null) {
			return SQL_AND;
		}
		// The text is lower-cased and inner runs of blanks are collapsed, so "AND   NOT" matches
		// "and not".
		String c = combination.trim().toLowerCase().replaceAll("\\s+", " ");
		switch (c) {
		case "or":
		case "|":
		case "||":
			return SQL_OR;
		case "and not":
		case "not":
			return SQL_AND_NOT;
		case "or not":
			return SQL_OR_NOT;
		default:
			if (NUMBER.matcher(c).matches()) {
				int v = Integer.parseInt(c);
				// Numbers outside 1..4 fall back to AND, like any unknown word.
				if (v >= SQL_AND && v <= SQL_OR_NOT) {
					return v;
				}
			}
			return SQL_AND;
		}
	}

	/**
	 * One "=value" condition per value of the list (split at commas, semicolons, blanks and line
	 * breaks), joined by OR.
	 */
	public static Expression parseORExpr(ColumnLink columnLink, String valueList) {
		Expression ret = new Expression();
		if (valueList == null) {
			return ret;
		}
		// Runs of separators count as one. A leading separator yields an empty first piece, which
		// is skipped.
		for (String v : valueList.split("[,;\\s]+")) {
			if (v.length() == 0) {
				continue;
			}
			Expression one = new Expression(columnLink, "=" + v);
			// The tree grows to the left: "1,2,3" becomes ((=1 OR =2) OR =3).
			ret = ret.isEmpty() ? one : new Expression(ret, one, SQL_OR);
		}
		return ret;
	}

	/**
	 * SQL for the where clause, with the column links resolved by the request (which adds the
	 * joins they need); null when empty.
	 */
	String toSQL(QueryRequestImpl request) {
		if (isEmpty()) {
			return null;
		}
		if (isLeaf()) {
			if (columnLink == null) {
				// Without a column link the condition is raw SQL, only trimmed and put in
				// parentheses.
				return "(" + condition.trim() + ")";
			}
			return toConditionSQL(request.getColumnSQL(columnLink), columnLink.getLastColumn(), condition);
		}
		String l = left == null ? null : left.toSQL(request);
		String r = right == null ? null : right.toSQL(request);
		// A missing or empty right side leaves the left side alone, so the NOT of an empty right
		// side is dropped. The result is null when both sides are empty.
		if (r == null) {
			return l;
		}
		boolean not = operator == SQL_AND_NOT || operator == SQL_OR_NOT;
		if (not) {
			r = "NOT " + r;
		}
		if (l == null) {
			// With no left side, only the NOT form is wrapped again. A plain leaf already comes
			// back in parentheses.
			return not ? "(" + r + ")" : r;
		}
		// AND_NOT joins like AND and OR_NOT like OR, with "NOT " in front of the right side, e.g.
		// "(A OR NOT B)".
		String op = (operator == SQL_OR || operator == SQL_OR_NOT) ? " OR " : " AND ";
		return "(" + l + op + r + ")";
	}

	private static String toConditionSQL(String col, Column column, String cond) {
		int type = column.getType();
		String c = cond.trim();
		String lower = c.toLowerCase();
		// Keyword conditions follow the column as written. The \b keeps a word such as "inx" from
		// matching "in". The test runs on the lower-case text, but the original case is what gets
		// appended.
		if (lower.matches("^(not\\s+)?(in|like|between|exists)\\b.*") || lower.startsWith("is ")) {
			return "(" + col + " " + c + ")";
		}
		// Two-character operators must come before "=", ">" and "<". Otherwise ">=5" would be read
		// as ">" with the value "=5".
		String[] ops = { "<>", "!=", ">=", "<=", "=", ">", "<" };
		for (String op : ops) {
			if (c.startsWith(op)) {
				String v = c.substring(op.length()).trim();
				if (v.length() == 0 || v.equalsIgnoreCase("null")) {
					// "=" with an empty value or "null" becomes IS NULL, and "<>" or "!=" becomes
					// IS NOT NULL.
					if (op.equals("=")) {
						return "(" + col + " IS NULL)";
					}
					if (op.equals("<>") || op.equals("!=")) {
						return "(" + col + " IS NOT NULL)";
					}
				}
				return "(" + col + " " + op + " " + toValueSQL(v, type) + ")";
			}
		}
		// A range is tried only when no operator prefix matched. "10~" gives ">= 10", "~20" gives
		// "<= 20", and a lone "~" gives null.
		int tilde = c.indexOf('~');
		if (tilde >= 0) {
			String from = c.substring(0, tilde).trim();
			String to = c.substring(tilde + 1).trim();
			StringBuilder sb = new StringBuilder("(");
			if (from.length() > 0) {
				sb.append(col).append(" >= ").append(toValueSQL(from, type));
			}
			if (to.length() > 0) {
				if (from.length() > 0) {
					sb.append(" AND ");
				}
				sb.append(col).append(" <= ").append(toValueSQL(to, type));
			}
			if (sb.length() == 1) {
				return null;
			}
			return sb.append(")").toString();
		}
		// A bare value with '%' on a string column is read as a LIKE pattern. On other column
		// types it stays "=".
		if (type == ColumnType.STRING.getValue() && c.indexOf('%') >= 0) {
			return "(" + col + " LIKE " + toValueSQL(c, type) + ")";
		}
		return "(" + col + " = " + toValueSQL(c, type) + ")";
	}

	private static String toValueSQL(String v, int type) {
		String lower = v.toLowerCase();
		// These values are kept verbatim: "?", a sub-query in parentheses, a "#{" placeholder, and
		// an already quoted literal. The length test stops a lone "'" from passing as quoted.
		if (v.equals("?") || v.startsWith("(") || v.contains("#{") || (v.startsWith("'") && v.endsWith("'") && v.length() > 1)) {
			return v;
		}
		boolean variable = VARIABLE.matcher(v).matches();
		// On numeric and date-number columns, numbers and $VARIABLE$ stay unquoted. Anything else
		// goes through TO_STRING.
		if (type == ColumnType.NUMBER.getValue() || type == ColumnType.DATENUMBER.getValue()) {
			if (variable || NUMBER.matcher(v).matches()) {
				return v;
			}
			return QueryUtils.TO_STRING(v);
		}
		if (type == ColumnType.DATE.getValue()) {
			// Date expressions typed by the user are kept as SQL.
			if (lower.startsWith("sysdate") || lower.startsWith("to_date") || lower.startsWith("trunc(")) {
				return v;
			}
			if (DATE_TIME.matcher(v).matches()) {
				// '/' becomes '-' and blank runs become one blank, because the format strings use
				// '-' and a single blank.
				String d = v.replace('/', '-').replaceAll(" +", " ");
				// The format follows the colons: none gives date only, one gives minutes, two give
				// seconds. For example "... 9:30" uses 'YYYY-MM-DD HH24:MI'.
				String fmt = d.indexOf(':') < 0 ? "YYYY-MM-DD" : (d.split(":").length == 3 ? "YYYY-MM-DD HH24:MI:SS" : "YYYY-MM-DD HH24:MI");
				return "to_date(" + QueryUtils.TO_STRING(d) + ",'" + fmt + "')";
			}
			if (DATE_NUMBER.matcher(v).matches()) {
				return "to_date('" + v + "','YYYYMMDD')";
			}
		}
		// String columns, and date values that match neither date pattern, end here.
		return QueryUtils.TO_STRING(v);
	}

	/**
	 * Reads the XML written by {@link #toString()}; an empty text gives an empty expression.
	 */
	public static Expression parse(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return new Expression();
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE fails to parse and comes out as a QueryException with the
			// text in its message.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			return parse(doc.getDocumentElement());
		} catch (QueryException e) {
			throw e;
		} catch (Exception e) {
			throw new QueryException("Invalid expression:" + xml, e);
		}
	}

	private static Expression parse(Element e) {
		Expression ret;
		Element expr1 = child(e, "expr1");
		Element expr2 = child(e, "expr2");
		if (expr1 != null || expr2 != null) {
			// An expr1 or expr2 element without an inner expr leaves that side null.
			Expression l = expr1 == null || child(expr1, "expr") == null ? null : parse(child(expr1, "expr"));
			Expression r = expr2 == null || child(expr2, "expr") == null ? null : parse(child(expr2, "expr"));
			Element oper = child(e, "oper");
			// A missing oper means AND. The text goes through parseCombination, so both the number
			// toString writes and words such as "or" are read.
			ret = new Expression(l, r, oper == null ? SQL_AND : parseCombination(oper.getTextContent()));
		} else {
			Element clink = child(e, "clink");
			Element cond = child(e, "condition");
			// A blank clink gives a leaf with no column link, so its condition is used as raw SQL.
			ret = new Expression(clink == null || clink.getTextContent().trim().length() == 0 ? null : new ColumnLink(clink.getTextContent().trim()),
					cond == null ? null : cond.getTextContent());
		}
		Element desc = child(e, "desc");
		if (desc != null) {
			ret.description = desc.getTextContent();
		}
		return ret;
	}

	private static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are searched, names are compared ignoring case, and the first
			// match wins.
			if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<expr>");
		if (isLeaf()) {
			if (columnLink != null) {
				sb.append("<clink>").append(escape(columnLink.toString())).append("</clink>");
			}
			if (condition != null) {
				sb.append("<condition>").append(escape(condition)).append("</condition>");
			}
		} else {
			// The operator is written as its number, which parseCombination reads back.
			sb.append("<oper>").append(operator).append("</oper>");
			if (left != null) {
				// Children nest through their own toString, each one wrapped in its own <expr>.
				sb.append("<expr1>").append(left).append("</expr1>");
			}
			if (right != null) {
				sb.append("<expr2>").append(right).append("</expr2>");
			}
		}
		if (description != null) {
			sb.append("<desc>").append(escape(description)).append("</desc>");
		}
		return sb.append("</expr>").toString();
	}

	private static String escape(String s) {
		// '&' is replaced first, so the entities added for '<' and '>' are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
