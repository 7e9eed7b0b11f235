/*
 * Lists eight orientations an image can carry, each with its metadata name, a rotation in degrees
 * and a flip direction, and resolves a name to its constant.
 */
package com.cyrelix.ops.model.image;

/**
 * 图片重力记录
 */
public enum ImageRotateEnum {

    NORMAL("Normal", 0, 0),
    ROTATE_90("Rotate90", -90, 0),
    ROTATE_180("Rotate180", 180, 0),
    /**
     * ROTATE_270 is stored as +90 and ROTATE_90 as -90, so the sign of rotate runs opposite to the
     * name.
     */
    ROTATE_270("Rotate270", 90, 0),
    /**
     * flip is 1 for horizontal, -1 for vertical and 0 for none.
     */
    FLIP_H("FlipH", 0, 1),
    FLIP_V("FlipV", 0, -1),
    FLIP_H_ROTATE_90("FlipHRotate90", -90, 1),
    FLIP_V_ROTATE_90("FlipVRotate90", -90, -1),
    ;

    private String rotateName = "";
    private int rotate = 0;
    private int flip = 0;

    private ImageRotateEnum(String rotateName, int rotate, int flip) {
        this.rotateName = rotateName;
        this.rotate = rotate;
        this.flip = flip;
    }

    /**
     * Matching is exact and case-sensitive; an unknown name or null gives NORMAL.
     */
    public static ImageRotateEnum convert(String rotateName) {
        for (ImageRotateEnum ele : ImageRotateEnum.values()) {
            if (ele.getRotateName().equals(rotateName)) {
                return ele;
            }
        }
        return ImageRotateEnum.NORMAL;
    }

    public String getRotateName() {
        return rotateName;
    }

    public int getRotate() {
        return rotate;
    }

    public int getFlip() {
        return flip;
    }
}
