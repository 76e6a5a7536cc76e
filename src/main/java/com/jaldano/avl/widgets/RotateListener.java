package com.jaldano.avl.widgets;

/**
 * 点上扇区后回调监听
 * 
*/
public interface RotateListener {
    /**
     * 扇区选上之后，返回当前选上的扇区
     */
    public void onSectorSelected(int sector);
}
