/*
 * Receives the stage number each time ScanTask changes stage.
 */
package com.jaldano.avl.clean;

public interface ProgressListener {

    void onProgress(int progress);
}
