/*
 * Adapts ScanControlManager's engine methods to ScanDelegate. It keeps the AVLScanOption that
 * applyScanOption pushes in and uses it for each scanFile call. Engine and signature versions come
 * from the AVLA singleton.
 */
package com.cyroza.engine.scan;

import com.cyroza.engine.scanner.ScanException;
import com.cyroza.engine.security.AVLA;
import com.cyroza.engine.security.AVLScanOption;

final class ScanDelegateImpl implements ScanDelegate {
	final ScanControlManager owner;
	// 扫描选项
	private AVLScanOption scanOption;

	ScanDelegateImpl(ScanControlManager owner) {
		this.owner = owner;
	}

	@Override
	public final ScanResult scanFile(ScanInput input) {
		// setVirusName derives the verdict: an empty name yields GRAY, a name starting with White
		// yields WHITE, and any other name yields BLACK.
		String virusName = owner.scanFile(input.getFilePath(), scanOption);
		ScanResult output = new ScanResult(input);
		output.setVirusName(virusName);
		return output;
	}

	@Override
	public final String getEngineVersion() {
		return AVLA.getInstance().getEngineVersion();
	}

	@Override
	public final void setScanOption(AVLScanOption option) {
		scanOption = option;
	}

	@Override
	public final boolean scanFileWithOption(ScanInput input, AVLScanOption option) {
		// Only ScanException is turned into false; other exceptions propagate.
		try {
			owner.scanWithEngine(input.getFilePath(), option);
			return true;
		} catch (ScanException e) {

		}

		return false;
	}

	@Override
	public final String getSigLibVersion() {
		return AVLA.getInstance().getSigLibVersion();
	}

	@Override
	public final String getScanOptionId() {
		return scanOption == null ? null : scanOption.getOptionId();
	}

}
