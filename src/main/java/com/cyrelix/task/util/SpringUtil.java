package com.cyrelix.task.util;

import com.cyrelix.config.Resources;

/**
 * Static access to the Spring beans for code that is not a bean itself.
 */
public class SpringUtil {

    private SpringUtil() {
    }

    /**
     * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException when there is no such bean
     */
    public static <T> T getBean(Class<T> clazz) {
        // While the context is not set, this fails with a clear message instead of failing inside
        // the lookup.
        if (Resources.getApplicationContext() == null) {
            throw new IllegalStateException("Spring application context not ready");
        }
        return Resources.getBean(clazz);
    }
}
