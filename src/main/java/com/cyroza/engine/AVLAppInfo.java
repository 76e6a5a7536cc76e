package com.cyroza.engine;

// 扫描结果: 危险等级 0 安全, 1 恶意, 2 风险
public interface AVLAppInfo {
    String getAppName();

    String getPackageName();

    String getPath();

    String getVirusName();

    String getVirusDescription();

    int getDangerLevel();
}
