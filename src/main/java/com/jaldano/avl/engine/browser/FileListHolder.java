/*
 * Carries one directory listing from FileLoader.loadDirectory to its subscriber as a single
 * emitted item.
 */
package com.jaldano.avl.engine.browser;

import java.util.List;

/**
 * Description: 检索文件结果
 */


public class FileListHolder {
    private List<FileItem> items;

    public List<FileItem> getItems() {
        return items;
    }

    public void setItems(List<FileItem> items) {
        this.items = items;
    }
}
