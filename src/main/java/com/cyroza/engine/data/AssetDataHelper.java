/*
 * Extracts a packaged asset zip into an output directory and works out which entries to pass to
 * AssetReader.unzip. initAssetsData returns early when the SDK version stored in SharedPrefs
 * matches the current one and every excluded path exists. Otherwise it builds a list from the
 * resource's includes, the DataExtras items, and the data sets whose bundled version in the zip's
 * sdk_conf/version.conf compares at or below the local one. It unzips, optionally selects native
 * libraries for the reader's ABI, and saves the current SDK version only on success. unzipAssets
 * and clearDirectory are standalone helpers for a full extraction and for wiping a directory while
 * keeping its log folder.
 */
package com.cyroza.engine.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.util.AssetReader;
import com.cyroza.engine.util.FileUtils;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetDataHelper {

	/**
	 * 读取每个调用配置时已解压出来的版本配置文件传入的路径获得版本号
	 */
	private static String readVersionFile(final String nativeDir,
			final String dirPath) {
		// Returns "" when either part is empty; otherwise returns whatever FileUtils.readFirstLine
		// gives for nativeDir/dirPath.
		String version = "";

		if (TextUtils.isEmpty(nativeDir) || TextUtils.isEmpty(dirPath)) {
			return version;
		}

		String realPath = new File(nativeDir, dirPath).getAbsolutePath();
		version = FileUtils.readFirstLine(realPath);

		return version;
	}

	private static String decryptString(final byte[] bytes) {
		String decString = "";
		byte[] secretBytes = {};
		// The key and the cipher transformation name are kept as masked byte arrays and restored
		// with xorBytes before use. Every encoding or cipher exception is swallowed, leaving the
		// result "".
		secretBytes = xorBytes(secretBytes);
		SecretKeySpec secretSpec = new SecretKeySpec(secretBytes, "AES");

		try {
			byte[] transBytes = {};
			transBytes = xorBytes(transBytes);
			Cipher cipher = Cipher.getInstance(new String(transBytes, "UTF-8"));
			cipher.init(Cipher.DECRYPT_MODE, secretSpec);
			byte[] result = cipher.doFinal(bytes);
			decString = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException ignored) {
		} catch (NoSuchPaddingException ignored) {
		} catch (InvalidKeyException ignored) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}

		return decString;
	}

	private static byte[] readFileBytes(final File file) {
		byte[] bytes;
		// Missing, non-regular or unreadable files, and read errors, all produce an empty array
		// rather than an exception.
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				bytes = IoUtils.readBytes(file);

			} catch (IOException ignored) {
				bytes = new byte[] {};
			}

		} else {
			bytes = new byte[] {};
		}

		return bytes;
	}

	/**
	 * Collects every file below root/url/url/ except paths containing "liscense.conf", and makes
	 * each one relative by cutting the root plus one separator. For example, root "/data/x" gives
	 * rootLength 8, so "/data/x/url/url/a.db" becomes "url/url/a.db".
	 */
	private static List collectUrlFiles(final EngineConfig config) {
		List allList = collectFiles(new File(config.getRootDir(),
				"url/url/"), new ArrayList());
		List urlList = new ArrayList();
		String filePath = "";
		int rootLength = config.getRootDir().length() + 1;
		for (Iterator iterator = allList.iterator(); iterator.hasNext();) {
			filePath = (String) iterator.next();
			if (filePath.contains("liscense.conf")) {
				continue;
			}
			urlList.add(filePath.substring(rootLength));
		}

		return urlList;
	}

	/**
	 * Depth-first walk that appends file paths into the caller's list and returns that same list.
	 * A directory whose listFiles returns null contributes nothing.
	 */
	private static List collectFiles(final File dir, final List list) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				boolean isDir = file.isDirectory();
				if (isDir) {
					collectFiles(file, list);
				} else {
					list.add(file.getPath());
				}
			}

		}
		return list;
	}

	/**
	 * Reads sdk_conf/version.conf from inside the named asset and flattens its top-level JSON
	 * object into a key-to-string map. A null context, empty name or missing entry gives an empty
	 * immutable map.
	 */
	private static Map loadVersionMap(final Context context,
			final String name, final AssetReader reader) {
		Map map;
		if (context == null || TextUtils.isEmpty(name)) {
			map = Collections.emptyMap();
			return map;
		}
		AssetManager assetManager = context.getAssets();
		String versionContent = reader.readEntry(assetManager, name,
				"sdk_conf/version.conf");
		if (versionContent == null) {
			map = Collections.emptyMap();
			return map;
		}

		map = Collections.emptyMap();
		try {
			JSONObject jo = new JSONObject(versionContent);
			String temp;
			temp = "";
			map = new HashMap();
			// The put sits in the loop's update clause, so it runs after the body has fetched the
			// key. A JSONException partway through leaves the entries added so far; a parse
			// failure leaves the empty map.
			for (Iterator it = jo.keys(); it.hasNext(); map.put(temp, jo
					.getString(temp))) {
				temp = (String) it.next();
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Removes plain files, recurses into subdirectories, then removes the directory itself.
	 * Nothing is deleted when listFiles returns null.
	 */
	private static void deleteRecursively(final File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0, len = files.length; i < len; i++) {
				File file = files[i];
				if (file.isFile())
					file.delete();
				else if (file.isDirectory())
					deleteRecursively(file);

			}

			dir.delete();
		}
	}

	/**
	 * Returns a new array with each byte XORed with 0x50, leaving the input untouched. Applying it
	 * twice restores the input, e.g. 0x41 becomes 0x11 and back to 0x41.
	 */
	private static byte[] xorBytes(final byte[] src) {
		byte[] xorData = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			xorData[i] = (byte) (src[i] ^ 0x50);
		}
		return xorData;
	}

	/**
	 * 删除目录下除日志目录以外的所有文件.
	 * 
	 * @param path
	 */
	public static void clearDirectory(final String path) {
		// LogExcludeFilter filters only the top-level listing, so an "sdk_log" entry directly
		// under path survives. deleteRecursively applies no filter, so same-named entries deeper
		// down are removed.
		if (TextUtils.isEmpty(path)) {
			return;
		} else {
			File file = new File(path);
			if (file.exists()) {
				File[] files = file.listFiles(new LogExcludeFilter());
				if (files != null && files.length != 0) {
					File[] entries = files;
					int count = entries.length;
					int i = 0;
					while (i < count) {
						File f = entries[i];
						if (f.exists()) {
							if (f.isFile()) {
								f.delete();
							} else {
								deleteRecursively(f);
							}
						}
						i++;
					}
				}
			}
		}
	}

	/**
	 * Walks the asset versions in tmpMap and looks up each key in mapVersion, the local versions.
	 * Null mapVersion does nothing, and keys with an empty asset version or no local entry are
	 * skipped. An empty local version leaves sign at 1, so the key is not added. Otherwise the key
	 * goes into diff when compareVersions(asset, local) returns zero or less.
	 */
	private static void collectOutdatedEntries(final Map mapVersion,
			final Map tmpMap, final List diff) {
		if (mapVersion == null) {
			return;
		}
		Iterator key = tmpMap.keySet().iterator();
		String keyItem = "";
		String lastVersion;
		while (key.hasNext()) {
			keyItem = (String) key.next();

			if (!keyItem.endsWith(".model") && !keyItem.endsWith("")) {
				continue;
			}

			lastVersion = (String) tmpMap.get(keyItem);

			if (TextUtils.isEmpty(lastVersion)) {

				continue;
			}
			String localVersion = null;
			if (mapVersion != null) {
				localVersion = (String) mapVersion.get(keyItem);
			} else {
				localVersion = null;
			}

			if (localVersion == null) {

				continue;
			}
			int sign = 1;
			if (!TextUtils.isEmpty(localVersion)) {
				sign = StringUtils.compareVersions(lastVersion, localVersion);
			}
			// 最新文档比当前版本小
			if (sign <= 0) {
				diff.add("" + keyItem);
			}
		}
	}

	/**
	 * Streams a zip from assets into path, creating path first. Returns true only if every entry
	 * was processed without an exception; otherwise the exception is printed and false returned.
	 */
	public static boolean unzipAssets(final Context context,
			final String zipName, final String path) {
		boolean result = false;
		InputStream is = null;
		ZipInputStream zis = null;

		try {
			File tmpFile = new File(path);
			String ctx = null;
			FileOutputStream fos;
			File file;
			byte data[];
			if (!tmpFile.exists()) {
				tmpFile.mkdirs();
			}
			AssetManager assetManager = context.getAssets();
			is = assetManager.open(zipName);

			zis = new ZipInputStream(is);
			ZipEntry ze;
			ze = zis.getNextEntry();

			// A single 1 MiB buffer (0x100000 bytes) is reused for copying every entry.
			data = new byte[0x100000];
			int count;
			String filename;
			// The canonical target path is the prefix each entry must keep after resolution. An
			// entry such as "../a.txt" resolves outside the target and is skipped.
			ctx = new File(path).getCanonicalPath();
			fos = null;
			while (ze != null) {

				// 获取文件，可能为文件或者文件夹
				// zipentry getName可能包含非法的路径名字
				filename = ze.getName();
				file = new File(ctx, filename);
				// 判断是否已非法目录方式存在的
				if (!file.getCanonicalPath().startsWith(ctx)) {

					ze = zis.getNextEntry();
					continue;
				}

				// 以zip包中的文件路径，创建面对解压目录中的文件
				// 如果是文件夹就先创建
				if (ze.isDirectory()) {

					file.mkdirs();
				} else { // 文件的话就创建文件夹

					File parent = file.getParentFile();
					// The parent directory must exist before FileOutputStream can create the file.
					parent.mkdirs(); // 小心容易忽略的细节--创建文件
					// An existing file is deleted; the FileOutputStream below then recreates it
					// empty.
					if (file.exists()) {

						file.delete();
					} else {

						file.createNewFile();
					}
					// 将文件内容读出来到该文件中
					try {
						fos = new FileOutputStream(file);

						// ZipInputStream.read returns -1 at the end of the current entry, so
						// copying stops at the entry boundary.
						while ((count = zis.read(data)) > 0) {
							fos.write(data, 0, count);
						}
					} finally {
						// Each entry's stream is closed even when a write fails; the exception
						// then reaches the outer catch.
						IoUtils.closeQuietly(fos);
					}
				}
				// 结束一项，继续读取条目
				ze = zis.getNextEntry();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(zis);
			IoUtils.closeQuietly(is);
		}

		return result;

	}
	
	
    /**
     * 初始化资源数据
     * @param config EngineConfig
     * @param reader AssetReader
     * @param resource LocalResource
     */
    public static boolean initAssetsData(final EngineConfig config, final AssetReader reader,
            final LocalResource resource) {
        String assetsname = resource.getName();

        boolean dirExistFlag;
        // An empty asset name or output directory returns false before any prefs are read or
        // written.
        if (TextUtils.isEmpty(assetsname)) {
        	Logger.warn("dataHelper can't find assets file");
        	
            dirExistFlag = false;
            return dirExistFlag;
            
        }
        
        String outputDir = resource.getOutputDir();
        if (TextUtils.isEmpty(outputDir)) {
        	Logger.warn("dataHelper initAssets no output dir");
            dirExistFlag = false;
            return dirExistFlag;
        }
        
        
        List excludes = resource.getExcludes();
        // 文件中包含文件夹，直接检查文件夹是否存在
        
        boolean fileFlagExists = true;
        // Every excluded path must exist under outputDir. The first missing one clears
        // fileFlagExists, which rules out the early return below.
        if (excludes != null && !excludes.isEmpty()) {
            Iterator path = excludes.iterator();
            String file;
            String filepath;
            while (path.hasNext()) {
                file = (String) path.next();
                filepath = (new PathBuilder(outputDir)).appendFile(file).toString();
                
                if (!(new File(filepath)).exists()) {
                    
                    fileFlagExists = false;
                    break;
                }
            }
        }
        
        

        SharedPrefs globalpref = config.getPrefs();

        // 获取本地的sdk版本

        String moduleName = config.getModuleName();
        String prefsKey = "";
        // For module "avlsdk" (any case) the prefs key stays "". Otherwise the key is the part
        // from the first '_' on, lower-cased, e.g. "Foo_Bar" gives "_bar".
        if (!"avlsdk".equalsIgnoreCase(moduleName)) {
            String temp = moduleName.substring(moduleName.indexOf('_'));
            prefsKey = "" + temp.toLowerCase(Locale.getDefault());

        }
        //get current sdk version
        String curSDKVer = config.getInfo().getVersion();
        String oldSDKVer = globalpref.getString(prefsKey, "");
        Logger.info("AVLDataHelper", "CurSDKVer:%s OldSDKVer:%s fileFlagExists:%s", curSDKVer, oldSDKVer, Boolean.valueOf(fileFlagExists));
        //本次启动和上次启动的sdk版本相同,且文件夹存在之直接返回true
        if (curSDKVer.equals(oldSDKVer) && fileFlagExists && !resource.isLoaded()) {

            dirExistFlag = true;
            return dirExistFlag;
        }

        // 包含asset中包含的增量解压文件
        List incInclude = resource.getIncludes();

        // 添加增量解压的新文件
        DataExtras dataExtras = resource.getHandler();
        // DataExtras items are appended to the includes list returned by the resource, or become
        // that list when it is null.
        if (dataExtras != null) {
            List incExtraItems = dataExtras.getItems();
            // 包含解压
            if (incExtraItems != null && !incExtraItems.isEmpty()) {
                if (incInclude != null) {
                    incInclude.addAll(incExtraItems);

                } else {
                    incInclude = incExtraItems;
                }
            }
        }

        // 读取version.conf中的版本信息
        Map tempMap = loadVersionMap(config.getContext(), resource
                .getName(), reader);
        
        String optionsDir = "av/pkg/";
        List diff = new ArrayList();
        Map tmpDiff = resource.getValueMap();
        Map extraFiles = resource.getExtraMap();
        

        // An empty value map is treated as absent. Each comparison below then reads its local
        // version from disk or config, and collectOutdatedEntries returns without adding anything.
        if (tmpDiff == null || tmpDiff.isEmpty()) {
            tmpDiff = null;

        }

        //对象检测信息key是“av.siglib”，本地path是“av/avl/conf/avllib.conf”，在config中读取nativeDir
        String assetAVDetectVer = (String) tempMap.get("av.siglib");
        if (!TextUtils.isEmpty(assetAVDetectVer)) {
            String localAVDetectVer = null;
            if (tmpDiff != null) {
                localAVDetectVer = (String) tmpDiff.get("");
            } else {

                localAVDetectVer = readVersionFile(config.getRootDir(),
                        "av/avl/conf/avllib.conf");

            }
            
            (new Object[2])[0] = localAVDetectVer;
            (new Object[2])[1] = assetAVDetectVer;
            if (!TextUtils.isEmpty(localAVDetectVer)) {

                if (StringUtils.compareVersions(assetAVDetectVer,localAVDetectVer) <= 0) {
                    String avdetectpath = "";
                    diff.add(avdetectpath);
                    diff.add("av/avl/conf/avllib.conf");
                    List urls;
                    // The extra map may list further paths under the same "av.siglib" key; they
                    // are added alongside the conf file.
                    if (extraFiles != null && (urls = (List) extraFiles.get("av.siglib")) != null && !urls.isEmpty()) {
                    	
                    	
                        diff.addAll(urls);
                    }
                }
            }
        }
        
        //URL信息key是“url.siglib”，本地path是“url/url/conf/avllib.conf”在config中读取nativeDir
        String assetUrldate = (String) tempMap.get("url.siglib");

        if (!TextUtils.isEmpty(assetUrldate)) {
            String localUrlDate = null;
            if (tmpDiff != null) {
                localUrlDate = (String) tmpDiff.get("url");
            } else {
                localUrlDate = readVersionFile(config.getRootDir(),
                        "url/url/conf/avllib.conf");
            }

            
            (new Object[2])[0] = localUrlDate;
            (new Object[2])[1] = assetUrldate;
            if (!TextUtils.isEmpty(localUrlDate)) {

                if (StringUtils.compareVersions(assetUrldate, localUrlDate) <= 0) {
                    // The URL set contributes each file currently under url/url/, relative to the
                    // root and excluding the licence file.
                    List urlItems = collectUrlFiles(config);
                    diff.addAll(urlItems);
                }
            }
        }

        //opt.siglib的本地版本在“av/pkg/conf/avllib.conf”，config中读取nativeDir

        String assetManagerInfoDate = (String) tempMap.get("opt.siglib");
        if (!TextUtils.isEmpty(assetManagerInfoDate)) {
            String localOptionDate = null;

            if (tmpDiff != null) {
                localOptionDate = (String) tmpDiff.get("opt");
            } else {
                localOptionDate = readVersionFile(config.getRootDir(),
                        "av/pkg/conf/avllib.conf");
            }

            
            (new Object[2])[0] = localOptionDate;

            (new Object[2])[1] = assetManagerInfoDate;
            if (!TextUtils.isEmpty(localOptionDate)) {

                if (StringUtils.compareVersions(assetManagerInfoDate, localOptionDate) <= 0) {
                    diff.add(optionsDir);

                }
            }
        }

        //金融规则信息的key是“financial.rule”，本地路径是“financialenv/”在config中读取nativeDir
        String assetAuditInfoDate = (String) tempMap.get("financial.rule");
        if (!TextUtils.isEmpty(assetAuditInfoDate)) {
            String localfinancialDate = null;
            if (tmpDiff != null) {
                localfinancialDate = (String) tmpDiff.get("");
            } else {
                // Reads the local version from the encrypted rule file through
                // readFinancialVersion.
                localfinancialDate = readFinancialVersion(config);
            }

            
            (new Object[2])[0] = localfinancialDate;

            (new Object[2])[1] = assetAuditInfoDate;
            if (!TextUtils.isEmpty(localfinancialDate)) {
                if (StringUtils.compareVersions(assetAuditInfoDate, localfinancialDate) <= 0) {

                    diff.add("financialenv/");
                }
            }
        }

        
        //检测信息的key是“sdk.conf”本地路径只有“sdk_conf/sdk.conf”，本地版本从config的“conf.version”读取
        String assetSDKver = (String) tempMap.get("sdk.conf");
        if (!TextUtils.isEmpty(assetSDKver)) {
            String localSDKver = null;
            if (tmpDiff != null) {
                localSDKver = (String) tmpDiff.get("conf");
            } else {
                // Without a value map, the local version is the config value "conf.version".
                localSDKver = (String) config.getConfig().getValue("conf.version");
            }

            
            (new Object[2])[0] = localSDKver;
            (new Object[2])[1] = assetSDKver;
            if (!TextUtils.isEmpty(localSDKver)) {

                if (StringUtils.compareVersions(assetSDKver, localSDKver) <= 0) {

                    diff.add("sdk_conf/sdk.conf");
                }
            }
        }


        //检测模型等配置文件的版本
        collectOutdatedEntries(tmpDiff, tempMap, diff);
        
        // The diff joins the includes list, or becomes that list when there is none.
        if (!diff.isEmpty()) {
            if (incInclude != null) {
                incInclude.addAll(diff);

            } else {
                incInclude = diff;
            }
        }

        Context pkgContext = config.getContext();
        File dir = new File(outputDir);
        // The output directory is created before unzip writes into it.
        if (!dir.exists()) {

            dir.mkdirs();
        }
        // 把Assets中的数据解压到指定路径下
        boolean uncompressOk = reader.unzip(pkgContext.getAssets(), assetsname, outputDir, incInclude) >= 0;

        boolean selectorResult = false;
        //选择对应ABI的native库放到libs目录下
        if (incInclude.contains("sdk_libs/")) {
            selectorResult = uncompressOk;
        } else if (uncompressOk) {
            // When the resource is enabled, NativeLibrarySelector.selectLibrary gets the reader's
            // ABI, the libsDir/libs/ path and libsDir. A false return makes the whole call fail
            // and logs an error.
            boolean enableExtracted = resource.isEnabled();
            if (enableExtracted) {
                String abi = reader.getAbi();
                String libsPath = config.getLibsDir();
                PathBuilder pathBuilder = (new PathBuilder(libsPath)).appendDir("libs");
                boolean usNative = enableExtracted && !NativeLibrarySelector.selectLibrary(abi, pathBuilder.toString(),
                        libsPath);
                if (usNative) {
                    selectorResult = false;
                    Logger.error("selectNativeLibrary", "init data {%s} find native library failed!", assetsname);

                } else {
                    selectorResult = true;
                }
            } else {
                selectorResult = true;

            }
        } else {
            selectorResult = false;
            Logger.error("initAssetsData", "unzip sdk data {%s} failed!", assetsname);

        }
        
        // The version is stored only on success, so a failed run does not take the early return on
        // the next start.
        if (selectorResult) {
            globalpref.putString(prefsKey, curSDKVer);
            
            
            
        }
        return selectorResult;
        
        
        
    }
    
    /**
     * Decrypts root/financialenv/rule.json and returns its "version" field. A missing root, an
     * empty decryption result or a JSON error gives "".
     */
    private static String readFinancialVersion(final EngineConfig config) {
        
        //规则版本从指定目录中获取
        String financialVer = "";
        String rawDir = config.getRootDir();
        
        if (!TextUtils.isEmpty(rawDir)) {

            JSONObject ruleJson;
            String decryptContent = decryptString(readFileBytes(new File(rawDir, "financialenv/rule.json")));
            if (!TextUtils.isEmpty(decryptContent)) {

                try {
                    ruleJson = new JSONObject(decryptContent);

                    financialVer = ruleJson.getString("version");
                } catch (JSONException ignored) {
                }
            }

        }
        
        return financialVer;
        
        
    }
    
    
}
