package cn.lannolin.leap.report.dto;

import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 多语言文本, JSON 形式为 {"zh_CN": "名称", "en": "Name"}
 */
public class LocaleValue {

	private final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * Every JSON property becomes a locale entry. Insertion order is kept and written back
	 * unchanged.
	 */
	@JsonAnySetter
	public void setValue(String locale, String value) {
		values.put(locale, value);
	}

	@JsonAnyGetter
	public Map<String, String> getValues() {
		// Returns the live map, so changes made through it change this value.
		return values;
	}

	/**
	 * The text of the full locale (e.g. zh_CN), else of its language (zh), else defaultValue.
	 */
	public String getValue(Locale locale, String defaultValue) {
		// A text that Validator.isNull rejects falls through to the language: zh_CN with only "zh"
		// given returns the "zh" text.
		if (locale != null) {
			String v = values.get(locale.toString());
			if (Validator.isNull(v)) {
				v = values.get(locale.getLanguage());
			}
			if (Validator.isNotNull(v)) {
				return v;
			}
		}
		return defaultValue;
	}
}
