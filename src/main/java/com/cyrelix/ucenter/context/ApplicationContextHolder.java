package com.cyrelix.ucenter.context;

import com.cyrelix.config.ResourcesConstant;

/**
 * Beans of the Spring context for code that is not a bean itself
 */
public class ApplicationContextHolder {

	private ApplicationContextHolder() {
	}

	public static <T> T getBean(Class<T> clazz) {
		// Throws NullPointerException until ResourcesConstant.applicationContext is set.
		return ResourcesConstant.applicationContext.getBean(clazz);
	}
}
