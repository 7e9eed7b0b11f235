package cn.lannolin.leap.meta;

import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.util.Validator;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 元数据翻译词典: 数据库名称中的单词(按"_"拆分) -> 当前语言的描述。
 * <p>
 * 词典取自资源包 (如 leap.metadata.translation → classpath leap/metadata/translation_zh_CN.properties,
 * 按语言回退), 再由同名 ad_sql 的内容 (properties 格式: WORD=描述) 覆盖或补充。
 */
public class Dictionary {
    private static final Logger log = LoggerFactory.getLogger(Dictionary.class);

    /**
     * Keys are stored in upper case, so lookups ignore case.
     */
    private final HashMap<String, String> words = new HashMap<>();

    private Dictionary() {
    }

    /**
     * Never returns null. A missing bundle only leaves the dictionary without its base entries.
     */
    public static Dictionary readFromResource(String resourceName, Locale locale, Connection conn) {
        Dictionary dict = new Dictionary();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(resourceName, locale);
            for (String key : bundle.keySet()) {
                dict.words.put(key.toUpperCase(), bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            log.warn("Not found resource {} for locale {}", resourceName, locale);
        }
        // Read after the bundle, so ad_sql entries replace bundle entries with the same word.
        String custom = AdSqlUtils.getValue(resourceName, conn);
        if (Validator.isNotNull(custom)) {
            Properties props = new Properties();
            try {
                props.load(new StringReader(custom));
                props.forEach((k, v) -> dict.words.put(k.toString().toUpperCase(), v.toString()));
            } catch (IOException e) {
                // A failed load applies none of the ad_sql entries. The bundle entries stay.
                log.error("Fail to read ad_sql#{} as properties", resourceName, e);
            }
        }
        return dict;
    }

    /**
     * @return description of the word (any case), null when not in the dictionary
     */
    public String translate(String word) {
        return word == null ? null : words.get(word.toUpperCase());
    }

    /**
     * Translates a whole name: the name itself when known, or else each "_" separated word, unknown
     * words kept as they are. E.g. M_PRODUCT_ID → 商品ID when M_PRODUCT is known.
     */
    public String translateName(String name) {
        String full = translate(name);
        if (full != null) {
            return full;
        }
        String[] parts = name.toUpperCase().split("_");
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Greedy, longest known group first. For A_B_C with A_B known and C unknown, the result is
        // desc(A_B) followed by "C". Parts are joined without '_', and each step advances at least
        // one part.
        while (i < parts.length) {
            // longest known word group first, e.g. M_PRODUCT before M
            int j = parts.length;
            String found = null;
            for (; j > i; j--) {
                found = translate(String.join("_", Arrays.copyOfRange(parts, i, j)));
                if (found != null) {
                    break;
                }
            }
            if (found == null) {
                found = parts[i];
                j = i + 1;
            }
            sb.append(found);
            i = j;
        }
        return sb.toString();
    }
}
