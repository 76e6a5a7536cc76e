/*
 * SdkInfo backed by global SdkState: the version is the SDK token, the channel is the app key, and
 * the status comes from a SystemInfoProvider over SdkFlags. The owning environment is used only to
 * reach the Android context.
 */
package com.cyroza.engine.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.cyroza.engine.core.SdkInfo;
import com.cyroza.engine.core.SdkState;
import com.cyroza.engine.core.StatusSource;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.PackageUtils;

final class SdkInfoProvider implements SdkInfo {

    final SdkEnvironment owner;

    private final SystemInfoProvider sysInfo;

	public SdkInfoProvider(SdkEnvironment environment){
		owner = environment;
		sysInfo = new SystemInfoProvider();
	}


    @Override
    public final String getVersion() {
        return SdkState.getToken();
    }

    @Override
    public final String getChannel() {
        // Resolves the key lazily and caches it in SdkState. If no key is found, null is stored,
        // so the lookup is retried on the next call.
        if (TextUtils.isEmpty(SdkState.getAppKey())) {
            String appKey = null;
            Context context = owner.getContext();
            if (context != null) {
                ApplicationInfo info = PackageUtils.getApplicationInfo(context, context.getPackageName());
                if (info != null && info.metaData != null) {
                    // AVL_OPENSDK_APPKEY takes precedence; AVL_SDK_APPKEY is read only when the
                    // first is null.
                    appKey = info.metaData.getString("AVL_OPENSDK_APPKEY");
                    if (appKey == null) {
                        appKey = info.metaData.getString("AVL_SDK_APPKEY");
                    }
                }

                if (TextUtils.isEmpty(appKey)) {
                    Logger.error("Failed to get appKey from AndroidManifest.xml!");
                }
            }
            SdkState.setAppKey(appKey);
        }
        return SdkState.getAppKey();
    }

    @Override
    public final StatusSource getStatus() {
        return sysInfo;
    }

}
