/*
 * Filename filter that rejects any name in its exclusion list, which holds only "sdk_log", so
 * clearDirectory keeps the log directory.
 */
package com.cyroza.engine.data;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

final class LogExcludeFilter implements FilenameFilter {
	private final List excludedNames;
	{
		// 删除时跳过日志目录
		this.excludedNames = new ArrayList();
		this.excludedNames.add("sdk_log");
	}

	public final boolean accept(File dir, String name) {
		return this.excludedNames == null || this.excludedNames.isEmpty()
				|| !this.excludedNames.contains(name);
	}

}
