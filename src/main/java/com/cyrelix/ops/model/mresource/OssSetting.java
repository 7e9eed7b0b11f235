/*
 * Groups storage settings into one object: a Suggest with a default width, height and list of Law
 * entries, a Group of four size ints, a PageSetting and a path. The nested parts stay null until
 * set, while path starts as "/". Setters store what they are given, with no checks and no copies.
 */
package com.cyrelix.ops.model.mresource;

import java.util.List;

public class OssSetting {


    private Suggest suggest;

    private Group group;

    private PageSetting pageSetting;

    public OssSetting() {

    }

    /**
     * New settings use "/" until setPath replaces it, and setPath accepts any value, null
     * included.
     */
    private String path = "/";

    public void setSuggest(Suggest suggest) {
        this.suggest = suggest;
    }

    public Suggest getSuggest() {
        return suggest;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }

    public void setPageSetting(PageSetting pageSetting) {
        this.pageSetting = pageSetting;
    }

    public PageSetting getPageSetting() {
        return pageSetting;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Not static, so every Suggest belongs to an enclosing OssSetting and is created as
     * setting.new Suggest(), unlike the three static nested classes.
     */
    public class Suggest {

        private int width;

        private int height;

        private List<Law> law;

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Keeps the caller's list itself, so later changes to that list show through getLaw.
         */
        public void setLaw(List<Law> law) {
            this.law = law;
        }

        public List<Law> getLaw() {
            return law;
        }

    }

    public static class PageSetting {

        /**
         * A boxed Integer, but the constructor sets 400 and the setter takes an int, so this
         * class's own code never leaves it null.
         */
        private Integer pageSize;

        private boolean autoRename;

        public PageSetting() {
            this.pageSize = 400;
            this.autoRename = false;
        }

        public boolean isAutoRename() {
            return autoRename;
        }

        public void setAutoRename(boolean autoRename) {
            this.autoRename = autoRename;
        }

        public Integer getPageSize() {
            return pageSize;
        }

        /**
         * Takes a primitive int, so a null Integer argument fails on unboxing before the call.
         */
        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Each Law pairs a reg string with its own height and width, and both ints start at 0.
     */
    public static class Law {

        private String reg;

        private int height;

        private int width;

        public void setReg(String reg) {
            this.reg = reg;
        }

        public String getReg() {
            return reg;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

    }

    /**
     * Four int sizes, each 0 until set, and nothing here orders or checks them against each other.
     */
    public static class Group {

        private int large;
        private int normal;

        private int small;
        private int micro;

        public void setLarge(int large) {
            this.large = large;
        }

        public int getLarge() {
            return large;
        }

        public void setNormal(int normal) {
            this.normal = normal;
        }

        public int getNormal() {
            return normal;
        }

        public void setSmall(int small) {
            this.small = small;
        }

        public int getSmall() {
            return small;
        }

        public void setMicro(int micro) {
            this.micro = micro;
        }

        public int getMicro() {
            return micro;
        }
    }
}
