/*
 * Keeps the Spring Environment in a static field so static helpers such as DorisUtil and SendUtil
 * can read properties. getString returns null for an unknown key and throws if called before the
 * injection.
 */
package com.hxcore.config;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 系统配置，读取Spring Environment
 */
@Component
public class SystemConfig implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	public static String getString(String key) {
		return environment.getProperty(key);
	}
}
