/*
 * Calls computedScale on the controller bean directly, with a JSON setting parsed into OssSetting
 * and an MResource built from a name prefix and suffix. Each refusal is read through its
 * BusinessException status: 2004 for too small an image, 2007 for a broken setting, and 2002 when
 * ImageUtil finds no image reader.
 */
package com.cyrelix.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;
import com.cyrelix.common.exception.BusinessException;
import com.cyrelix.common.util.utils.JsonUtils;
import com.cyrelix.ops.controller.OpsProductController;
import com.cyrelix.ops.model.image.ImageInfo;
import com.cyrelix.ops.model.image.ImageRotateEnum;
import com.cyrelix.ops.model.image.ImageUtil;
import com.cyrelix.ops.model.mresource.MResource;
import com.cyrelix.ops.model.mresource.OssSetting;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The sizing rules of the product thumbnails (OpsProductController.computedScale with its quality limits) and
 * the reading of an uploaded image (ImageUtil).
 */
class ImageRulesTest extends AppTestSupport {

	/**
	 * Limits every case here is measured against: a suggested minimum of 100 by 100, a law raising
	 * it to 800 by 800 for names matching detail.jpg, and thumbnail sizes large 1000, normal 600,
	 * small 300 and micro 100.
	 */
	private static final String SETTING = "{\"path\":\"/\",\"suggest\":{\"width\":100,\"height\":100,"
			+ "\"law\":[{\"reg\":\"detail.jpg\",\"width\":800,\"height\":800}]},"
			+ "\"group\":{\"large\":1000,\"normal\":600,\"small\":300,\"micro\":100}}";

	@Autowired
	private OpsProductController controller;

	@Test
	void imageWhoseShortSideReachesLargeIsScaledDownToLarge() {
		// The short side 1500 is at least large 1000, so the scale is 1000 / 1500, about 0.667.
		assertEquals(1000.0 / 1500, controller.computedScale(2000, 1500, resource("P001_1", "jpg"), setting(SETTING)), 1e-9);
	}

	@Test
	void smallerImageKeepsItsSizeAsLargeAndGivesTheNormalScaleNegative() {
		// The short side 700 is below large 1000, so the original size is kept as large, and
		// normal gives 600 / 700, about 0.857, returned with a minus sign.
		assertEquals(-600.0 / 700, controller.computedScale(800, 700, resource("P001_1", "jpg"), setting(SETTING)), 1e-9);
	}

	@Test
	void imageBelowTheSuggestedSizeIsRefusedAsLowQuality() {
		// The short side 50 is under the suggested 100, so the image is refused with 2004.
		BusinessException e = assertThrows(BusinessException.class,
				() -> controller.computedScale(300, 50, resource("P001_1", "jpg"), setting(SETTING)));
		assertEquals(2004, e.getStatus());
	}

	@Test
	void lawOfTheNameSuffixSetsItsOwnLimit() {
		BusinessException e = assertThrows(BusinessException.class,
				() -> controller.computedScale(700, 700, resource("P001_detail", "jpg"), setting(SETTING)));
		assertEquals(2004, e.getStatus());
		assertTrue(e.getMessage().contains("detail.jpg"), e.getMessage());
	}

	@Test
	void lawWithoutADotIsASettingError() {
		// With the dot removed from reg, the setting itself is refused, with 2007 instead of the
		// quality code.
		OssSetting bad = setting(SETTING.replace("detail.jpg", "detail"));
		BusinessException e = assertThrows(BusinessException.class,
				() -> controller.computedScale(700, 700, resource("P001_1", "jpg"), bad));
		assertEquals(2007, e.getStatus());
	}

	@Test
	void imageUtilReadsTheImageAndItsNormalOrientation() throws Exception {
		ImageInfo info = ImageUtil.resolveImageStream(new ByteArrayInputStream(OpsProductTest.image(320, 240, "png")));
		assertEquals(320, info.getBufferedImage().getWidth());
		assertEquals(240, info.getBufferedImage().getHeight());
		// A generated PNG carries no orientation data, so NORMAL is expected; javax_imageio_1.0 is
		// the standard ImageIO metadata format name.
		assertEquals(ImageRotateEnum.NORMAL, info.getRotateEnum());
		assertTrue(info.getDocumentMap().containsKey("javax_imageio_1.0"));
	}

	@Test
	void imageUtilFindsNoReaderForOtherData() {
		BusinessException e = assertThrows(BusinessException.class,
				() -> ImageUtil.resolveImageStream(new ByteArrayInputStream("plain text".getBytes())));
		assertEquals(2002, e.getStatus());
	}

	private static OssSetting setting(String json) {
		return JsonUtils.parse(json, OssSetting.class);
	}

	private static MResource resource(String prefix, String suffix) {
		MResource resource = new MResource();
		resource.setPrefix(prefix);
		resource.setSuffix(suffix);
		return resource;
	}
}
