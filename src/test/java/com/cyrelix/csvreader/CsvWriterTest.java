package com.cyrelix.csvreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class CsvWriterTest {

	/**
	 * TimeCapsule's settings: every value in single quotes, a quote inside doubled.
	 */
	@Test
	void forcedSingleQuoteQualifierWrapsEveryValueAndDoublesQuotes() throws IOException {
		StringWriter out = new StringWriter();
		CsvWriter w = new CsvWriter(out, ',');
		w.setEscapeMode(CsvWriter.ESCAPE_MODE_DOUBLED);
		w.setForceQualifier(true);
		w.setTextQualifier('\'');
		w.write("NULL");
		w.write("it's");
		w.endRecord();
		w.write("");
		w.endRecord();
		assertEquals("'NULL','it''s'\n''\n", out.toString());
	}

	@Test
	void valuesAreQualifiedOnlyWhenTheyNeedIt() throws IOException {
		StringWriter out = new StringWriter();
		CsvWriter w = new CsvWriter(out, ',');
		w.write("plain");
		w.write("a,b");
		w.write("say \"hi\"");
		w.write("two\nlines");
		w.write(" pad");
		w.write(null);
		w.endRecord();
		assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\",\" pad\",\n", out.toString());
	}

	@Test
	void backslashModeEscapesQualifierAndBackslash() throws IOException {
		StringWriter out = new StringWriter();
		CsvWriter w = new CsvWriter(out, ';');
		w.setEscapeMode(CsvWriter.ESCAPE_MODE_BACKSLASH);
		w.write("a\"b\\c;");
		w.endRecord();
		assertEquals("\"a\\\"b\\\\c;\"\n", out.toString());
	}

	@Test
	void writingAfterCloseFails() {
		CsvWriter w = new CsvWriter(new StringWriter(), ',');
		w.close();
		assertThrows(IOException.class, () -> w.write("x"));
	}
}
