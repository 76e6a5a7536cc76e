/*
 * Declares how to install an engine or a signature library and how to read each one's local
 * version.
 */
package com.cyroza.engine.update;

/**
 * 更新源接口。
 */
interface UpdateSource {

    int installEngine(String path, String version);

    int installSigLib(String path, String version, String fileType);

    String getLocalEngineVersion();

    String getLocalSigLibVersion();

}
