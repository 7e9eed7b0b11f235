/*
 * Draws a captcha image for text chosen by the caller. createImage reads the size and the style
 * settings from ConfigManager and wraps the text in FixedCodeGenerator. It then builds the Hutool
 * captcha of the requested type around it. Asking for the code makes Hutool draw that exact text,
 * so the image shows the captcha the caller stored for checking.
 */
package com.cyrelix.ucenter.factory;

import cn.hutool.captcha.AbstractCaptcha;
import cn.hutool.captcha.CircleCaptcha;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.captcha.ShearCaptcha;
import cn.hutool.captcha.generator.CodeGenerator;

import com.cyrelix.ucenter.manager.ConfigManager;

import java.awt.Image;

/**
 * Draws image captchas of lifecycle.user.captcha.image.type: circle (default; circle.count
 * circles), line (line.count lines) or shear (a line of thickness); width and height from
 * lifecycle.user.captcha.image.width / height.
 */
public abstract class CaptchaFactory {

    public static Image createImage(String captcha, String type) {
        int width = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.width", "200"));
        int height = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.height", "100"));
        // Hutool captchas normally draw random text; this generator makes them draw the caller's
        // captcha.
        CodeGenerator codeGenerator = new FixedCodeGenerator(captcha);

        AbstractCaptcha abstractCaptcha;
        // The type is compared ignoring case, and a null or unknown type falls through to the
        // circle captcha.
        if ("line".equalsIgnoreCase(type)) {
            int lineCount = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.line.count", "150"));
            abstractCaptcha = new LineCaptcha(width, height, codeGenerator, lineCount);
        } else if ("shear".equalsIgnoreCase(type)) {
            int thickness = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.thickness", "4"));
            abstractCaptcha = new ShearCaptcha(width, height, codeGenerator, thickness);
        } else {
            // With the default of 0, the circle captcha draws its text without any circles.
            int circleCount = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.circle.count", "0"));
            abstractCaptcha = new CircleCaptcha(width, height, codeGenerator, circleCount);
        }
        // createCode takes the code from the generator and draws it, so it must be called before
        // getImage.
        abstractCaptcha.createCode();
        return abstractCaptcha.getImage();
    }

    /**
     * Draws the given captcha instead of a random one.
     */
    private static class FixedCodeGenerator implements CodeGenerator {

        private static final long serialVersionUID = 1L;

        private final String captcha;

        FixedCodeGenerator(String captcha) {
            this.captcha = captcha;
        }

        @Override
        public String generate() {
            return captcha;
        }

        @Override
        public boolean verify(String code, String userInputCode) {
            // A null stored code never verifies; otherwise the match ignores case, like the
            // login's captcha check.
            return code != null && code.equalsIgnoreCase(userInputCode);
        }
    }
}
