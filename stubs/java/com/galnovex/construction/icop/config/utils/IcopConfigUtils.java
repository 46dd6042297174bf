package com.galnovex.construction.icop.config.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the config-centre client: settings come from the local config.properties unless
 * the system property "icop.config.server" names the address of a config centre, whose answer is
 * read as a properties text.
 */
public class IcopConfigUtils {

	public static final String SERVER_PROPERTY = "icop.config.server";

	public static boolean isReadLocalFile() {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null || server.trim().isEmpty();
	}

	public static Properties getFromServer() {
		Properties properties = new Properties();
		try (InputStream in = new URL(System.getProperty(SERVER_PROPERTY)).openStream()) {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("config centre unreachable: " + System.getProperty(SERVER_PROPERTY), e);
		}
		return properties;
	}
}
