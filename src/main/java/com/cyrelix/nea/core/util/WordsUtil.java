package com.cyrelix.nea.core.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Words too common to be used alone as a password.
 */
public class WordsUtil {

	/**
	 * All entries are lower case, because lookups lower-case the word first.
	 */
	private static final Set<String> WORDS = new HashSet<>(Arrays.asList("password", "passwd", "admin",
			"administrator", "root", "user", "guest", "test", "login", "welcome", "hello", "qwerty", "letmein",
			"secret", "master", "monkey", "dragon", "iloveyou", "sunshine", "princess", "football", "baseball",
			"superman", "shadow", "trustno1", "abc", "system", "manager", "changeme", "default"));

	/**
	 * @return true when word, in any case, is one of the dictionary words
	 */
	public static boolean isDictionaryWord(String word) {
		// Only the whole word counts, so "admin123" is not a dictionary word. Null gives false.
		return word != null && WORDS.contains(word.toLowerCase());
	}
}
