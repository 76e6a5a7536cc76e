package com.cyroza.engine.data;

import java.util.List;
import java.util.Map;

/**
 * 本地资源配置
 */
public final class LocalResource {
	// 资源名称
	private String name;
	// 解压输出目录
	private String outputDir;
	// 包含目录/文件
	private List includes;
	// 排除目录/文件
	private List excludes;
	// 启用标记
	private boolean enabled;
	// 本地资源加载扩展
	private DataExtras handler;

	private Map valueMap;
	private Map extraMap;

	// 是否已经被加载
	private boolean loaded = false;

	/**
	 * 获取本地资源名称
	 * 
	 * @return 本地资源名称
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 设置本地资源名称
	 * 
	 * @see #getName()
	 * @param name 本地资源名称
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置启用标记
	 * 
	 * @param enabled 启用为true
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 获取本地资源解压输出目录
	 * 
	 * @return 本地资源解压输出目录
	 */
	public final String getOutputDir() {
		return outputDir;
	}

	/**
	 * 设置本地资源解压输出目录
	 * 
	 * @see #getOutputDir()
	 * @param outputDir 本地资源解压输出目录
	 */
	public final void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * 设置包含目录/文件
	 * 
	 * @see #getIncludes()
	 * @see #getExcludes()
	 * @param includes 包含目录/文件
	 */
	public final void setIncludes(List includes) {
		// The list is stored as given, not copied, so later changes to it by the caller show up
		// here.
		this.includes = includes;
	}

	/**
	 * 设置排除目录/文件
	 * 
	 * @see #getIncludes()
	 * @see #getExcludes()
	 * @param excludes 排除目录/文件
	 */
	public final void setExcludes(List excludes) {
		this.excludes = excludes;
	}

	/**
	 * 获取包含目录/文件
	 * 
	 * @return 包含目录/文件
	 */
	public final List getIncludes() {
		// Returns the stored list itself; changes made through it change this configuration.
		return includes;
	}

	/**
	 * 获取排除目录/文件
	 * 
	 * @return 排除目录/文件
	 */
	public final List getExcludes() {
		return excludes;
	}

	/**
	 * 是否启用
	 * 
	 * @return 如果启用返回为true
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final DataExtras getHandler() {
		return handler;
	}

	public final Map getValueMap() {
		return valueMap;
	}

	public final Map getExtraMap() {
		return extraMap;
	}

}
