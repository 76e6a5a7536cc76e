/*
 * Supplies the antivirus module's update settings to the shared update framework. It returns the
 * av-prefixed names for the signature library, engine data and channel, and reads local versions
 * from the native engine. It also provides the install and reporting hooks. installEngine passes 0
 * and installSigLib passes 1 to the native installPackage.
 */
package com.cyroza.engine.scanner.update;

import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.security.AVLA;
import com.cyroza.engine.update.UpdateConfigBase;

public class EngineUpdater extends UpdateConfigBase {

	public EngineUpdater(EngineConfig config) {
		super(config);
	}

	@Override
	protected final String getSiglibName() {
		return "av.updateUrl.siglib";
	}

	@Override
	protected final String getDataDir() {
		return "av.updateUrl.engine";
	}

	@Override
	protected final String getProductName() {
		return "av.channel";
	}

	@Override
	protected final String getPlatformPath() {
		String platformPath = "";
		// 按CPU平台选择对应的路径后缀
		String nativeType = AVLA.getInstance().getCpuPlatform();
		// Examples: x86_64 gives x86/64, arm64-v8a gives 64, armeabi-v7a gives v7a, plain armeabi
		// gives an empty suffix, and anything unmatched gives unknown. The arm64 and armeabi-v7a
		// tests must come before the general arm prefix test.
		if ("x86".equals(nativeType)) {
			platformPath = "x86";
		} else if ("x86_64".equals(nativeType)) {
			platformPath = "x86/64";
		} else if ("mips".equals(nativeType)) {
			platformPath = "mips";
		} else if ("mips64".equals(nativeType)) {
			platformPath = "mips/64";
		} else if (nativeType.startsWith("arm64")) {
			platformPath = "64";
		} else if (nativeType.startsWith("armeabi-v7a")) {
			platformPath = "v7a";
		} else if(nativeType.startsWith("arm")){
			platformPath = "";
		}else {
			platformPath = "unknown";
		}
		return platformPath;
	}

	@Override
	public final String getLocalEngineVersion() {
		return AVLA.getInstance().getEngineVersion();
	}

	@Override
	public final String getLocalSigLibVersion() {
		return AVLA.getInstance().getSigLibVersion();
	}

	@Override
	public int installEngine(String path, String version) {
		// Only a native result of exactly 1 counts as success; every other value is reported as
		// -1.
		return AVLA.getInstance().installPackage(path, 0, version, null) == 1 ? 1 : -1;
	}

	@Override
	public int installSigLib(String path, String version, String fileType) {
		return AVLA.getInstance().installPackage(path, 1, version, fileType) == 1 ? 1 : -1;
	}

	@Override
	public void saveRecord(BaseRecord baseRecord) {
		LogManager.report(baseRecord);
	}

	@Override
	public void onUpdateStart() {
		LogManager.flushPending();
	}
}
