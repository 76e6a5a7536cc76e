/*
 * Checked exception carrying a message, thrown when a scan step fails.
 */
package com.cyroza.engine.scanner;

/**
 * 扫描异常
 */
public final class ScanException extends Exception {

	public ScanException(String message) {
		super(message);
	}

}
