/*
 * Loads SDK configuration properties, from config.properties on the classpath when IcopConfigUtils
 * reports local reading, otherwise from IcopConfigUtils.getFromServer().
 */
package com.galnovex.bpm.utils;

import com.galnovex.construction.icop.config.utils.IcopConfigUtils;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigUtils {
	public static Logger logger = Logger.getLogger(ConfigUtils.class);
	
	public static Properties load() {
		Properties p = new Properties();
		boolean isreadlocalfile = IcopConfigUtils.isReadLocalFile();
		if(isreadlocalfile){
			logger.info("[info]read-sdk-config-file-from-local");
			// If the resource is absent or reading fails, the error is printed and the empty
			// Properties object is returned.
			try (InputStream inputStream = ConfigUtils.class.getClassLoader().getResourceAsStream("config.properties")) {
				p.load(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}else{
			logger.info("[info]read-sdk-config-file-from-server");
			p = IcopConfigUtils.getFromServer();
		}
		return p;
	}

}
