/*
 * Callbacks around an update check; the end callback carries the AVLCheckUpdate result.
 */
package com.cyroza.engine;

public interface AVLUpdateCheckCallBack {
    void updateCheckStart();

    void updateCheckEnd(AVLCheckUpdate result);
}
