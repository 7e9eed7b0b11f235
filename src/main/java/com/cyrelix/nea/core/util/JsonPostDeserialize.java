package com.cyrelix.nea.core.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method that {@link JsonUtil} calls on an object once it has been read from
 * JSON, to complete its fields.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonPostDeserialize {
	/**
	 * Call the method even when it is not public
	 */
	boolean forceAccess() default false;
}
