/*
 * Orders log files newest first by lastModified and pushes null or missing files to the end.
 * LogStorage.listAllLogFiles uses it to sort the files it collects.
 */
package com.cyroza.engine.conf;

import java.io.File;
import java.util.Comparator;

/**
 * 日志文件排序：无效或不存在的文件排在最后；否则按最后修改时间逆序（新文件优先）。
 */
final class LogFileComparator implements Comparator {
    final LogStorage logStorage;
    LogFileComparator(LogStorage logStorage) {
        this.logStorage = logStorage;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        File file1 = (File)o1;
        File file2 = (File)o2;
        boolean next1 = file1 == null || !file1.exists();
        boolean next2 = file2 == null || !file2.exists();

        boolean notCompare = next1 && next2;
        if (notCompare) {
            return 0;
        }

        // Example: file1 modified at 200 and file2 at 100 gives compareTo = 1, negated to -1, so
        // file1 sorts first. A missing file1 gives 1 and sinks below any existing file2.
        int r = next1 ? 1 : (next2 ? -1 : Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified())) * -1);
	return r;
    }
}
