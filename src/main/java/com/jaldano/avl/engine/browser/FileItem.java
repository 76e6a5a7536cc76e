/*
 * Immutable entry for a file list holding a display name, a path and an int icon resource, all
 * fixed at construction and exposed only through getters.
 */
package com.jaldano.avl.engine.browser;

/**
 * 文件列表中的一项
 */
public class FileItem {
    private final String name;
    private final String path;
    private final int iconRes;

    public FileItem(String name, String path, int iconRes) {
        this.name = name;
        this.path = path;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getIconRes() {
        return iconRes;
    }
}
