/*
 * Resolves named parameters from the AdParam table through the mapper and keeps each resolved
 * value in a process-wide map, so later calls for a known key skip the database. Of the two
 * overloads, the one-argument form delegates with a null default.
 */
package com.cyrelix.ucenter.service.impl;

import com.cyrelix.ucenter.mapper.AdParamMapper;
import com.cyrelix.ucenter.model.AdParam;
import com.cyrelix.ucenter.service.AdParamService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Deprecated
@Service
public class AdParamServiceImpl implements AdParamService {
	/**
	 * Static and shared by every instance, with no removal anywhere in this class, so a cached
	 * value stays for the life of the class even if the row changes later.
	 */
	private static final Map<String, String> propertiesMap = Collections.synchronizedMap(new HashMap<>());

	@Resource
	private AdParamMapper adParamMapper;

	@Override
	public String getProperty(String key, String defaultVal) {
		// A missing row returns the caller's default without caching anything, so the next call
		// for that key queries the mapper again.
		if (!propertiesMap.containsKey(key)) {
			AdParam adParam = adParamMapper.selectByName(key);
			if (Objects.isNull(adParam)) {
				return defaultVal;
			}
			// An empty value column falls back to the row's default-value column, and whichever is
			// chosen is what gets cached.
			if (StringUtils.isEmpty(adParam.getValue())) {
				propertiesMap.put(key, adParam.getDefaultvalue());
			} else {
				propertiesMap.put(key, adParam.getValue());
			}
		}
		// Covers a cached value that is null or empty, for example when both columns were empty,
		// so the caller's default still wins.
		if (StringUtils.isEmpty(propertiesMap.get(key))) {
			return defaultVal;
		}
		return propertiesMap.get(key);

	}

	@Override
	public String getProperty(String key) {
		return getProperty(key, null);
	}
}
