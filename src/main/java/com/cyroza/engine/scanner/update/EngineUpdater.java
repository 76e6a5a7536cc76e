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
	protected final String getEngineVersion3() {
		String engineVersion = "";
		// 按CPU平台选择对应的路径后缀
		String native_type = AVLA.getInstance().getCpuPlatform();
		if ("x86".equals(native_type)) {
			engineVersion = "x86";
		} else if ("x86_64".equals(native_type)) {
			engineVersion = "x86/64";
		} else if ("mips".equals(native_type)) {
			engineVersion = "mips";
		} else if ("mips64".equals(native_type)) {
			engineVersion = "mips/64";
		} else if (native_type.startsWith("arm64")) {
			engineVersion = "64";
		} else if (native_type.startsWith("armeabi-v7a")) {
			engineVersion = "v7a";
		} else if(native_type.startsWith("arm")){
			engineVersion = "";
		}else {
			engineVersion = "unknown";
		}
		return engineVersion;
	}

	@Override
	public final String getEnginePathName() {
		return AVLA.getInstance().getEngineVersion();
	}

	@Override
	public final String getDataPathName() {
		return AVLA.getInstance().getSigLibVersion();
	}

	@Override
	public int installEngine(String url, String md5) {
		return AVLA.getInstance().installPackage(url, 0, md5, null) == 1 ? 1 : -1;
	}

	@Override
	public int installSigLib(String pathAll, String pathShort, String xxx) {
		return AVLA.getInstance().installPackage(pathAll, 1, pathShort, xxx) == 1 ? 1 : -1;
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
