/*
 * Holds one mutable status string that starts empty; the constructor ignores its context argument.
 */
package com.jaldano.avl;

import android.content.Context;

/**
 * 旧版浏览器保护的状态: 最近一次提示的内容, 浏览器关闭后清空
 */
public class ProtectState {
    public String status = "";

    public ProtectState(Context context) {
    }
}
