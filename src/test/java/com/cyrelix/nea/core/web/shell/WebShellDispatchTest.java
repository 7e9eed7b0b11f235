package com.cyrelix.nea.core.web.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules of WebShell's dispatch: alias lookup, the fall back to list, the blacklist and the admin commands.
 */
class WebShellDispatchTest extends ShellTestSupport {

	@Test
	void everyAliasFindsTheSameCommand() throws Exception {
		// Aliases match without regard to case: "MO" finds the same command as "mo".
		for (String alias : new String[] { "open", "show", "modify", "update", "mo", "MO" }) {
			assertEquals("pc.fk(1,893)", shell(rootToken, alias + " -t users 893").getString("script"), alias);
		}
		assertEquals(shell(rootToken, "list users").getString("script"), shell(rootToken, "ls users").getString("script"));
	}

	@Test
	void unknownCommandFallsBackToListWithTheWholeLine() throws Exception {
		// "users" is no alias: list gets the whole line, the table name
		assertEquals("pc.navigate('1')", shell(rootToken, "users").getString("script"));
		// An unknown first word also goes to list with the whole line, which then fails on the
		// table name; the help starting "list|ls" shows list answered.
		JSONObject ret = shell(rootToken, "shellsync_nocmd users");
		assertEquals(-1, ret.getInt("code"));
		assertEquals("cmd-argument-error: Table not found", message(ret));
		assertTrue(ret.getString("help").startsWith("list|ls"));
	}

	@Test
	void blacklistedCommandIsRefused() throws Exception {
		// The blacklist matches without case and after trimming around the comma: "TAIL" blocks
		// tail. The refusal comes with code 0, not -1.
		shell(rootToken, "param -c set portal.webshell.blacklist=Sql, TAIL");
		try {
			JSONObject ret = shell(rootToken, "tail 5");
			assertEquals(0, ret.getInt("code"));
			assertEquals("cmd tail is in blacklist, permission denied.", message(ret));
		} finally {
			// Removed in finally so a failed assertion cannot leave tail blocked; the check after
			// it shows the removal lifts the block.
			shell(rootToken, "param -c rm portal.webshell.blacklist");
		}
		assertTrue(message(shell(rootToken, "tail 1")).startsWith("<pre>"));
	}

	@Test
	void adminCommandIsRefusedForANormalUser() throws Exception {
		for (String cmdline : new String[] { "tail 5", "desc users", "uc list", "param -c get portal.*", "i18n -reload" }) {
			JSONObject ret = shell(userToken, cmdline);
			assertEquals(-1, ret.getInt("code"), cmdline);
			assertEquals("no-permission", message(ret), cmdline);
		}
		// log is no admin command: a normal user gets as far as its passcode check
		assertTrue(message(shell(userToken, "log")).contains("请输入授权码"));
	}
}
