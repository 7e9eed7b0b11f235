/*
 * Checks how Configurations saves and reads properties. One test saves a file in a JUnit temporary
 * directory and reads it back, including non-ASCII text and a value that contains " = ", then
 * changes a value and saves again. The other extracts the names under a prefix into a child
 * Configurations. Each test builds its own Properties, so the tests share no state.
 */
package com.cyrelix.nea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configurations as Resources uses it for nea.properties: saved, read back and changed.
 */
class ConfigurationsTest {

	@TempDir
	Path dir;

	@Test
	void saveAndLoadKeepValuesInUtf8() throws Exception {
		Properties props = new Properties();
		props.setProperty("server.id", "s-1");
		// Non-ASCII text with an embedded " = " checks that save encodes the value so it reads
		// back unchanged.
		props.setProperty("portal.title", "门户 = 测试");
		File file = dir.resolve("nea.properties").toFile();
		new Configurations(props).save(file.getAbsolutePath());

		Configurations read = new Configurations(new FileInputStream(file));
		assertEquals("s-1", read.getProperty("server.id"));
		assertEquals("门户 = 测试", read.getProperty("portal.title"));
		// set changes the value in memory. Only the save after it writes the value to the file,
		// which is then read with a fresh stream.
		read.set("server.id", "s-2");
		read.save(file.getAbsolutePath());
		assertEquals("s-2", new Configurations(Files.newInputStream(file.toPath())).getProperty("server.id"));
	}

	@Test
	void getConfigurationsKeepsThePrefixedNamesWithoutThePrefix() {
		Properties props = new Properties();
		props.setProperty("schema.modify", "false");
		// schemax.other starts with the same letters but not with "schema.", so it is left out and
		// only modify remains.
		props.setProperty("schemax.other", "1");
		props.setProperty("web.root", "/");
		Configurations schema = new Configurations(props).getConfigurations("schema");
		assertEquals("false", schema.getProperty("modify"));
		assertEquals(1, schema.getProperties().size());
		assertNull(schema.getProperty("web.root"));
		// get with a default returns that default for a missing name.
		assertEquals("dflt", schema.get("absent", "dflt"));
	}
}
