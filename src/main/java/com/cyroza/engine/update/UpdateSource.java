package com.cyroza.engine.update;

/**
 * 更新源接口。
 */
interface UpdateSource {

    int scanFile(String fileData, String version);

    int scanFileWithTag(String fileData, String tag, String version);

    String getSourceName();

    String getSourceTag();

}
