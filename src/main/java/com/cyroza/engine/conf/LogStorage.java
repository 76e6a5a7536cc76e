/*
 * Writes encoded log records into size-capped files under the configured directory and lists files
 * for sending. Each record is appended to the file named by currentHeartBeatFile, which rolls to
 * the next numbered name once adding the record would reach 20480 bytes. A new file starts with
 * the packed header plus the record, while later records are encoded alone. Before each write,
 * once maxLogFiles is reached, a tenth of the files without productTag in their path are deleted.
 * Listing scans every directory given to the static registerLogDir. Record and heartbeat writes
 * both hold the send lock shared with LogSender.
 */
package com.cyroza.engine.conf;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.conf.recorder.DefaultLogRecorder;
import com.cyroza.engine.conf.recorder.LogRecorder;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 日志持久化存储：按配置目录将日志写入 .log 文件，支持编码（LogRecorder）、
 * 心跳文件、进程隔离文件名、滚动与删除旧文件、列出待发送文件（含排序）。
 */
public class LogStorage {
    private final String processName;
    // initial file path named with productTag
    private String currentLogFile;
    private final EngineConfig sdkContext;
    private final String productTag;
    private final String logDir;
    private final String deviceTag;
    // file path that writeLog currently appends to (named with deviceTag)
    private String currentHeartBeatFile;
    private final int maxLogFiles;
    private final LogRecorder recorder;
    private final LogConfig config;
    private final String sdkVersion;
    /** 登记的日志目录列表，用于 listAllLogFiles 扫描。 */
    private static final List logDirs = new ArrayList();

    /**
     * 从配置读取目录、标识与最大文件数，按当前进程名生成初始日志文件名。
     */
    public LogStorage(LogConfig config) {
        this.sdkContext = config.getSdkContext();
        this.config = config;
        this.productTag = config.getExceptionFileName();
        this.deviceTag = config.getProfileFileName();
        this.logDir = config.getLogDir();

        int count = config.getMaxLogFiles();
        // Zero falls back to 100 files; any other value, including a negative one, is kept as
        // given.
        if (count == 0) {
            this.maxLogFiles = 100;
        } else {
            this.maxLogFiles = count;
        }

        // processName must be set before the two getLogFilePath calls, which build file names from
        // it.
        this.processName = getProcessName(sdkContext.getContext());
        this.currentLogFile = getLogFilePath(productTag);
        this.currentHeartBeatFile = getLogFilePath(deviceTag);
        this.sdkVersion = config.getDeviceId(sdkContext.getContext());
        LogRecorder ILogRecorder = config.getLogRecorder();
        if (ILogRecorder == null) {
            recorder = new DefaultLogRecorder();
        } else {
            recorder = ILogRecorder;
        }
    }

    /** 获取当前进程名：按 pid 在 RunningApp 列表中匹配，否则用包名。 */
    private static String getProcessName(Context context) {
        // The package name is kept when the ActivityManager or its process list is unavailable, or
        // when no entry has this pid.
        String processName = context.getPackageName();
        int pid = android.os.Process.myPid();
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
   	if (am != null) {
   	    List runningAppProcesses = am.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                Iterator iterator = runningAppProcesses.iterator();
                while (iterator.hasNext()) {
                    ActivityManager.RunningAppProcessInfo appProcess = (ActivityManager.RunningAppProcessInfo)iterator.next();
                    if (appProcess != null && appProcess.pid == pid) {
                        processName = appProcess.processName;
                        break;
                    }
                }
            }
        }

	return processName;
    }

    public final LogRecorder getRecorder() {
        return recorder;
    }

    /** 文件加上新内容会超过 20480 字节时，递增文件名末尾的序号，返回可写入的文件名。 */
    private static String nextFileName(String dir, String fileName, long fileSizeBytes) {
        // Example: app_main_3.log holds 20000 bytes and 600 new bytes arrive, so it is not
        // appendable. The suffix 3 becomes 4, and app_main_4.log, 5 and so on are tried until a
        // name is missing or has room. A name without an underscore is returned unchanged, and a
        // non-numeric suffix restarts numbering at 0.
        String dirName = fileName;
        File file = new File(dir, dirName);
        boolean appendable = (!file.exists()) || (file.length() + fileSizeBytes <= 20480L);
        if (!appendable) {
            int i = dirName.lastIndexOf('_');
            if (i != -1) {
                String prefix = dirName.substring(0, i + 1);
                String suffix = dirName.substring(i + 1, dirName.lastIndexOf('.'));

                int num = 0;
                try {
                    num = Integer.parseInt(suffix) + 1;
                } catch (NumberFormatException e) {
                    Logger.warn("LogStorage", "getLogFileName meets exception", e);
                }

                while(true) {
                    dirName = prefix + String.valueOf(num) + ".log";
                    file = new File(dir, dirName);
                    if (!file.exists() || file.length() + fileSizeBytes < 20480) {
                        break;
                    }

                    num++;
                }
            }
        }

        return dirName;
    }

    /** 递归列出目录下的文件：类型位 1 取路径含 productTag 的文件，类型位 2 取其余文件。 */
    private ArrayList listLogFiles(File dir, int type) {
        ArrayList files = new ArrayList();
        File[] subFiles = dir.listFiles();
        if (subFiles != null) {
            for(int i = 0; i < subFiles.length; i++) {
                File subFile = subFiles[i];
                if (subFile.isDirectory()) {
			files.addAll(listLogFiles(subFile, type));
		}
		else {
			String filePath = subFile.getAbsolutePath();
			if ((type & 1) != 0 && filePath.contains(productTag)) {
				files.add(subFile);
		 	}
			if ((type & 2) != 0 && !filePath.contains(productTag)) {
				files.add(subFile);
			}
		}
            }
        }

        return files;
    }

    /**
     * Adds a directory only once, comparing paths as strings.
     */
    static void registerLogDir(String dir) {
        synchronized (LogStorage.class) {
            int index = logDirs.indexOf(dir);
            if (index == -1) {
                logDirs.add(dir);
            }
        }
    }

    public final ArrayList listAllLogFiles(int type) {
        ArrayList allLogFiles = new ArrayList();
        
        List dirs;
        synchronized (LogStorage.class) {
            // Copies the list under the lock, so the directory scan runs without holding the class
            // monitor.
            dirs = new ArrayList(logDirs);
        }

        Iterator iter = dirs.iterator();
        while (iter.hasNext()) {
            String dirName = (String) iter.next();
            File dir = new File(dirName);
            if (dir.exists()) {
                allLogFiles.addAll(listLogFiles(dir, type));
            }
        }

        if (allLogFiles.size() > 1) {
            // If sorting the copy throws IllegalArgumentException, the unsorted list is returned
            // instead.
            try {
                ArrayList tmpList = new ArrayList(allLogFiles);
                Collections.sort(tmpList, new LogFileComparator(this));
                return tmpList;
            } catch (IllegalArgumentException e) {
                // It might happen
            }
        }
        return allLogFiles;
    }

    final void writeLog(String record) {
        if (TextUtils.isEmpty(record)) {
            return;
        }

        // Pruning only considers files without productTag in their path (type 2). Example: with
        // the default cap of 100 and 105 such files, count is 10, and the last 10 in the sorted
        // order, the oldest, are deleted. With fewer than 10 files, count is 0 and nothing is
        // removed.
        ArrayList localprefs = listAllLogFiles(2);
        if (localprefs.size() >= maxLogFiles) {
            int count = localprefs.size() / 10;
            for(int i = localprefs.size() - count; i < localprefs.size(); i++) {
                File logFile = (File)localprefs.get(i);
                logFile.delete();
            }
        }

        Lock lock = LockRegistry.getSendLock();
        if (lock != null) {
            lock.lock();
            try {
                String filePath = currentHeartBeatFile;
        	// The record is encoded first to measure its size. currentHeartBeatFile is moved to
        	// the rolled name so later writes follow it.
        	byte[] cipherText = recorder.encode(record + "\n");
        	long cipherLength = cipherText.length;
                if (new File(filePath).length() + cipherLength >= 20480L) {
	     	    File logFile = new File(filePath);
	    	    String logFileName = nextFileName(logFile.getParent(), logFile.getName(), cipherLength);
		    filePath = logFile.getParent() + File.separator + logFileName;
		    currentHeartBeatFile = filePath;
        	}

        	File file = new File(filePath);
		boolean isLogFileExists = file.exists();
		// A file that does not exist yet gets the header. The record is re-encoded together with
		// the header and packed, replacing the bytes measured above.
		if (!isLogFileExists) {
			cipherText = encryptRecord(record);
		}

		boolean append = true;
		IoUtils.writeBytes(cipherText, file, append);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    /** 将一条心跳 record 连同日志头覆盖写入心跳文件。 */
    final File writeHeartBeat(String heartbeat) {
        File file = null;
        if (!TextUtils.isEmpty(heartbeat)) {
            Lock lock = LockRegistry.getSendLock();
            if (lock != null) {
                File dir = new File(logDir);
                // Always the fixed name heart_beat.log directly in logDir, written with append
                // false, so each call replaces the previous heartbeat. SendPolicy.shouldSend
                // recognises this name for its separate period.
                file = new File(dir, "heart_beat.log");
                lock.lock();
                try {
                    byte[] data = encryptRecord(heartbeat);
                    boolean append = false;
                    IoUtils.writeBytes(data, file, append);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }
        }

        return file;
    }

    /** 编码日志头与记录，供首次创建文件时写入。 */
    private byte[] encryptRecord(String record) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null header throws NullPointerException here; writeLog and writeHeartBeat catch and
        // print it, and nothing is written.
        String text = config.getLogHeader().concat("\n").concat(record).concat("\n");
        byte[] cipherText = recorder.encode(text);
        byte[] result = recorder.pack(cipherText);
        return result;
    }

    private String getLogFilePath(String tag) {
        String dir = logDir;
        File file = new File(dir);
        // Creates the log directory when the constructor first computes file names.
        if (!file.exists()) file.mkdirs();
        
        // An empty tag falls back to deviceTag. Dots and colons in the process name become
        // underscores. For example, process com.app:push with tag main gives
        // com_app_push_main_0.log, and nextFileName then moves to the first numbered file with
        // room.
        tag = (!TextUtils.isEmpty(tag)) ? tag : deviceTag;
        String processName = this.processName.replaceAll("[.:]", "_");
        String logFileName = processName + "_" + tag + "_" + "0" + ".log";
        logFileName = nextFileName(dir, logFileName, 0L);
        String logFilePath = dir + File.separator + logFileName;
        return logFilePath;
    }

    final boolean isLogFile(File logFile) {
        boolean isLogFile = false;
        if (logFile != null) {
            String parent = logFile.getParent();
            // Tests the parent directory path for productTag, whereas listLogFiles tests the full
            // file path. The result makes LogSender pick the storage lock instead of the send
            // lock.
            if (!TextUtils.isEmpty(parent) && parent.contains(productTag)) {
                isLogFile = true;
            }
        }
        
        return isLogFile;
    }

    final String getReportVersion() {
        return sdkVersion;
    }
}
