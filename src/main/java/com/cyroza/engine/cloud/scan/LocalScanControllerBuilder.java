/*
 * Gathers the scanner, scan configuration and thread count into a LocalScanController created in
 * the constructor. build checks that each is set before returning it. build returns the same
 * instance every time, so setter calls made after build still change a controller already handed
 * out.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.scan.ScanDelegate;
import com.cyroza.engine.scan.config.ScanConfig;

/**
 * 负责配置并生成{@link LocalScanController}对象
 * 
 */
public final class LocalScanControllerBuilder {
	/** 用于生成{@link LocalScanController}对象的实例 */
	private final LocalScanController controller;

	/**
	 * 初始化构造器
	 * @param config 引擎统一配置
	 */
	public LocalScanControllerBuilder(final EngineConfig config) {
		this.controller = new LocalScanController(config);
	}

	/**
	 * 使用默认线程数(3)
	 * @return 构造器自身
	 */
	public final LocalScanControllerBuilder useDefaultThreads() {
		this.controller.threadCount = 3;
		return this;
	}
	
	/**
	 * 设置AVL引擎作为本地云操作的结果后备
	 * @param scanner 后备引擎实现
	 * @return 构造器自身
	 */
	public final LocalScanControllerBuilder setScanner(final ScanDelegate scanner) {
		this.controller.scanner = scanner;
		return this;
	}

	/**
	 * 设置扫描配置信息
	 * @param scanConfig 扫描配置信息
	 * @return 构造器自身
	 */
	public final LocalScanControllerBuilder setScanConfig(final ScanConfig scanConfig) {
		this.controller.scanConfig = scanConfig;
		return this;
	}

	/**
	 * 用于验证并生成{@link LocalScanController}对象
	 * @return LocalScanController对象
	 */
	public final LocalScanController build() {
		// The context comes from EngineConfig in the controller's constructor, so a config without
		// one fails here.
		if (this.controller.context == null) {
			throw new IllegalArgumentException("context is unset");
		}

		if (this.controller.scanner == null) {
			throw new IllegalArgumentException("scanner impl is unset");
		}

		if (this.controller.scanConfig == null) {
			throw new IllegalArgumentException("scanner config is unset");
		}
		
		// A thread count of zero or less falls back to 3, the same value as useDefaultThreads.
		if (this.controller.threadCount <= 0) {
			this.controller.threadCount = 3;
		}
		
		return this.controller;
	}
}
