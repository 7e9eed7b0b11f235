/*
 * Turns Oracle-style column type strings into SQLType values and java.sql.Types codes back into
 * Oracle type names, through one converter held by a lazily created singleton. Callers take the
 * factory with getInstance and the converter with getConverter; the converter keeps no per-call
 * state, only a compiled pattern, so one instance serves every caller.
 */
package com.cyrelix.nea.core.schema;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives the converter between database type strings (Oracle syntax, e.g. "varchar2(50)",
 * "number(10,2)", "date") and {@link SQLType}.
 */
public class TypeConverterFactory {
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static TypeConverterFactory instance = null;

	private final TypeConverter converter = new OracleTypeConverter();

	private TypeConverterFactory() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build a factory and return
	 * different converters.
	 */
	public static synchronized TypeConverterFactory getInstance() {
		if (instance == null)
			instance = new TypeConverterFactory();
		return instance;
	}

	public TypeConverter getConverter() {
		return converter;
	}

	private static class OracleTypeConverter implements TypeConverter {
		/**
		 * Matched against the lower-cased input: group 1 is the type name (letters, digits,
		 * underscores and inner spaces, so "long raw" matches), group 2 an optional length, group
		 * 3 an optional signed scale; a "byte" or "char" length qualifier is accepted and dropped.
		 */
		private static final Pattern TYPE_PATTERN = Pattern
				.compile("^\\s*([a-z_ 0-9]+?)\\s*(?:\\(\\s*(\\d+)\\s*(?:(?:byte|char)\\s*)?(?:,\\s*(-?\\d+)\\s*)?\\))?\\s*$");

		@Override
		public SQLType convert(String sDatabaseType) throws ConvertException {
			if (sDatabaseType == null)
				throw new ConvertException("Empty database type");
			// Lower-casing with Locale.ROOT keeps the match and the case labels below independent
			// of the default locale.
			Matcher m = TYPE_PATTERN.matcher(sDatabaseType.toLowerCase(Locale.ROOT));
			if (!m.matches())
				throw new ConvertException("Unsupported database type: " + sDatabaseType);
			// The lazy name group can keep trailing spaces before the bracket, so trim is needed
			// before the switch.
			String name = m.group(1).trim();
			// A length of -1 marks "not given", so each case can choose its own default; for
			// "number(10,2)" length is 10 and scale 2.
			int length = m.group(2) == null ? -1 : Integer.parseInt(m.group(2));
			int scale = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
			switch (name) {
			case "number":
			case "numeric":
			case "decimal":
				if (length < 0)
					length = SQLTypes.getDefaultLength(SQLTypes.NUMERIC);
				return new SQLType(SQLTypes.NUMERIC, length, scale);
			case "integer":
			case "int":
				return new SQLType(SQLTypes.INT, length < 0 ? SQLTypes.getDefaultLength(SQLTypes.INT) : length, 0);
			case "smallint":
				return new SQLType(SQLTypes.SMALLINT, length < 0 ? SQLTypes.getDefaultLength(SQLTypes.SMALLINT) : length, 0);
			case "float":
			case "binary_float":
				return new SQLType(SQLTypes.FLOAT, length < 0 ? SQLTypes.getDefaultLength(SQLTypes.FLOAT) : length, scale);
			case "double":
			case "binary_double":
				return new SQLType(SQLTypes.DOUBLE, length < 0 ? SQLTypes.getDefaultLength(SQLTypes.DOUBLE) : length, scale);
			case "datenumber":
				// A fixed length of 8 is used, and any given length or scale is ignored.
				return new SQLType(SQLTypes.DATENUMBER, 8, 0);
			case "char":
			case "nchar":
				// A bare "char" becomes length 1, while "varchar2(50 char)" reaches the next case
				// as VARCHAR length 50.
				return new SQLType(SQLTypes.CHAR, length < 0 ? 1 : length, 0);
			case "varchar":
			case "varchar2":
			case "nvarchar2":
				return new SQLType(SQLTypes.VARCHAR, length < 0 ? SQLTypes.getDefaultLength(SQLTypes.VARCHAR) : length, 0);
			case "long":
				return new SQLType(SQLTypes.LONGVARCHAR, SQLTypes.getDefaultLength(SQLTypes.LONGVARCHAR), 0);
			case "date":
				return new SQLType(SQLTypes.DATE, SQLTypes.getDefaultLength(SQLTypes.DATE), 0);
			case "datetime":
			case "timestamp":
				return new SQLType(SQLTypes.TIMESTAMP, SQLTypes.getDefaultLength(SQLTypes.TIMESTAMP), 0);
			case "time":
				return new SQLType(SQLTypes.TIME, SQLTypes.getDefaultLength(SQLTypes.TIME), 0);
			case "clob":
			case "nclob":
				return new SQLType(SQLTypes.CLOB, SQLTypes.getDefaultLength(SQLTypes.CLOB), 0);
			case "blob":
			case "raw":
			case "long raw":
				return new SQLType(SQLTypes.BLOB, SQLTypes.getDefaultLength(SQLTypes.BLOB), 0);
			default:
				throw new ConvertException("Unsupported database type: " + sDatabaseType);
			}
		}

		/**
		 * Database type name for a java.sql.Types code, e.g. VARCHAR gives "VARCHAR2" or
		 * "VARCHAR2(255)" when the length is wanted.
		 */
		@Override
		public String convertJavaType(int sqlType, boolean withLength) {
			// The JDBC code is first mapped onto the SQLTypes constants, and the output is Oracle
			// syntax whatever the input.
			int type = SQLTypes.convertToSQLType(sqlType);
			switch (type) {
			case SQLTypes.TINYINT:
			case SQLTypes.SMALLINT:
			case SQLTypes.INT:
			case SQLTypes.BIGINT:
			case SQLTypes.FLOAT:
			case SQLTypes.DOUBLE:
			case SQLTypes.NUMERIC:
			case SQLTypes.DECIMAL:
				// Every numeric kind becomes NUMBER, and with a length it carries that kind's
				// default length, never a scale.
				return withLength ? "NUMBER(" + SQLTypes.getDefaultLength(type) + ")" : "NUMBER";
			case SQLTypes.DATE:
			case SQLTypes.TIMESTAMP:
			case SQLTypes.TIME:
				// Dates, timestamps and times all map to DATE, with no length even when one is
				// asked for.
				return "DATE";
			case SQLTypes.CLOB:
			case SQLTypes.LONGVARCHAR:
				return "CLOB";
			case SQLTypes.BLOB:
				return "BLOB";
			case SQLTypes.CHAR:
				return withLength ? "CHAR(1)" : "CHAR";
			default:
				// Any type not listed above falls back to VARCHAR2 with the default VARCHAR
				// length.
				return withLength ? "VARCHAR2(" + SQLTypes.getDefaultLength(SQLTypes.VARCHAR) + ")" : "VARCHAR2";
			}
		}
	}
}
