package com.cyrelix.nea.core.struts;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Messages looked up by locale and key. Subclasses say where the messages come from.
 */
public abstract class MessageResources implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Configuration the resources were created with
	 */
	protected String config;

	/**
	 * Factory that created these resources
	 */
	protected transient MessageResourcesFactory factory;

	/**
	 * Whether an unknown key gives null (true) or "???key???" (false)
	 */
	protected boolean returnNull;

	public MessageResources(MessageResourcesFactory factory, String config) {
		// By default an unknown key gives "???key???", not null.
		this(factory, config, false);
	}

	public MessageResources(MessageResourcesFactory factory, String config, boolean returnNull) {
		this.factory = factory;
		this.config = config;
		this.returnNull = returnNull;
	}

	/**
	 * @return the message of key in locale, or null / "???key???" (see returnNull) when there is none
	 */
	public abstract String getMessage(Locale locale, String key);

	/**
	 * The message of key with {0}, {1}, ... replaced by args (java.text.MessageFormat; a single quote
	 * in the message is kept as is).
	 */
	public String getMessage(Locale locale, String key, Object[] args) {
		String format = getMessage(locale, key);
		// A null from getMessage is passed on, which happens when returnNull is set and the key is
		// unknown.
		if (format == null) {
			return null;
		}
		// Without args the message is returned unformatted: "{0}" stays and quotes stay single.
		if (args == null || args.length == 0) {
			return format;
		}
		// Quotes are doubled so that "can't {0}" keeps its apostrophe. A quote therefore cannot
		// escape a "{0}". A null locale uses the JVM default.
		MessageFormat mf = new MessageFormat(format.replace("'", "''"), locale == null ? Locale.getDefault() : locale);
		return mf.format(args);
	}

	/**
	 * @return "localeKey.key", the locale part being "" for a null locale
	 */
	protected String messageKey(Locale locale, String key) {
		// Locale.CHINA and "title" give "zh_CN.title". A null locale gives ".title".
		return (locale == null ? "" : locale.toString()) + "." + key;
	}
}
