/*
 * Starts ProtectService after the device finishes booting unless the "Protect_service" setting is
 * false. That setting defaults to true, so protection starts on boot if the user never changed it;
 * other actions are ignored.
 */
package com.jaldano.avl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jaldano.avl.service.ProtectService;

public class SystemEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        //开机自动启动服务
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            boolean protect = prefs.getBoolean("Protect_service", true);
            if (protect) {
                Intent i = new Intent(context, ProtectService.class);
                context.startService(i);
            }
        }
    }
}
