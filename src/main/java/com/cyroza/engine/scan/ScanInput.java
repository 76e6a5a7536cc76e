package com.cyroza.engine.scan;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.cyroza.engine.util.Logger;
import com.cyroza.engine.crypto.Md5Helper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Input for one scan. extras is a ConcurrentHashMap, which rejects null keys and values, so
 * putExtra drops empty ones.
 */
public class ScanInput {

	/**
	 * 扫描文件路径
	 */
	private String filePath;

	/**
	 * 扫描文件名称
	 */
	private String fileName;

	/**
	 * 扫描文件的父路径
	 */
	private String directoryPath;

	/**
	 * 扫描文件的Hash值
	 */
	private String fileHash;

	/**
	 * 是否忽略缓存
	 */
	private boolean ignoreCache;

	/**
	 * 文件的所有者(UID)
	 */
	private int uid;

	/**
	 * 是否递归扫描
	 */
	private boolean recursive;

	/**
	 * 目标Package信息
	 */
	private PackageInfo packageInfo;

	/**
	 * 安装标记
	 * <p>
	 * 被扫描所对应的安装标记
	 */
	private int flags;

	/**
	 * 来源
	 */
	private String source;

	/**
	 * 实际的权限信息
	 * <p>
	 * filePath对应的mode
	 */
	private int mode;

	/**
	 * 其他信息保存在这里
	 */
	private final Map extras = new ConcurrentHashMap();

	/**
	 * 安全的字符串转为整数类型。捕捉转换中的异常，当转换失败时，返回0
	 * 
	 * @param intStr 待转换整型的字符串
	 * @return 如果转换成功，返回字符串对应的整数值，若转换失败，返回0
	 */
	private static int parseIntOrZero(String intStr) {
		// Null, empty and non-numeric text all give 0, as do values outside the int range, so 0
		// cannot be told apart from a missing value.
		int ret = 0;
		if (!TextUtils.isEmpty(intStr)) {
			try {
				ret = Integer.parseInt(intStr);
			} catch (NumberFormatException e) {
				Logger.logException("ScanInput", "catch NumberFormatException:", e);
			}
		}
		return ret;
	}

	/**
	 * 安全的字符串转为Long类型。捕捉转换中的异常，当转换失败时，返回0
	 * 
	 * @param longStr 待转换Long型的字符串
	 * @return 如果转换成功，返回字符串对应的Long值，若转换失败，返回0
	 */
	private static long parseLongOrZero(String longStr) {
		long ret = 0;
		if (!TextUtils.isEmpty(longStr)) {
			try {
				ret = Long.parseLong(longStr);
			} catch (NumberFormatException e) {
				Logger.logException("ScanInput", "catch NumberFormatException:", e);
			}
		}
		return ret;
	}

	/**
	 * 设置安装标记
	 * 
	 * @param flags 安装标记
	 * @see #getFlags()
	 */
	public final void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * 设置包的完整信息
	 * 
	 * @param packageInfo 包的信息
	 * 
	 * @see #getPackageInfo()
	 */
	public final void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	/**
	 * 设置扫描的目标
	 * 
	 * <p>
	 * 可以是一个文件或者是一个文件夹
	 * 
	 * @param filePath 扫描的目标
	 * @see #getFilePath()
	 */
	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * 设置外部数据
	 * <p>
	 * 键或值为空时不保存
	 * 
	 * @param key 键
	 * @param value 值
	 * 
	 * @see #getExtra(String)
	 */
	public final void putExtra(String key, String value) {
		// Only null or "" is dropped; whitespace such as " " is stored.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			return;
		}
		extras.put(key, value);
	}

	/**
	 * 设置是否进行递归扫描
	 * 
	 * <p>
	 * 默认是不进行递归扫描的
	 * 
	 * @param recursive 如果进行递归扫描标记为true
	 * 
	 * @see #isRecursive()
	 */
	public final void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * 计算扫描文件的hash值
	 * 
	 * <p>
	 * 注意：当扫描对象不是一个文件或者这个文件不存在时计算失败。
	 * 
	 * @return 是否计算成功；true：成功，false：失败
	 */
	public final boolean computeFileHash() {
		// This is not a content hash. It is the MD5 of the path plus the hex length plus the hex
		// modification time. For example, path /a/b with length 255 and mtime 16 hashes
		// "/a/bff10". A hash already set is kept, and true is returned without checking the file.
		String hash = null;
		if (TextUtils.isEmpty(fileHash)) {
			String path = filePath;
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				long modifyMs = 0;
				long length = 0;
				// exists() is also true for directories, so a directory path gets a value too. A
				// missing path sets fileHash to null and returns false.
				if (file.exists()) {
					modifyMs = file.lastModified();
					length = file.length();
					StringBuilder buffer = new StringBuilder(path);
					buffer.append(Long.toHexString(length)).append(Long.toHexString(modifyMs));
					hash = Md5Helper.md5Text(buffer.toString());
				}
			}
			fileHash = hash;
			return !TextUtils.isEmpty(fileHash);
		}

		return true;
	}

	/**
	 * 获取扫描的路径
	 * 
	 * @return 扫描的路径
	 */
	public final String getFilePath() {
		return filePath;
	}

	/**
	 * 设置UID
	 * 
	 * @param uid 这个被扫描UID
	 * 
	 * @see #getUid()
	 */
	public final void setUid(int uid) {
		this.uid = uid;
	}

	/**
	 * 设置扫描的文件名
	 * 
	 * @param fileName 文件名
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 设置是否忽略缓存，进行扫描
	 * 
	 * <p>
	 * 默认是不忽略缓存机制。
	 * 
	 * @param ignore 若需忽略扫描缓存机制，设为true
	 */
	public final void setIgnoreCache(boolean ignore) {
		ignoreCache = ignore;
	}

	/**
	 * 获取扫描文件的名称
	 * 
	 * @return 扫描文件的名称
	 */
	public final String getFileName() {
		return fileName;
	}

	/**
	 * 设置扫描的权限
	 * 
	 * @param mode 被扫描者的权限
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * 设置扫描文件的所属目录
	 * 
	 * @param dirPath 所属目录
	 */
	public final void setDirectoryPath(String dirPath) {
		directoryPath = dirPath;
	}

	/**
	 * 获取扫描文件的所属目录
	 * 
	 * @return 扫描文件的所属目录
	 */
	public final String getDirectoryPath() {
		return directoryPath;
	}

	/**
	 * 设置扫描文件的特征值
	 * 
	 * @param hash 文件的标记
	 */
	public final void setFileHash(String hash) {
		fileHash = hash;
	}

	/**
	 * 获取扫描文件的文件特征值
	 * 
	 * @return 扫描文件的特征值
	 */
	public final String getFileHash() {
		return fileHash;
	}

	/**
	 * 获取对应键值的外部字符串
	 * 
	 * @param key 对应的键
	 * @return 对应的字符串
	 * 
	 * @see #putExtra(String, String)
	 * @see #getIntExtra(String)
	 * @see #getLongExtra(String)
	 */
	public final String getExtra(String key) {
		// An empty key returns "", while an absent key returns null; getIntExtra and getLongExtra
		// give 0 for both.
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		return (String) extras.get(key);
	}

	/**
	 * 获取对应的键值整型
	 * 
	 * <p>
	 * 只是获取对应键值的字符串，并转为整型返回。
	 * 若转换过程中有异常，则返回0
	 * 
	 * @param key 对应的键
	 * 
	 * @return 键对应的值
	 * @see #getExtra(String)
	 * @see #getLongExtra(String)
	 */
	public final int getIntExtra(String key) {
		String content = getExtra(key);
		return parseIntOrZero(content);
	}

	/**
	 * 是否递归扫描
	 * 
	 * <p>
	 * 默认是不进行递归扫描的
	 * 
	 * @return 若设置了递归扫描，则返回true
	 */
	public final boolean isRecursive() {
		return recursive;
	}

	/**
	 * 获取对应的键值长整型
	 * 
	 * <p>
	 * 只是获取对应键值的字符串，转为Long并返回。
	 * 若转换过程中有异常，则返回0L
	 * 
	 * @param key 键
	 * @return 键对应的值
	 * @see #getExtra(String)
	 * @see #getIntExtra(String)
	 */
	public final long getLongExtra(String key) {
		String content = getExtra(key);
		return parseLongOrZero(content);
	}

	/**
	 * 获取外部字典
	 * <p>
	 * 包含到指定的所有键值对
	 * 
	 * @return 字典
	 */
	protected final Map getExtras() {
		// Returns the live map; ScanResult fills its own extras through this.
		return extras;
	}

	/**
	 * 获取目标Package信息
	 * 
	 * @return 目标Package信息
	 * 
	 * @see #setPackageInfo(android.content.pm.PackageInfo)
	 */
	public final PackageInfo getPackageInfo() {
		return packageInfo;
	}

	/**
	 * 设置来源标记
	 * 
	 * @param source 来源标记
	 * 
	 * @see #getSource()
	 */
	public final void setSource(String source) {
		this.source = source;
	}

	/**
	 * 获取扫描文件安装标记
	 * 
	 * @return 安装标记
	 */
	public final int getFlags() {
		return flags;
	}

	/**
	 * 获取扫描文件的来源
	 * 
	 * @return 扫描文件的来源
	 */
	public final String getSource() {
		return source;
	}

	/**
	 * 获取所属UID
	 * 
	 * @return 所属UID
	 * 
	 * @see #setUid(int)
	 */
	public final int getUid() {
		return uid;
	}

	/**
	 * 获取实际的扫描目标权限
	 * 
	 * @return 实际的权限信息
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * 是否忽略缓存
	 * 
	 * @return 如果忽略缓存机制，返回为true
	 */
	public final boolean isIgnoreCache() {
		return ignoreCache;
	}
}
