/*
 * A Runnable that recursively deletes one path when run, used to remove migrated legacy
 * directories off the calling thread.
 */
package com.cyroza.engine.init;

import com.cyroza.engine.util.FileUtils;

// 删除指定的路径下的文件
public final class PathCleanupTask implements Runnable {
	private final String path;

	PathCleanupTask(String path) {
		this.path = path;
	}

	@Override
	public final void run() {
		FileUtils.deleteRecursively(this.path);
	}
}
