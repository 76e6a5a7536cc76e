package com.cyroza.engine.scan;

import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.scan.config.ScanDelayConfig;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scanner.ScanEngine;

/**
 * 扫描任务抽象类
 * 
 */
public abstract class AbstractScanTask extends ScanEngine {

	public AbstractScanTask(AbstractSdkModule module, ScanDelayConfig config) {
		super(module, config);
	}

	/**
	 * 开始扫描的过程
	 * 
	 * @param source 扫描来源的内容
	 * @param handler 扫描过程处理程式
	 * @return 执行结果
	 */
	public abstract int startScan(ApkSource source, ScanHandler handler);

	/**
	 * 扫描一个文件
	 * 
	 * @param info 扫描文件输入
	 * @return 扫描结果
	 */
	public abstract ScanResult scanFile(ScanInput info);

	/**
	 * 不进行自动扫描
	 * 
	 * <p>
	 * 此方法不强制停止扫描过程
	 */
	public abstract void disableAutoScan();

	/**
	 * 取消扫描的过程
	 * 
	 * @return 执行结果
	 */
	public abstract int cancel();

	/**
	 * 暂停扫描过程
	 * 
	 * @return 执行结果
	 */
	public int pause() {
		// The default pause does nothing and reports 1. ScanControlManager overrides it to stop a
		// running scan and return 0 or -1.
		return 1;
	}

}
