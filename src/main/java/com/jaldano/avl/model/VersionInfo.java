/*
 * Immutable triple of name, version and type strings, exposed as public final fields with no
 * getters or validation.
 */
package com.jaldano.avl.model;

/**
 * 旧版的版本信息: 组件 (Eng 引擎, Lib 病毒库)、版本与查询类型
 */
public class VersionInfo {
    public final String name;
    public final String version;
    public final String type;

    public VersionInfo(String name, String version, String type) {
        this.name = name;
        this.version = version;
        this.type = type;
    }
}
