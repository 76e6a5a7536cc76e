/*
 * Process-wide singleton that starts and binds the scan service and exposes its binder as a
 * ScanEngine. connectAndWait creates the instance and blocks until onServiceConnected stores the
 * engine and signals connectLock. getEngine throws until that has happened. disconnect unbinds,
 * drops the instance and stops the service, so a later connectAndWait binds afresh.
 */
package com.jaldano.avl.clean;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.service.AVLScanService;

public final class ScanServiceHolder implements ServiceConnection {

    private static ScanServiceHolder instance;

    private final Object connectLock = new Object();
    private ScanEngine engine;
    private boolean connected;

    /**
     * The service is started as well as bound, so it keeps running after unbinding until
     * disconnect calls stopService.
     */
    private ScanServiceHolder(Context context) {
        Intent intent = new Intent(context, AVLScanService.class);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public static synchronized ScanEngine getEngine() {
        if (instance == null || instance.engine == null) {
            throw new RuntimeException("please call init");
        }
        return instance.engine;
    }

    /**
     * Starts and binds the scan service, blocking until the binding is established.
     */
    public static void connectAndWait(Context context) {
        synchronized (ScanServiceHolder.class) {
            if (instance == null) {
                instance = new ScanServiceHolder(context.getApplicationContext());
            }
        }
        // The connected flag is checked under the same lock that onServiceConnected takes, so a
        // binding that completes before the wait begins is not missed.
        synchronized (instance.connectLock) {
            if (!instance.connected) {
                try {
                    AppLog.log("wait scan service bind");
                    // If the thread is interrupted here, the method returns with no engine set and
                    // getEngine will throw.
                    instance.connectLock.wait();
                } catch (InterruptedException e) {
                    AppLog.log("scan service bind", e);
                }
            }
        }
    }

    /**
     * Stops the service even when no instance exists.
     */
    public static synchronized void disconnect(Context context) {
        Context app = context.getApplicationContext();
        if (instance != null) {
            app.unbindService(instance);
            instance = null;
        }
        app.stopService(new Intent(app, AVLScanService.class));
    }

    @Override
    public void onBindingDied(ComponentName name) {
        AppLog.info("engine service bind died");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLog.info("scan service bind success");
        // The engine is assigned before the notify, so a waiter woken here sees it.
        engine = (ScanEngine) service;
        synchronized (connectLock) {
            connected = true;
            connectLock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.info("scan service bind disconnect");
    }
}
