/*
 * Supplies the uid by delegating to DeviceIdProvider.getRandomId with the given context.
 */
package com.cyroza.engine.conf.record;

import android.content.Context;

import com.cyroza.engine.udid.DeviceIdProvider;

public class UidProvider {

    public String getUid(Context context) {
        return DeviceIdProvider.getRandomId(context);
    }
}
