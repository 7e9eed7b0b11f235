/*
 * Builds Apache POI cell styles for one workbook from an alignment, a header flag, an edit flag,
 * colors, CSS class names, a border choice and a number format. Each distinct combination is
 * created once and then reused. Color names from CSS classes such as bg-x and text-x are turned
 * into hex values through the Redis hash portal:color.properties. The constructor seeds that hash
 * from the classpath file templates/colors.properties when the hash is absent. The resolved or
 * default hex values then become XSSF colors for the font and the solid fill.
 */
package com.cyrelix.nea.core.excel;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.ResourceUtil;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class CellStyleHelper {
	private static final Logger log = LoggerFactory.getLogger(CellStyleHelper.class);
	private Workbook workbook;
	/**
	 * Holds the styles created so far, keyed by every input that shapes them. Styles belong to
	 * this helper's workbook, so the map is tied to that one workbook.
	 */
	private Map<String, XSSFCellStyle> cellStyleMap;
	private DataFormat format;

	public CellStyleHelper(Workbook workbook) {
		this.workbook = workbook;
		cellStyleMap = new HashMap<>();
		format = workbook.createDataFormat();
		initCssColors();
	}

	private void initCssColors() {
		try (Jedis jedis = WebUtils.getJedis()) {
			// An existing hash is never overwritten; seeding runs only while the key is missing.
			if (jedis.exists("portal:color.properties")) {
				return;
			}
			//read default colors
			InputStream ins = ResourceUtil.class.getClassLoader().getResourceAsStream("templates/colors.properties");
			// A missing resource ends seeding without error, and CSS color names then cannot be
			// resolved.
			if (ins == null) return;

			try {
				Properties props = new Properties();
				props.load(ins);
				Map<String, String> map = new HashMap<>();
				props.forEach((k, v) -> {
					String s = map.put((String) k, (String) v);
				});
				jedis.hmset("portal:color.properties", map);
			} catch (IOException e) {
				log.error("fail to read from templates/colors.properties", e);
			} finally {
				try {
					ins.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Expects #RRGGBB: characters 1 to 6 are read as three hex pairs, so #E6E6E6 gives 0xE6 for
	 * red, green and blue. A shorter or non-hex string throws.
	 */
	private XSSFColor getXSSFColor(String hextColor) {
		byte[] rgb = new byte[3];
		rgb[0] = Integer.valueOf(hextColor.substring(1, 3), 16).byteValue();
		rgb[1] = Integer.valueOf(hextColor.substring(3, 5), 16).byteValue();
		rgb[2] = Integer.valueOf(hextColor.substring(5, 7), 16).byteValue();
		XSSFColor xssfColor = new XSSFColor(rgb, new DefaultIndexedColorMap());
		return xssfColor;
	}

	/**
	 * Shortcut with no edit mode, explicit colors, thick border or number format, so colors come
	 * only from css or the defaults.
	 */
	public CellStyle getCellStyle(HorizontalAlignment alignment, boolean isHeader, String css) {
		return getCellStyle(alignment, isHeader, false, null, null, css, false, null);
	}

	public CellStyle getCellStyle(HorizontalAlignment alignment, boolean isHeader, boolean allowEdit,
			String hexColorText, String hexColorBackground,
			String css, boolean thickLeftBorder, String fmt) {
		//parse css for colors
		if (css != null) {
			try (Jedis jedis = WebUtils.getJedis()) {
				String[] cssArr = css.split(" ");
				for (String cssColor : cssArr) {
					// For headers, a trailing positive number is raised by one to pick a darker
					// shade: bg-blue-3 becomes blue-4, while bg-blue and bg-blue-0 stay as they
					// are.
					if (cssColor.startsWith("bg-")) {
						hexColorBackground = cssColor.substring(3);
						if (isHeader) {
							//use dark color
							String[] split = hexColorBackground.split("-");
							if (split.length >= 2 && Tools.getInt(split[split.length - 1], -1) > 0) {
								split[split.length - 1] = String.valueOf(Tools.getInt(split[split.length - 1], -1) + 1);

								hexColorBackground = String.join("-", split);
							}
						}
					} else if (cssColor.startsWith("text-")) {
						hexColorText = cssColor.substring(5);
					}
				}

				// Whenever css is given, any name set here, whether from css or passed in, is
				// replaced by its hex value from the hash. If the hash has no entry the value
				// becomes null, which falls through to the defaults below.
				if (hexColorText != null) {
					hexColorText = jedis.hget("portal:color.properties", hexColorText);
				}

				if (hexColorBackground != null) {
					hexColorBackground = jedis.hget("portal:color.properties", hexColorBackground);
				}
			}
		}

		if (Validator.isNull(hexColorText)) {
			hexColorText = "#000000"; //BLACK BY DEFAULT
		}

		if (Validator.isNull(hexColorBackground)) {
			hexColorBackground = isHeader ? "#E6E6E6" : "#F4F4F4"; //GREY
		}

		// Editable cells always end up black on white, and later get no fill at all.
		if (allowEdit) {
			hexColorText = "#000000"; //BLACK BY DEFAULT
			hexColorBackground = "#FFFFFF";
		}

		//uniform key

		XSSFColor textColor = null;
		XSSFColor bgColor = null;
		XSSFCellStyle cellStyle;
		XSSFFont font;

		// The key is built from the resolved hex values, so different names that map to the same
		// color share one style.
		String key = alignment.getCode() + "_" + isHeader + "_" + allowEdit + "_" +
				hexColorText + "_" + hexColorBackground + "_" + thickLeftBorder + "_" + fmt;
		cellStyle = cellStyleMap.get(key);
		if (cellStyle == null) {
			textColor = getXSSFColor(hexColorText);
			bgColor = getXSSFColor(hexColorBackground);

			//create new cell style
			cellStyle = (XSSFCellStyle) workbook.createCellStyle();
			font = (XSSFFont) workbook.createFont();
			font.setFontHeightInPoints((short) 11);
			font.setFontName("微软雅黑");
			if (isHeader) {
				font.setBold(true);
				cellStyle.setWrapText(true);
			}
			font.setColor(textColor);
			cellStyle.setFont(font);
			cellStyle.setAlignment(alignment);
			if (!allowEdit) {
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cellStyle.setFillForegroundColor(bgColor);
			}

			if (thickLeftBorder) {
				cellStyle.setBorderLeft(BorderStyle.MEDIUM);
				cellStyle.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
			} else {
				cellStyle.setBorderLeft(BorderStyle.THIN);
				cellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
			}
			cellStyle.setBorderBottom(BorderStyle.THIN);
			cellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cellStyle.setBorderRight(BorderStyle.THIN);
			cellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cellStyle.setBorderTop(BorderStyle.THIN);
			cellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());

			// getFormat registers the pattern in the workbook if it is new and returns its index.
			if (fmt != null) {
				cellStyle.setDataFormat(format.getFormat(fmt));
			}

			cellStyleMap.put(key, cellStyle);
		}

		return cellStyle;
	}
}
