package com.cyrelix.nea.core.sqlbuilder;

import java.io.Serializable;
import lombok.Getter;

/**
 * One parameter of a SQL template, written as
 * <code>#{name,type=int,multiple=true,mandatory=true,desc=...,refColumn=TABLE.COLUMN,value=...}</code>.
 * Only the name is required; every attribute is optional.
 */
@Getter
public class ParameterMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	private String description;
	private String refColumn;
	private boolean multiple;
	private boolean mandatory;
	/** The default value written in the template, used when the context holds none. */
	private String value;
	private String type;

	ParameterMapping(String property) {
		this.property = property;
	}

	/**
	 * Parses the text between "#{" and "}". Attribute names are case-insensitive.
	 */
	static ParameterMapping parse(String content) {
		// Commas split the attributes. The loop below joins back the pieces that belong to one
		// value.
		String[] parts = content.split(",");
		ParameterMapping pm = new ParameterMapping(parts[0].trim());
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			// A piece without '=' is added to the preceding attribute. "desc=a,b,type=int" gives
			// desc "a,b" and type "int".
			while (part.indexOf('=') >= 0 && i + 1 < parts.length && parts[i + 1].indexOf('=') < 0) {
				part += "," + parts[++i];
			}
			int eq = part.indexOf('=');
			// A piece without '=' before any attribute is ignored: in "ids,multiple", "multiple"
			// sets nothing.
			if (eq < 0) {
				continue;
			}
			String key = part.substring(0, eq).trim().toLowerCase();
			String val = part.substring(eq + 1).trim();
			switch (key) {
			case "type":
			case "javatype":
			case "jdbctype":
				// The type is lower-cased so that the case labels in BoundSql.convert match.
				pm.type = val.toLowerCase();
				break;
			case "multiple":
				pm.multiple = isTrue(val);
				break;
			case "mandatory":
			case "required":
				pm.mandatory = isTrue(val);
				break;
			case "desc":
			case "description":
				pm.description = val;
				break;
			case "refcolumn":
				pm.refColumn = val;
				break;
			case "value":
			case "default":
				pm.value = val;
				break;
			// Unknown attributes are ignored silently.
			default:
				break;
			}
		}
		return pm;
	}

	private static boolean isTrue(String v) {
		// "true" and "y" in any case, and "1", count as true. Anything else is false.
		return "true".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v) || "1".equals(v);
	}

	@Override
	public String toString() {
		return "#{" + property + "}";
	}
}
