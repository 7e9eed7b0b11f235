package com.cyrelix.csvreader;

import java.io.IOException;
import java.io.Writer;
import lombok.AccessLevel;
import lombok.Setter;

/**
 * Writes delimited text (CSV) records.
 * Values are written with {@link #write(String)}, a record is ended with {@link #endRecord()}.
 * A value is put between text qualifiers when forced, or when it holds the qualifier, the
 * delimiter, a line break or leading/trailing white space. Inside qualifiers the qualifier is
 * doubled ({@link #ESCAPE_MODE_DOUBLED}) or preceded by a backslash ({@link #ESCAPE_MODE_BACKSLASH}).
 */
@Setter
public class CsvWriter {

	public static final int ESCAPE_MODE_DOUBLED = 1;
	public static final int ESCAPE_MODE_BACKSLASH = 2;

	private final Writer out;
	private final char delimiter;
	private char textQualifier = '"';
	private boolean forceQualifier = false;
	private int escapeMode = ESCAPE_MODE_DOUBLED;
	@Setter(AccessLevel.NONE)
	private boolean firstColumn = true;
	@Setter(AccessLevel.NONE)
	private boolean closed = false;

	public CsvWriter(Writer out, char delimiter) {
		this.out = out;
		this.delimiter = delimiter;
	}

	/**
	 * Writes one value of the current record; null is written as an empty value.
	 */
	public void write(String content) throws IOException {
		checkClosed();
		String s = content == null ? "" : content;
		if (!firstColumn) {
			out.write(delimiter);
		}
		boolean qualify = forceQualifier
				|| s.indexOf(textQualifier) >= 0
				|| s.indexOf(delimiter) >= 0
				|| s.indexOf('\n') >= 0
				|| s.indexOf('\r') >= 0
				|| (s.length() > 0 && (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1))));
		if (qualify) {
			out.write(textQualifier);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == textQualifier) {
					out.write(escapeMode == ESCAPE_MODE_BACKSLASH ? '\\' : textQualifier);
				} else if (c == '\\' && escapeMode == ESCAPE_MODE_BACKSLASH) {
					out.write('\\');
				}
				out.write(c);
			}
			out.write(textQualifier);
		} else {
			out.write(s);
		}
		firstColumn = false;
	}

	/**
	 * Ends the current record with a line break.
	 */
	public void endRecord() throws IOException {
		checkClosed();
		out.write('\n');
		firstColumn = true;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() {
		if (!closed) {
			closed = true;
			try {
				out.close();
			} catch (IOException e) {
				// nothing left to do with a writer that fails to close
			}
		}
	}

	private void checkClosed() throws IOException {
		if (closed) {
			throw new IOException("This instance already closed");
		}
	}
}
