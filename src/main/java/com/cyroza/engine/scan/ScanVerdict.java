package com.cyroza.engine.scan;

/**
 * 扫描结束的结果
 * 
 */
public enum ScanVerdict {
	/**
	 * 失败
	 * 
	 * <p>
	 * 通常是扫描过程中出现异常
	 */
	FAILURE,
	/**
	 * 扫描过程中的到超时
	 */
	TIMEOUT,
	/**
	 * 不存在扫描
	 */
	KNF,
	/**
	 * 安全文件
	 * <p>
	 * 白名单过程
	 */
	WHITE,
	/**
	 * 危险文件
	 * <p>
	 * 黑名单过程
	 */
	BLACK,
	/**
	 * 未知的文件
	 */
	GRAY,

	/**
	 * 禁用扫描
	 */
	DISABLE,
	/**
	 * 未扫描
	 */
	MISS,

	/**
	 * 扫描特例
	 */
	INFO,
	/**
	 * 文件hash值异常
	 */
	HASH_EXCEPTION;
}
