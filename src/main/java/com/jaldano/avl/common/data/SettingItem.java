/*
 * Row model for a settings list: type and title are fixed at construction, while summary and
 * checked can be changed through setters after the row is built.
 */
package com.jaldano.avl.common.data;

/**
 * 设置项, type: 0 开关, 1 箭头, 2 单行
 */
public class SettingItem {
    private final int type;
    private final String title;
    private String summary;
    private boolean checked;

    public SettingItem(int type, String title, String summary, boolean checked) {
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.checked = checked;
    }

    /**
     * This constructor leaves the item unchecked.
     */
    public SettingItem(int type, String title, String summary) {
        this(type, title, summary, false);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
