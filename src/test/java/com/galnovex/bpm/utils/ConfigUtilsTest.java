/*
 * Checks where ConfigUtils.load reads its properties: from the classpath config.properties when no
 * icop.config.server property is set, and from the config centre at that URL when one is.
 */
package com.galnovex.bpm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.ServicesStandIn;

class ConfigUtilsTest {

	@Test
	void loadsTheLocalFileWhenNoConfigCentreIsNamed() throws Exception {
		Properties file = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
			file.load(in);
		}

		Properties loaded = ConfigUtils.load();

		// The loaded set must equal the file exactly, so any key from another source would fail
		// this.
		assertEquals(file, loaded);
		assertEquals("yes", loaded.getProperty("shortMessage"));
	}

	@Test
	void loadsFromTheConfigCentreWhenOneIsNamed() {
		ServicesStandIn.start();
		System.setProperty("icop.config.server", ServicesStandIn.stateServiceUrl().replace(ServicesStandIn.STATE_PATH, ServicesStandIn.CONFIG_PATH));
		try {
			Properties loaded = ConfigUtils.load();

			assertEquals("centre", loaded.getProperty("configSource"));
			assertEquals("http://localhost:18089", loaded.getProperty("serverUrl"));
		} finally {
			// Clearing the property in finally sends later loads in the same JVM back to the local
			// file.
			System.clearProperty("icop.config.server");
		}
	}
}
