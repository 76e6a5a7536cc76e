/*
 * Hands out two process-wide locks: one for heartbeat and non-main log files, one for main log
 * files. LogStorage writes and LogSender uploads on the same files take them, so the two do not
 * interleave. Each getter first returns a lock already held in its strong field. Otherwise it
 * tries up to three times to read a lock through a WeakReference. Only when every try yields null
 * does it create a ReentrantLock and keep it strongly. Both getters are static synchronized, so
 * they share the class monitor.
 */
package com.cyroza.engine.conf;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 进程内两把共享锁的注册，用于写日志与上传日志时互斥。
 * 使用弱引用尝试取回已存在的锁，取不到时新建并保存。
 */
final class LockRegistry {
    private static WeakReference sendLockRef;
    private static WeakReference storageLockRef;
    private static Lock sendLock;
    private static Lock storageLock;

    /** 获取写日志、写心跳及上传非主日志文件时使用的锁；取不到时重试并最终新建。 */
    public synchronized static Lock getSendLock() {
        if (sendLock != null) {
            return sendLock;
        }

        Lock lock = null;
        // A lock read through the weak reference is returned without being stored in sendLock, so
        // later calls repeat this lookup. Only the fallback lock below is kept in the strong
        // field.
        for (int i = 0; i < 3; i++) {
            if (sendLockRef == null || sendLockRef.get() == null) {
                sendLockRef = createLockRef();
            }
            lock = (Lock) sendLockRef.get();
            if (lock != null) {
                break;
            }
        }
        if (lock == null) {
            lock = new ReentrantLock();
            sendLock = lock;
        }
        return lock;
    }

    /** 获取上传主日志文件时使用的锁；取不到时重试并最终新建。 */
    public synchronized static Lock getStorageLock() {
        if (storageLock != null) {
            return storageLock;
        }

        Lock lock = null;
        for (int i = 0; i < 3; i++) {
            if (storageLockRef == null || storageLockRef.get() == null) {
                storageLockRef = createLockRef();
            }
            lock = (Lock) storageLockRef.get();
            if (lock != null) {
                break;
            }
        }
        if (lock == null) {
            lock = new ReentrantLock();
            storageLock = lock;
        }
        return lock;
    }

    private static WeakReference createLockRef() {
        Lock lock = new ReentrantLock();
        return new WeakReference(lock);
    }
}
