/*
 * Expands a list of path strings into ScanInput items, turning each directory into every regular
 * file beneath it and skipping paths that do not exist. list() builds the whole batch at once.
 * scan(listener) walks the same inputs and passes each file to listener.onItem as it is found,
 * then ends with addCount and finish carrying the file total. Both walks check the volatile
 * cancelled flag set by setCancelled, so another thread can stop them between files; onItem
 * returning false also stops scan.
 */
package com.cyroza.engine.api;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scan.source.ScanListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件收集器。
 * <p>将传入的路径列表展开为单个文件路径。
 * 目录会被递归遍历；普通文件直接添加。
 * <p>支持取消操作 —— 在递归遍历过程中定期检查。
 */
public final class FileCollector implements ApkSource {

    /** 为每个输入设置的模式值（仅在大于 0 时设置）。 */
    private int priority;

    /** 原始输入路径列表。 */
    private final List listed;

    /** 取消标志。 */
    private volatile boolean cancelled;

    /**
     * @param files 文件/目录路径列表（可为 null）
     */
    public FileCollector(final List files) {
        // A null argument leaves listed null, which list and scan treat as an empty list.
        // Otherwise the list is copied, so later edits to the caller's list do not change what is
        // scanned. Elements are cast to String when walked, so any other type throws
        // ClassCastException.
        if (files == null) {
            listed = null;
        } else {
            listed = new ArrayList(files);
        }
    }

    /**
     * 递归收集某目录下所有文件的完整路径。
     */
    private List listFilesRecursively(File dir) {
        // listFiles returns null when dir cannot be read or is not a directory; that case and an
        // empty directory both give an empty immutable list.
        File[] children = dir.listFiles();
        // null-safe
        if (children == null || children.length == 0) {
            return Collections.emptyList();
        }
        List result = new ArrayList();
        for (File child : children) {
            if (cancelled) {
                // Cancelling keeps the paths gathered so far, and each enclosing call appends them
                // and stops at its own next check.
                return result;
            }
            if (child.isFile()) {
                result.add(child.getAbsolutePath());
            } else if (child.isDirectory()) {
                result.addAll(listFilesRecursively(child));
            }
        }
        return result;
    }

    /**
     * 递归地把目录下的每个文件交给 listener，返回收集的文件路径列表；
     * 取消或 listener 要求停止时返回 null。
     */
    private List filterFiles(File dir, ScanListener listener) {
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            return Collections.emptyList();
        }
        List collected = new ArrayList();
        for (File child : children) {
            if (cancelled) {
                // Null, not an empty list, signals a stop, so callers can tell a stop from an
                // empty directory and pass it up unchanged.
                return null;
            }
            if (child.isFile()) {
                String path = child.getAbsolutePath();
                ScanInput input = new ScanInput();
                input.setFilePath(path);
                applyPriority(input);
                // 先通知 listener，再保存路径
                boolean shouldContinue = listener.onItem(input);
                if (!shouldContinue) {
                    return null;
                }
                // The path is recorded only after onItem returns true, so a file that stops the
                // scan is not counted.
                collected.add(path);
            } else if (child.isDirectory()) {
                List nested = filterFiles(child, listener);
                if (nested == null) {
                    return null;
                }
                collected.addAll(nested);
            }
        }
        return collected;
    }

    private void applyPriority(ScanInput input) {
        // At the default priority of 0 no setMode call is made.
        if (priority > 0) {
            input.setMode(priority);
        }
    }

    // ── ApkSource implementation ───────────────────────────────

    @Override
    public List list() {
        if (listed == null || listed.isEmpty()) {
            return Collections.emptyList();
        }
        List result = new ArrayList();
        for (Object obj : listed) {
            if (cancelled) {
                break;
            }
            String path = (String) obj;
            File f = new File(path);
            if (!f.exists()) {
                // 跳过不存在的路径
                continue;
            }
            if (f.isDirectory()) {
                List files = listFilesRecursively(f);
                for (Object fObj : files) {
                    String filePath = (String) fObj;
                    ScanInput input = new ScanInput();
                    input.setFilePath(filePath);
                    applyPriority(input);
                    result.add(input);
                }
            } else if (f.isFile()) {
                ScanInput input = new ScanInput();
                input.setFilePath(path);
                applyPriority(input);
                result.add(input);
            }
        }
        return result;
    }

    @Override
    public void scan(final ScanListener listener) {
        listener.start();
        if (listed == null || listed.isEmpty()) {
            listener.addCount(0);
            listener.finish(0);
            return;
        }
        int totalCount = 0;
        for (Object obj : listed) {
            // A cancel, a null from filterFiles or a false onItem ends the scan without addCount
            // or finish being called.
            if (cancelled) {
                return;
            }
            String path = (String) obj;
            File f = new File(path);
            if (!f.exists()) {
                // 跳过不存在的路径，无需记录
                continue;
            }
            if (f.isDirectory()) {
                List filtered = filterFiles(f, listener);
                if (filtered == null) {
                    return;
                }
                // For example, a directory holding three files followed by a plain file path gives
                // a total of 4, reported to both addCount and finish.
                totalCount += filtered.size();
            } else if (f.isFile()) {
                ScanInput input = new ScanInput();
                input.setFilePath(path);
                applyPriority(input);
                boolean shouldContinue = listener.onItem(input);
                totalCount++;
                if (!shouldContinue) {
                    return;
                }
            }
        }
        listener.addCount(totalCount);
        listener.finish(totalCount);
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
