/*
 * Contract for looking up string properties by key, optionally falling back to a caller-supplied
 * default.
 */
package com.cyrelix.ucenter.service;

@Deprecated
public interface AdParamService {

	String getProperty(String key, String defaultVal);

	String getProperty(String key);
}
