package com.cyroza.engine.scan;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.scan.config.flags.ExtraMask;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.util.ThreatClassifier;

import java.util.Iterator;
import java.util.List;

/**
 * The result extends the input so fields and extras copied from it travel with the verdict.
 */
public final class ScanResult extends ScanInput {
	/**
	 * 扫描的病毒名称
	 */
	private String virusName;

	/**
	 * 开始时间
	 */
	private long startTime;

	/**
	 * 扫描的耗时
	 * <p>
	 * 毫秒为单位
	 */
	private long duration;

	/**
	 * 完成时间
	 */
	private long endTime;

	/**
	 * 病毒名对应的分类值
	 */
	private int virusId;

	/**
	 * 扫描文件的状态
	 */
	private ScanVerdict verdict;

	/**
	 * 扫描文件的类型
	 */
	private int fileType;

	/**
	 * 扫描文件的等级
	 */
	private int riskLevel;
	private String versionName;

	/**
	 * 如何处理
	 * 
	 * <p>
	 * 对风险文件的处理方法
	 */
	private int action;

	/**
	 * 是否被上报过
	 */
	private boolean reported;

	/**
	 * 结果情况
	 */
	private int resultFlags;

	/**
	 * 默认的构造方法
	 */
	public ScanResult() {
	}

	/**
	 * 经过输入创建一个新的结果
	 * 
	 * @param input 扫描输入
	 */
	public ScanResult(ScanInput input) {
		// Copies the input fields except uid and source. Extras are copied into this result's own
		// map.
		setIgnoreCache(input.isIgnoreCache());
		setFilePath(input.getFilePath());
		setFileName(input.getFileName());
		setDirectoryPath(input.getDirectoryPath());
		setFileHash(input.getFileHash());
		setRecursive(input.isRecursive());
		this.setPackageInfo(input.getPackageInfo());
		setFlags(input.getFlags());
		setMode(input.getMode());
		getExtras().putAll(input.getExtras());
	}

	/**
	 * A WHITE verdict is never changed. Otherwise an empty name gives GRAY, a name starting with
	 * "White" gives WHITE, and any other name gives BLACK with virusId from ThreatClassifier.
	 */
	private void resolveVerdict() {
		if (verdict == ScanVerdict.WHITE) {
			// 白名单处理过程
		} else if (TextUtils.isEmpty(virusName)) {
			// 未知
			verdict = ScanVerdict.GRAY;
		} else if (virusName.startsWith("White")) {
			// 以 White 开头
			verdict = ScanVerdict.WHITE;
		} else {
			// 黑名单
			verdict = ScanVerdict.BLACK;
			virusId = ThreatClassifier.classify(virusName);
		}
	}

	/**
	 * 更新扫描后的处理方式
	 * 
	 * @param optionFlags 选项标记
	 * @param resultType 结果类型
	 * @param handled 是否设置处理方式
	 */
	public final void updateAction(int optionFlags, int resultType, boolean handled) {
		// resultType 0x2 sets resultFlags to 0x2. resultType 0x4 sets 0x4 only if optionFlags has
		// bit 0x4, and 0x2 otherwise. For example, (0x5, 0x4, true) gives action 0x2 and
		// resultFlags 0x4. Other result types change nothing.
		if (resultType == 0x2) {
			if (handled) {
				action = 0x1;
			}
			resultFlags = 0x2;
		} else if (resultType == 0x4) {
			if (handled) {
				action = 0x2;
			}
			if ((optionFlags & 0x4) != 0) {
				resultFlags = 0x4;
			} else {
				resultFlags = 0x2;
			}
		}
	}

	/**
	 * 设置扫描结束的时间
	 * 
	 * @param time 结束时间
	 */
	public final void setEndTime(long time) {
		endTime = time;
	}

	/**
	 * 获取结束时间
	 * 
	 * @return 结束时间
	 */
	public final Long getEndTime() {
		return endTime;
	}

	/**
	 * 上报扫描内容
	 * 
	 * @param context 上下文
	 * @param scanMask 上报内容
	 */
	public final void reportTo(Context context, ExtraMask scanMask) {
		// The verdict is worked out again so a value given to setVerdict after the name is checked
		// against the name before certificate info is filled.
		resolveVerdict();
		ExtraUtil.fillCertInfo(context, this, scanMask);
	}

	/**
	 * 复制输入信息到另一个
	 * 
	 * <p>
	 * 仅复制空内容到input
	 * 
	 * @param input 接收的目标
	 * @param keySet 复制外部项目
	 */
	public final void copyInputTo(ScanInput input, List keySet) {
		// Only empty fields of input are filled; values already there are kept. Each listed key
		// goes through putExtra, so keys with no value here are skipped.
		if (TextUtils.isEmpty(input.getFilePath())) {
			input.setFilePath(getFilePath());
		}
		if (TextUtils.isEmpty(input.getFileName())) {
			input.setFileName(getFileName());
		}
		if (TextUtils.isEmpty(input.getDirectoryPath())) {
			input.setDirectoryPath(getDirectoryPath());
		}
		if (TextUtils.isEmpty(input.getFileHash())) {
			input.setFileHash(getFileHash());
		}
		if (!keySet.isEmpty()) {
			Iterator iterator = keySet.iterator();
			String key;
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				input.putExtra(key, getExtra(key));
			}
		}
	}

	/**
	 * 设置扫描结果状态
	 * 
	 * @param verdict 扫描结果状态
	 * @see #getVerdict()
	 */
	public final void setVerdict(ScanVerdict verdict) {
		this.verdict = verdict;
	}

	/**
	 * 设置开始扫描时间
	 * 
	 * @param time 开始扫描时间
	 */
	public final void setStartTime(long time) {
		startTime = time;
	}

	/**
	 * 获取开始扫描时间值
	 * 
	 * @return 开始扫描时间
	 */
	public final Long getStartTime() {
		return startTime;
	}

	/**
	 * 设置扫描过程用时
	 * 
	 * @param duration 扫描过程用时毫秒数
	 */
	public final void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * 设置扫描的文件类型
	 * 
	 * @param fileType 文件类型
	 * @see #getFileType()
	 */
	public final void setFileType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 * 设置扫描所得风险等级
	 * 
	 * @param riskLevel 风险等级
	 */
	public final int getDangerLevel() {
		return riskLevel;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public final void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	/**
	 * 设置扫描出的病毒名
	 * 
	 * @param name 病毒名
	 * @see #getVirusName()
	 */
	public final void setVirusName(String name) {
		// The verdict follows the name at once; calling setVerdict(WHITE) before this keeps a
		// whitelist result.
		this.virusName = name;
		resolveVerdict();
	}

	/**
	 * 获取扫描的病毒名
	 * 
	 * @return 扫描的病毒名
	 */
	public final String getVirusName() {
		return virusName;
	}

	public final int getVirusId() {
		return virusId;
	}

	public final ScanVerdict getVerdict() {
		return verdict;
	}

	/**
	 * 获取扫描的耗时
	 * 
	 * @return 扫描的耗时
	 */
	public final long getDuration() {
		return duration;
	}

	/**
	 * 获取扫描文件的类型
	 * 
	 * @return 扫描文件的类型
	 */
	public final int getFileType() {
		return fileType;
	}

	public final int getAction() {
		return action;
	}

	public final boolean isReported() {
		return reported;
	}

	public final void markReported() {
		reported = true;
	}

	public final int getResultFlags() {
		return resultFlags;
	}

}
