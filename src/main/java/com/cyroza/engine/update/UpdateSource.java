package com.cyroza.engine.update;

/**
 * 更新源接口。
 */
interface UpdateSource {

    int installEngine(String fileData, String version);

    int installSigLib(String fileData, String tag, String version);

    String getEnginePathName();

    String getDataPathName();

}
