/*
 * Ends the current call in one of two ways, chosen by API level. From Android 9 (P) it calls
 * TelecomManager.endCall directly. On older levels it reaches the internal ITelephony object
 * through reflection and calls its endCall. Reflection and binder failures are not caught; they
 * reach the caller through the declared exceptions.
 */
package com.jaldano.avl.util.service;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Ends the ringing call: through ITelephony.endCall where the platform still has it, else TelecomManager.endCall
 */
public class DefaultServiceInitializer implements ServiceInitializer {

    @Override
    public void endCall(Context context) throws RemoteException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getITelephony is not public, so it is looked up as a declared method and made accessible
        // before it is invoked.
        Method getTelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
        getTelephony.setAccessible(true);
        Object telephony = getTelephony.invoke(tm);
        // The interface is loaded by name because it is internal platform API that is not visible
        // at compile time.
        Class.forName("com.android.internal.telephony.ITelephony").getMethod("endCall").invoke(telephony);
    }
}
