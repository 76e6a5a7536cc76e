/*
 * Turns the engine's raw semicolon-separated report for one file into a record line. format splits
 * the raw text into fourteen named fields and fills a missing location from the file path. When
 * autoFill is set, it also fills a missing checksum from the file's MD5. It then joins all fields
 * back after a "#D;" prefix.
 */
package com.cyroza.engine.scanner;

import android.text.TextUtils;

import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.util.StringUtils;
import com.cyroza.engine.crypto.Md5Helper;

/**
 * 引擎扫描的报告
 * <p>
 * 原始报告以分号分隔，至少14项
 */
public final class ScanReport extends BaseRecord {

	/**
	 * 文件路径
	 */
	private final String path;

	/**
	 * 原始报告
	 */
	private final String rawReport;

	private boolean autoFill;

	private String category;

	private String location;

	private String checksum;

	private String virusName;

	private String family;

	private String variant;

	private String platform;

	private String engineVersion;

	private String sigVersion;

	private String extraOne;

	private String extraTwo;

	private String extraThree;

	private String extraFour;

	private String extraFive;

	public ScanReport(String path, String rawReport) {
		this.path = path;
		this.rawReport = rawReport;
	}

	@Override
	public final String format() {
		if (!TextUtils.isEmpty(rawReport)) {
			String[] data = rawReport.split(";");
			// With fewer than 14 parts every field stays unset. Parts past the fourteenth are
			// dropped.
			if (data.length >= 14) {
				category = data[0];
				location = data[1];
				checksum = data[2];
				virusName = data[3];
				family = data[4];
				variant = data[5];
				platform = data[6];
				engineVersion = data[7];
				sigVersion = data[8];
				extraOne = data[9];
				extraTwo = data[10];
				extraThree = data[11];
				extraFour = data[12];
				extraFive = data[13];
			}
		}
		if (TextUtils.isEmpty(location) && !TextUtils.isEmpty(path)) {
			// A missing location falls back to U for paths under /data/ and S for paths under
			// /system/. Other paths leave it empty.
			if (path.startsWith("/data/")) {
				location = "U";
			}
			if (path.startsWith("/system/")) {
				location = "S";
			}
		}
		if (TextUtils.isEmpty(checksum) && autoFill) {
			checksum = Md5Helper.md5File(path);
		}
		// Null fields become empty strings, so the line always has the prefix plus 14 fields
		// joined by 13 semicolons. For example, an unparsed report for a /data/ path gives
		// "#D;;U;" followed by eleven more semicolons.
		return new StringBuilder("#D;")
				.append(StringUtils.emptyIfNull(category)).append(';')
				.append(StringUtils.emptyIfNull(location)).append(';')
				.append(StringUtils.emptyIfNull(checksum)).append(';')
				.append(StringUtils.emptyIfNull(virusName)).append(';')
				.append(StringUtils.emptyIfNull(family)).append(';')
				.append(StringUtils.emptyIfNull(variant)).append(';')
				.append(StringUtils.emptyIfNull(platform)).append(';')
				.append(StringUtils.emptyIfNull(engineVersion)).append(';')
				.append(StringUtils.emptyIfNull(sigVersion)).append(';')
				.append(StringUtils.emptyIfNull(extraOne)).append(';')
				.append(StringUtils.emptyIfNull(extraTwo)).append(';')
				.append(StringUtils.emptyIfNull(extraThree)).append(';')
				.append(StringUtils.emptyIfNull(extraFour)).append(';')
				.append(StringUtils.emptyIfNull(extraFive)).toString();
	}
}
