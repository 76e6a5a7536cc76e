package com.cyroza.engine.scanner.option;

/**
 * 扫描选项
 */
public class ScanOption {

	private int scanLevel;

	public ScanOption() {
	}

	/**
	 * 复制扫描选项
	 */
	public ScanOption(ScanOption other) {
		// A null source leaves scan level at 0, the same as the no-argument constructor.
		if (other != null) {
			this.scanLevel = other.scanLevel;
		}
	}

	/**
	 * Sets scan level.
	 *
	 * @param scanLevel the scan level
	 */
	public final void setScanLevel(int scanLevel) {
		this.scanLevel = scanLevel;
	}

	/**
	 * Gets scan level.
	 *
	 * @return the scan level
	 */
	public final int getScanLevel() {
		return scanLevel;
	}
}
