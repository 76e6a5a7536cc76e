/*
 * Contract for turning one string into another by an implementation-defined rule.
 */
package com.cyroza.engine.scan.core.extra;

public interface StringTransformer {
	
	/**
	 * 变换字符串指定规则的文件
	 */
	 String transform(String src);
	
}
