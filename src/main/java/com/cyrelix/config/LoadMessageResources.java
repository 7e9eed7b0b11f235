/*
 * Loads the language extension file of the default language into the shared
 * Constant.CONFIGURATIONS map, then warms the database translation cache with a single lookup.
 * init runs both steps in order. A failure in either step is logged, not thrown, so startup goes
 * on with whatever loaded. loadLanguage can also be called alone for another language.
 */
package com.cyrelix.config;

import com.cyrelix.nea.core.util.LanguageManager;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.Configurations;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 国际化资源加载：
 * 1）语言扩展文件 &lt;nea根目录&gt;/i18n/Language-ext_&lt;语言&gt;.properties（见 ConfigUtil.getFilePath）；
 * 2）数据库中的后台翻译（AD_TRANS，由 MessagesHolder 读取并缓存）。
 */
@Component("loadMessageResources")
public class LoadMessageResources {
	private static final Logger log = LoggerFactory.getLogger(LoadMessageResources.class);

	/**
	 * 启动时加载默认语言（zh_CN）的语言扩展文件和数据库翻译
	 */
	public void init() {
		long startTime = System.currentTimeMillis();
		log.info("begin LoadMessageResources...");
		Configurations cfs = loadLanguage(Constant.ZH_CN);
		if (null != cfs) {
			// The map is only written when the file loaded, so an entry already there is left
			// unchanged when the file is missing or unreadable.
			Constant.CONFIGURATIONS.put(Constant.LANGUAGE_VALUE, cfs);
		}
		try {
			// 第一次查找会把该语言的全部后台翻译读入缓存
			Locale locale = LanguageManager.getInstance().getLocale(Constant.ZH_CN);
			MessagesHolder.getInstance().getMessage(locale, "complete");
		} catch (Exception e) {
			log.error("Fail to load translations of {}", Constant.ZH_CN, e);
		}
		log.info("end LoadMessageResources. time = {}ms", System.currentTimeMillis() - startTime);
	}

	/**
	 * 读取语言扩展文件 i18n/Language-ext_&lt;lang&gt;.properties
	 *
	 * @param lang 如 zh_CN
	 * @return 文件不存在或读取失败时返回 null
	 */
	public Configurations loadLanguage(String lang) {
		String path = ConfigUtil.getFilePath(Constant.LANGUAGE, lang);
		File file = new File(path);
		if (!file.exists()) {
			log.debug("Language file not found: {}", path);
			return null;
		}
		try (InputStream is = new FileInputStream(file)) {
			return new Configurations(is);
		} catch (Exception e) {
			log.error("Fail to load language file {}", path, e);
			return null;
		}
	}
}
