package com.galnovex.bpm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigUtilsTest {

	@Test
	void loadsTheLocalFileWhenNoConfigCentreIsNamed() throws Exception {
		Properties file = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
			file.load(in);
		}

		Properties loaded = ConfigUtils.load();

		assertEquals(file, loaded);
		assertEquals("yes", loaded.getProperty("shortMessage"));
	}
}
