package com.cyrelix.nea.core.security;

import com.cyrelix.config.Constant;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.Tools;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A row of table USERS, as loaded by SecurityUtils.getUser
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(User.class);

	/**
	 * id of the guest user, the user of a session without a valid token
	 */
	public static final int GUEST_ID = 1;
	public static final String GUEST_NAME = "guest";
	public static final String ROOT_NAME = "root";

	/**
	 * The id is null until the user is loaded or set.
	 */
	private Integer id;
	private String name;
	/** users.truename */
	private String description;
	private String email;
	private String language;
	private boolean admin;
	private boolean active = true;
	private int clientId;
	private int orgId;
	/** users.sgrade, columns with a higher grade are hidden from this user */
	private int securityGrade;
	/**
	 * pwdRand has no accessors and is not serialized. It is only read through getPwdRand.
	 */
	@Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
	private transient String pwdRand;

	public User() {
	}

	/**
	 * @return locale of users.language, zh_CN when not set
	 */
	public Locale getLocale() {
		Locale locale = Tools.getLocale(language);
		return locale == null ? Tools.getLocale(Constant.ZH_CN) : locale;
	}

	public boolean isGuest() {
		// The guest is matched by id 1 or by name "guest". A null id matches by name only.
		return (id != null && id.intValue() == GUEST_ID) || GUEST_NAME.equals(name);
	}

	/**
	 * root is always an administrator
	 */
	public boolean isAdmin() {
		// The user named root is an administrator whatever the stored flag says.
		return admin || ROOT_NAME.equals(name);
	}

	/**
	 * @param reload read users.pwdrand from the database again
	 * @return the random string the password hash is salted with, "" when none
	 */
	public String getPwdRand(boolean reload) {
		// The value is read once and cached. After a failed read the old value stays, or "" when
		// there was none, so "" may also mean the read failed.
		if (reload || pwdRand == null) {
			try {
				String s = QueryEngine.getInstance().doQueryString("select pwdrand from users where id=?", new Object[] { id });
				pwdRand = (s == null ? "" : s);
			} catch (Exception e) {
				logger.error("Fail to read pwdrand of user id=" + id, e);
				if (pwdRand == null) {
					pwdRand = "";
				}
			}
		}
		return pwdRand;
	}

	@Override
	public String toString() {
		return "User{id=" + id + ", name=" + name + "}";
	}
}
