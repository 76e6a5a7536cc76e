/*
 * Base module that owns the SdkInfo provider and an SdkConfFile over the sdk_conf path, exposing
 * that config for reads, listeners and reloads. Its constructor sets feature bit 1, which adds
 * sdk_conf/sdk.conf to the exclusion list that loadConfig passes to asset unpacking.
 */
package com.cyroza.engine.init;

import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.core.SdkConfFile;
import com.cyroza.engine.core.SdkInfo;
import com.cyroza.engine.core.UpdateListener;
import com.cyroza.engine.core.ValueSource;

// SDK 模块的基础环境，提供 SdkInfo 以及 sdk_conf 配置
public abstract class SdkEnvironment extends AbstractSdkModule {
    // sdk_conf 目录下的配置
    private final SdkConfFile configStore;
	private final SdkInfoProvider infoProvider;

    
	public SdkEnvironment(AvlContext context) {
        super(context);
		this.infoProvider = new SdkInfoProvider(this);
        // getPath is called on this, so it relies on the superclass constructor having already
        // run.
        this.configStore = new SdkConfFile(this.getPath("sdk_conf"));
    
        SdkFeatureSet.enableFeature(1);
    }

    // 获取SDKInfo
    @Override
    public final SdkInfo getInfo() {
		return infoProvider;
    }

     // 在配置中设置一个监听
    @Override
    public final synchronized void addListener(UpdateListener listener) {
        configStore.addListener(listener);
    }

    @Override
    public final String getDisplayName() {
        return (String) configStore.getValue("av.channel");
    }

    @Override
    public final ValueSource getConfig() {
        return configStore;
    }
	
    // 判断sdk.conf是否准备好。
    public final boolean isReady() {
        // Rereads the config file on every call and reports whether that reload succeeded.
        return configStore.reload();
    }
}
