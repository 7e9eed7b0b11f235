package com.cyrelix.nea.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidatorTest {

	/**
	 * The text "null" counts as no value: ReportUtils defaults the IBI report command to "null", and
	 * GetIBIReport forwards the request only when the command is set.
	 */
	@Test
	void isNullTakesBlankAndTheTextNullAsNoValue() {
		assertTrue(Validator.isNull(null));
		assertTrue(Validator.isNull(" \t"));
		assertTrue(Validator.isNull("NULL"));
		assertTrue(Validator.isNull(" null "));
		assertFalse(Validator.isNull(" a "));
		// Only the whole trimmed text counts: "nullable" is a value.
		assertFalse(Validator.isNull("nullable"));
	}

	@Test
	void isNumberAcceptsDigitsOnly() {
		assertTrue(Validator.isNumber("0123"));
		// A sign or a decimal point is refused, and so is the empty string.
		assertFalse(Validator.isNumber("-1"));
		assertFalse(Validator.isNumber("1.5"));
		assertFalse(Validator.isNumber(""));
	}
}
