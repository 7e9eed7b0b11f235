/*
 * Holds a decoded image with the orientation and per-format metadata documents read alongside it.
 */
package com.cyrelix.ops.model.image;

import java.awt.image.BufferedImage;
import java.util.Map;

import lombok.Data;

import org.w3c.dom.Document;

@Data
public class ImageInfo {
    private BufferedImage bufferedImage;
    private ImageRotateEnum rotateEnum;
    private Map<String,Document> documentMap;
}
