package com.cyrelix.nea.core.web.shell;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a web shell command of this package. {@link WebShellUtils} finds the command by one of its
 * aliases; {@link AbstractShellCmd} refuses an admin command to users who are not administrators.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Shell {
	/**
	 * Names of the command, comma separated, e.g. "list,ls"
	 */
	String alias();

	/**
	 * Whether only administrators may run the command
	 */
	boolean admin() default false;

	/**
	 * Help text (Chinese)
	 */
	String help() default "";

	/**
	 * Help text in English; the Chinese one is used when empty
	 */
	String helpEN() default "";
}
