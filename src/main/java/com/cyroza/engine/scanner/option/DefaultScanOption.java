/*
 * Scan option whose scan level starts at 2 instead of the base class's 0.
 */
package com.cyroza.engine.scanner.option;

/**
 * 默认扫描选项
 */
public final class DefaultScanOption extends ScanOption {

	public DefaultScanOption() {
		super();
		setScanLevel(2);
	}

}
