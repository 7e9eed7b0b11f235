package com.cyrelix.nea.core.schema;

/**
 * Column type codes of the metadata, 1-based so that {@link #Types}[code-1] gives the database
 * (Oracle) type name used when a column definition is written back as DDL.
 */
public final class SQLTypes {
	/**
	 * Codes must stay contiguous from 1 to 18, because Types is indexed by code - 1. A new code
	 * needs a Types entry at the same position.
	 */
	public static final int TINYINT = 1;
	public static final int SMALLINT = 2;
	public static final int INT = 3;
	public static final int BIGINT = 4;
	public static final int FLOAT = 5;
	public static final int DOUBLE = 6;
	public static final int NUMERIC = 7;
	public static final int DECIMAL = 8;
	/** a date kept as number yyyyMMdd */
	public static final int DATENUMBER = 9;
	public static final int CHAR = 10;
	public static final int LONGVARCHAR = 11;
	public static final int VARCHAR = 12;
	public static final int DATE = 13;
	/** date with time */
	public static final int TIMESTAMP = 14;
	public static final int TIME = 15;
	public static final int CLOB = 16;
	public static final int BLOB = 17;
	public static final int UNKNOWN = 18;

	/**
	 * Database type name of each code, index = code - 1.
	 */
	public static final String[] Types = { "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER",
			"NUMBER", "NUMBER", "CHAR", "LONG", "VARCHAR2", "DATE", "DATE", "DATE", "CLOB", "BLOB", "VARCHAR2" };

	private SQLTypes() {
	}

	/**
	 * Maps a java.sql.Types code (as found in ResultSetMetaData) to a SQLTypes code.
	 */
	public static int convertToSQLType(int javaSqlType) {
		// No java.sql code maps to DATENUMBER. Unlisted codes, such as ARRAY or OTHER, give
		// UNKNOWN.
		switch (javaSqlType) {
		case java.sql.Types.TINYINT:
			return TINYINT;
		case java.sql.Types.SMALLINT:
			return SMALLINT;
		case java.sql.Types.INTEGER:
			return INT;
		case java.sql.Types.BIGINT:
			return BIGINT;
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
			return FLOAT;
		case java.sql.Types.DOUBLE:
			return DOUBLE;
		case java.sql.Types.NUMERIC:
			return NUMERIC;
		case java.sql.Types.DECIMAL:
			return DECIMAL;
		// BIT and BOOLEAN are both kept as CHAR.
		case java.sql.Types.BIT:
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.CHAR:
		case java.sql.Types.NCHAR:
			return CHAR;
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
			return LONGVARCHAR;
		case java.sql.Types.VARCHAR:
		case java.sql.Types.NVARCHAR:
			return VARCHAR;
		case java.sql.Types.DATE:
			return DATE;
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return TIMESTAMP;
		case java.sql.Types.TIME:
		case java.sql.Types.TIME_WITH_TIMEZONE:
			return TIME;
		case java.sql.Types.CLOB:
		case java.sql.Types.NCLOB:
			return CLOB;
		case java.sql.Types.BLOB:
		case java.sql.Types.BINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.LONGVARBINARY:
			return BLOB;
		default:
			return UNKNOWN;
		}
	}

	/**
	 * Length assumed for a column of the given SQLTypes code when nothing else tells it.
	 */
	public static int getDefaultLength(int sqlType) {
		// For integer types this is the digit count of their largest value, e.g. BIGINT gives 19.
		// VARCHAR, UNKNOWN and unlisted codes give 255.
		switch (sqlType) {
		case TINYINT:
			return 3;
		case SMALLINT:
			return 5;
		case INT:
			return 10;
		case BIGINT:
			return 19;
		case FLOAT:
		case DOUBLE:
		case NUMERIC:
		case DECIMAL:
			return 20;
		case DATENUMBER:
			return 8;
		case CHAR:
			return 1;
		case DATE:
		case TIMESTAMP:
		case TIME:
			return 7;
		case LONGVARCHAR:
		case CLOB:
		case BLOB:
			return 65535;
		default:
			return 255;
		}
	}
}
