/*
 * Declares how the current call is ended. Implementations may throw remote or reflection errors
 * that callers must handle.
 */
package com.jaldano.avl.util.service;

import android.content.Context;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;

/**
 * Ends the ringing call
 */
public interface ServiceInitializer {
    void endCall(Context context) throws RemoteException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
