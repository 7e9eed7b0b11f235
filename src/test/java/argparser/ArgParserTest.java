/*
 * Tests ArgParser's option specs as the tests write them: aliases split by commas, a conversion
 * (%s, %d, %v), an optional set of allowed values in braces, and a description after '#'. Matched
 * options fill their holders, and the other arguments come back in their input order.
 */
package argparser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * ArgParser as the web shell commands (I18n, ModifyObject, UCenterShell ...) use it.
 */
class ArgParserTest {

	@Test
	void optionsFillTheirHoldersAndOtherArgumentsAreReturnedInOrder() {
		StringHolder table = new StringHolder();
		BooleanHolder fuzzy = new BooleanHolder();
		IntHolder top = new IntHolder();
		ArgParser parser = new ArgParser("");
		parser.addOption("-t,-table %s #table name", table);
		parser.addOption("-z %v #fuzzy", fuzzy);
		parser.addOption("-n %d #top", top);
		// splitting "id=1  -table users" on single spaces gives an empty argument
		String[] rest = parser.matchAllArgs(new String[] { "id=1", "", "-table", "users", "-z", "-n", "20", "name=a" }, 0, 0);
		assertEquals("users", table.value);
		assertTrue(fuzzy.value);
		assertEquals(20, top.value);
		// The empty argument is dropped, "-z" takes no value and "-n" takes "20". That leaves only
		// id=1 and name=a, in input order.
		assertArrayEquals(new String[] { "id=1", "name=a" }, rest);
	}

	@Test
	void noUnmatchedArgumentGivesNull() {
		StringHolder user = new StringHolder();
		ArgParser parser = new ArgParser("");
		parser.addOption("-user %s #user", user);
		// Starting at index 1 leaves "skip" unscanned, so every scanned argument belongs to an
		// option and the result is null rather than an empty array.
		assertNull(parser.matchAllArgs(new String[] { "skip", "-user", "root" }, 1, 0));
		assertEquals("root", user.value);
	}

	@Test
	void aValueOutsideTheRangeEndsTheMatching() {
		StringHolder imp = new StringHolder();
		StringHolder mod = new StringHolder();
		ArgParser parser = new ArgParser("");
		parser.addOption("-imp %s {fr,bk} #imp fr|bk", imp);
		parser.addOption("-n %s #module", mod);
		// "xx" is not in {fr,bk}, so matching stops there: neither -imp nor the later -n fills its
		// holder.
		parser.matchAllArgs(new String[] { "-imp", "xx", "-n", "core" }, 0, 0);
		assertNull(imp.value);
		assertNull(mod.value);
		parser.matchAllArgs(new String[] { "-imp", "bk", "-n", "core" }, 0, 0);
		assertEquals("bk", imp.value);
		assertEquals("core", mod.value);
	}

	@Test
	void aHolderThatDoesNotFitTheConversionIsRejected() {
		ArgParser parser = new ArgParser("");
		assertThrows(IllegalArgumentException.class, () -> parser.addOption("-m %v #merge", new StringHolder()));
		// %v wants a BooleanHolder, and a spec with no conversion also rejects a StringHolder.
		assertThrows(IllegalArgumentException.class, () -> parser.addOption("-c #no conversion", new StringHolder()));
	}
}
