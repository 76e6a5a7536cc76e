package com.cyroza.engine.scan;

import com.cyroza.engine.security.AVLScanOption;

/**
 * 扫描的代理，使用引擎的那种方式进行扫描
 * 
 */
public interface ScanDelegate {

	/**
	 * 扫描文件
	 * 
	 * @param input 扫描输入
	 * @return 返回扫描结果
	 */
	ScanResult scanFile(ScanInput input);

	/**
	 * 获取扫描引擎版本号
	 * 
	 * @return 扫描引擎版本号
	 */
	String getEngineVersion();

	/**
	 * 设置扫描选项
	 * 
	 * @see #scanFileWithOption(ScanInput, AVLScanOption)
	 * @param option 选项
	 */
	void setScanOption(AVLScanOption option);

	/**
	 * 使用特定选项来对文件执行扫描
	 * 
	 * @see #setScanOption(AVLScanOption)
	 * @param input 扫描输入
	 * @param option 扫描选项
	 * @return 如果扫描完成返回true
	 */
	boolean scanFileWithOption(ScanInput input, AVLScanOption option);

	/**
	 * 获取当前使用的病毒库版本信息
	 * 
	 * @return 病毒库版本信息
	 * 
	 * @see #getEngineVersion()
	 */
	String getSigLibVersion();

	/**
	 * 获取扫描选项标识
	 * 
	 * @return 扫描选项标识
	 * 
	 * @see #scanFileWithOption(ScanInput, AVLScanOption)
	 */
	String getScanOptionId();

}
