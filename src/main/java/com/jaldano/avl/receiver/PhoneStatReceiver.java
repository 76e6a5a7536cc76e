/*
 * Silences and ends an incoming call when the caller's number is in the blocked-number table and
 * the "callblocker_service" setting is on. Each broadcast reads the settings, then branches on the
 * action: an outgoing-call broadcast only clears the call flag, and any other action is treated as
 * a phone-state change whose current call state decides what happens. The call flag, last incoming
 * number and telephony handle are static, so every instance of the receiver shares them between
 * broadcasts.
 */
package com.jaldano.avl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.jaldano.avl.App;
import com.jaldano.avl.data.dao.gen.DBlockingNumberDao;
import com.jaldano.avl.util.service.ServiceManager;

import java.lang.reflect.Method;

public class PhoneStatReceiver extends BroadcastReceiver {

    private static boolean callActive         = false;
    private static ITelephony telephony;
    private static String                  incomingNumber = null;

    SharedPreferences    prefs;

    /**
     * Looks up the hidden getITelephony method on TelephonyManager by reflection, makes it
     * accessible and invokes it. A missing telephony service, a missing method, a security check
     * or a failed invoke each yields null; the exceptions are only printed.
     */
    private static ITelephony getTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {

            Method getTeleMethod = null;
            try {
                getTeleMethod = TelephonyManager.class.getDeclaredMethod("getITelephony");
                if (getTeleMethod != null) {
                    getTeleMethod.setAccessible(true);
                }

            } catch (SecurityException e) {

                e.printStackTrace();
            } catch (NoSuchMethodException e) {

                e.printStackTrace();
            }

            try {
                ITelephony iTelephony = null;
                if (getTeleMethod != null) {
                    iTelephony = (ITelephony) getTeleMethod.invoke(tm);
                }
                return iTelephony;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Prefs are loaded before the null-intent check, so they are set even when the broadcast
        // is then ignored.
        prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        if (intent == null) {
            return;
        }

        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            callActive = false;
            String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER); // 如果是拨打电话
        } else { // 如果是来电
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return;
            }

            // Only the ringing state is handled; idle and off-hook states fall through the switch
            // with no effect.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    callActive = true;
                    incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // The setting defaults to true, so blocking is active until the user turns it
                    // off.
                    boolean callblockerService = prefs.getBoolean("callblocker_service", true);

                    // A number is blocked only on an exact match (equality query, count above
                    // zero). A null number is never looked up or blocked.
                    if (incomingNumber != null && App.getDao().getSession().getBlockingNumberDao().queryBuilder()
                            .where(DBlockingNumberDao.Properties.Number.eq(incomingNumber)).count() > 0 && callblockerService) {
                        String incoming = incomingNumber;

                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (am != null) {
                            // The ringer is silenced before the call is ended so it does not keep
                            // ringing meanwhile. The finally block sets normal mode whether
                            // endCall succeeds or throws, regardless of the mode in effect before.
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            telephony = getTelephony(context);
                            try {
                                // The reflected handle is only checked for null here; the call
                                // itself is ended through ServiceManager.
                                if (telephony != null) {
                                    ServiceManager.getInstance().endCall(context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            }
                        }
                    }
                    break;
            }
        }
    }

}
