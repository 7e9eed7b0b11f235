/*
 * Feeds Tools fixed inputs to pin down its edge cases. Spaces around a value are trimmed before
 * parsing, and a fraction is dropped. A number past int range needs getLong, and getBigDecimal
 * either answers null or throws NDSException, depending on its flag.
 */
package com.cyrelix.nea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Tools' conversions: a value that is missing or not of the type gives the caller's default.
 */
class ToolsTest {

	@Test
	void getIntAndLongFallBackToDefaultOnNullOrNonNumber() {
		assertEquals(12, Tools.getInt(" 12 ", -1));
		// BigDecimal 3.9 reads as 3, not 4, so the fraction is cut off rather than rounded.
		assertEquals(3, Tools.getInt(new BigDecimal("3.9"), -1));
		assertEquals(-1, Tools.getInt(null, -1));
		assertEquals(-1, Tools.getInt("12a", -1));
		// 5000000000 is above Integer.MAX_VALUE (2147483647), so only the long reader can return
		// it.
		assertEquals(5000000000L, Tools.getLong("5000000000", 0));
		assertEquals(7L, Tools.getLong("", 7));
	}

	@Test
	void getBooleanReadsFlagWordsAndKeepsDefaultForOthers() {
		assertTrue(Tools.getBoolean("Y", false));
		assertTrue(Tools.getBoolean("yes", false));
		assertFalse(Tools.getBoolean("n", true));
		assertFalse(Tools.getBoolean("0", true));
		assertTrue(Tools.getBoolean("maybe", true));
		assertFalse(Tools.getBoolean(null, false));
	}

	@Test
	void getBigDecimalRequiresAValueOnlyWhenNotNull() throws Exception {
		assertEquals(new BigDecimal("1.50"), Tools.getBigDecimal(" 1.50 ", true));
		assertNull(Tools.getBigDecimal(" ", false));
		assertThrows(NDSException.class, () -> Tools.getBigDecimal("", true));
		// A comma is not taken as a decimal point, so 1,5 throws even with the flag false.
		assertThrows(NDSException.class, () -> Tools.getBigDecimal("1,5", false));
	}
}
