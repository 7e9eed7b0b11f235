package com.cyrelix.ops.model.image;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Extra data of an image resource, stored as JSON in M_RESOURCE.EXT_INFO.
 */
@Getter
@AllArgsConstructor
public class ImageResourceExtInfo {

    /**
     * Fixed at construction; there are no setters.
     */
    private int width;

    private int height;
}
