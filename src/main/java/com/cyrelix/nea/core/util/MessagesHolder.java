package com.cyrelix.nea.core.util;

import com.cyrelix.nea.core.struts.MessageResources;
import com.cyrelix.nea.core.struts.MessageResourcesFactory;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Translations of the portal (table AD_TRANS through {@link MessageResources}). Messages carry keys
 * between two "@", such as "@no-permission@", which {@link #translateMessage(String, Locale)}
 * replaces with their text.
 */
public class MessagesHolder {
	private static final Logger logger = LoggerFactory.getLogger(MessagesHolder.class);

	/**
	 * "@key@", the key made of letters, digits, '_', '-' and '.'
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("@([A-Za-z0-9_\\-\\.]+)@");

	private static MessagesHolder instance;

	private final MessageResources resources;

	private MessagesHolder() {
		MessageResourcesFactory factory = new MessageResourcesFactory();
		// find() relies on null for an unknown key, both to try the lower case key and to fall
		// back to the key itself.
		factory.setReturnNull(true);
		resources = factory.createResources("nea");
	}

	public static synchronized MessagesHolder getInstance() {
		if (instance == null) {
			instance = new MessagesHolder();
		}
		return instance;
	}

	public MessageResources getResources() {
		return resources;
	}

	/**
	 * @return the text of key in locale (the current request's locale when null), or key itself when
	 *         it has no text
	 */
	public String getMessage(Locale locale, String key) {
		String msg = find(locale, key);
		return msg == null ? key : msg;
	}

	/**
	 * Replaces every "@key@" in s with the text of key in locale, or with key when it has no text.
	 * Example: "@no-permission@: t1" gives "无权限: t1".
	 */
	public String translateMessage(String s, Locale locale) {
		// Text with no '@' is returned unchanged without running the regex.
		if (s == null || s.indexOf('@') < 0) {
			return s;
		}
		Matcher m = KEY_PATTERN.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			String msg = find(locale, key);
			// quoteReplacement keeps '$' and '\' in a translation literal instead of reading them
			// as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(msg == null ? key : msg));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Text of key in the locale of the current request
	 */
	public static String _x(String key) {
		return getInstance().getMessage(LocaleContextHolder.getLocale(), key);
	}

	private String find(Locale locale, String key) {
		if (key == null) {
			return null;
		}
		if (locale == null) {
			locale = LocaleContextHolder.getLocale();
		}
		String msg = lookup(locale, key);
		if (msg == null) {
			// translations are saved with lower case keys (SetTrans)
			String lower = key.toLowerCase();
			// Example: "@No-Permission@" is looked up as is, then as "no-permission". A key
			// already in lower case is looked up once.
			if (!lower.equals(key)) {
				msg = lookup(locale, lower);
			}
		}
		return msg;
	}

	private String lookup(Locale locale, String key) {
		try {
			return resources.getMessage(locale, key);
		} catch (RuntimeException e) {
			// e.g. the spring messageSource knows no such key either
			logger.debug("No message for {} in {}: {}", key, locale, e.toString());
			return null;
		}
	}
}
