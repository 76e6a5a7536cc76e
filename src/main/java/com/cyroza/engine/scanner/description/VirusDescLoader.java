/*
 * Resolves a readable description for a virus name in Chinese or English. getDescription parses
 * the name into a DescriptionKey and then tries, in order, an LRU cache, a per-virus file under
 * the kw directory and a text assembled from three shared files under common/<language>. Those
 * files hold a format template, behaviour phrases keyed by tag and recommendations keyed by
 * family. The shared maps are loaded lazily for each language under descLock and kept for the life
 * of the single instance. Every file is read while a shared file lock is held.
 */
package com.cyroza.engine.scanner.description;

import android.text.TextUtils;
import android.util.LruCache;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SdkFlags;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VirusDescLoader {

    /**
     * Volatile, so the double-checked locking in getInstance hands out a fully built loader.
     */
    private static volatile VirusDescLoader instance;

    /**
     * Only these codes are accepted from the SDK language flag; anything else falls back to the
     * device locale.
     */
    private static final String[] supportedLanguages = new String[]{"zh", "en"};

    /**
     * 加载用的锁
     */
    private final Object descLock = new Object();

    /**
     * Holds up to 30 descriptions, keyed by relative path with the language code appended.
     */
    private final LruCache cache;

    private final String dbRoot;

    /**
     * Each maps a language code to that language's parsed key-to-text map. They stay null until a
     * first load succeeds and are only touched under descLock.
     */
    private Map commonDescs;
    private Map behaviorDescs;
    private Map recommendDescs;

    /**
     * The first call's config fixes dbRoot, and a null config on that call throws. Later calls
     * return the same instance and ignore their argument.
     */
    public static VirusDescLoader getInstance(EngineConfig sdkModule) {
        if (instance == null) {
            synchronized (VirusDescLoader.class) {
                if (instance == null) {
                    instance = new VirusDescLoader(sdkModule);
                }
            }
        }
        return instance;
    }

    private VirusDescLoader(EngineConfig sdkModule) {
        if (null == sdkModule) {
            throw new IllegalArgumentException("sdkModule is null");
        }
        this.cache = new LruCache<String, String>(30);
        this.dbRoot = sdkModule.getPath("kw");
    }

    private static String detectLanguage() {
        String slang = SdkFlags.getLanguage();
        // Only an SDK flag of exactly "zh" or "en" is returned as is; for example, "zh-CN" falls
        // through to the locale.
        if (!TextUtils.isEmpty(slang)) {
            for (String language : supportedLanguages) {
                if (slang.equals(language)) {
                    return slang;
                }
            }
        }
        // A locale language starting with zh selects zh. Any other code, including an empty one,
        // selects en.
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(language) || !language.startsWith("zh")) {
            return "en";
        } else {
            return "zh";
        }
    }

    /**
     * 获取杀毒病毒描述。
     *
     * @param vname 病毒名
     * @return 病毒描述
     */
    public final String getDescription(String vname) {
        // Empty names and names that do not parse into a valid key both give an empty string
        // rather than null.
        if (TextUtils.isEmpty(vname)) {
            return "";
        }
        DescriptionKey key = new DescriptionKey(this, vname);
        if (!key.isValid()) {
            return "";
        }
        // For A/b.c.d[x] in Chinese the cache key is "A/b.c.dzh".
        String result = (String) cache.get(key.getRelativePath() + detectLanguage());
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        String path = getDescPath(key);
        if (!TextUtils.isEmpty(path)) {
            // The per-virus file is dbRoot/<language>/<family>/<scope.group.item>. A missing or
            // unlockable file reads as empty, which leads to the assembled description.
            result = readLockedFile(path);
            if (!TextUtils.isEmpty(result)) {
                cacheDescription(key.getRelativePath(), detectLanguage(), result);
            }
        } else {
            result = "";
        }
        // This fallback also covers an empty per-virus file. loadDescription caches its own
        // non-empty result.
        if (TextUtils.isEmpty(result)) {
            result = loadDescription(key);
        }
        return result;
    }

    /**
     * 获取病毒描述路径
     *
     * @param key 描述标识
     * @return 病毒描述路径
     */
    private String getDescPath(DescriptionKey key) {
        String path = "";
        // An empty dbRoot yields an empty path, which getDescription treats as having no per-virus
        // file.
        if (!TextUtils.isEmpty(dbRoot)) {
            String language = detectLanguage();
            if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(key.family)) {
                path = dbRoot + File.separator + language + File.separator + key.family;
            }
        }
        if (!TextUtils.isEmpty(path)) {
            path += File.separator + key.getQualifiedName();
        }
        return path;
    }

    /**
     * 加载病毒描述
     */
    private String loadDescription(DescriptionKey key) {
        String result;
        if (TextUtils.isEmpty(dbRoot)) {
            return "";
        }
        String language = detectLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        boolean isDataValid;
        String commonDir = dbRoot + File.separator + "common" + File.separator + language + File.separator;
        // All three maps are loaded, checked and read under descLock, so only one thread at a time
        // fills or uses them.
        synchronized (descLock) {
            // A language is loaded only while it is absent. A failed or empty parse is not stored,
            // so it is retried on the next call.
            if (null == commonDescs || null == commonDescs.get(language)) {
                Map<String, String> commonDesc = parseFormatMap(commonDir + "common.des");
                if (isNonEmpty(commonDesc)) {
                    if (null == commonDescs) {
                        commonDescs = new HashMap<String, Map<String, String>>(1);
                    }
                    commonDescs.put(language, commonDesc);
                }
            }
            if (null == behaviorDescs || null == behaviorDescs.get(language)) {
                Map<String, String> behaviorDesc = parseJsonMap(commonDir + "behavior.des");
                if (isNonEmpty(behaviorDesc)) {
                    if (null == behaviorDescs) {
                        behaviorDescs = new HashMap<String, Map<String, String>>(1);
                    }
                    behaviorDescs.put(language, behaviorDesc);
                }
            }
            if (null == recommendDescs || null == recommendDescs.get(language)) {
                Map<String, String> recommendDesc = parseJsonMap(commonDir + "recommend.des");
                if (isNonEmpty(recommendDesc)) {
                    if (null == recommendDescs) {
                        recommendDescs = new HashMap<String, Map<String, String>>(1);
                    }
                    recommendDescs.put(language, recommendDesc);
                }
            }
            // All three maps must hold non-empty entries for this language, and the common map
            // must contain a Format template. Otherwise no description is built.
            isDataValid = isNonEmpty(commonDescs) && isNonEmpty(behaviorDescs) && isNonEmpty(recommendDescs);
            // The && chain stops at the first failure, so a null map is never dereferenced in the
            // later checks.
            isDataValid = isDataValid && isNonEmpty((Map) commonDescs.get(language));
            isDataValid = isDataValid && !TextUtils.isEmpty((String) ((Map) commonDescs.get(language)).get("Format"));
            isDataValid = isDataValid && isNonEmpty((Map) behaviorDescs.get(language));
            isDataValid = isDataValid && isNonEmpty((Map) recommendDescs.get(language));
            if (!isDataValid) {
                return "";
            }
            result = buildDescription(language, key);
        }
        // Only non-empty results are cached, so a missing description is looked up again on every
        // call.
        if (!TextUtils.isEmpty(result)) {
            cacheDescription(key.getRelativePath(), language, result);
        }
        return result;
    }


    /**
     * 从描述项加载病毒描述
     *
     * @param language 语言
     * @param key      描述标识
     * @return 病毒描述
     */
    private String buildDescription(String language, DescriptionKey key) {
        Map commonDesc = (Map) commonDescs.get(language);
        String format = (String) commonDesc.get("Format");
        String recommendation = (String) ((Map) recommendDescs.get(language)).get(key.family);
        Map behaviorDesc = (Map) behaviorDescs.get(language);
        List<String> behaviorList = new ArrayList<String>();
        // Tags without a behaviour phrase are skipped.
        for (String tag : key.tags) {
            String behavior = (String) behaviorDesc.get(tag);
            if (!TextUtils.isEmpty(behavior)) {
                behaviorList.add(behavior);
            }
        }
        // The template needs a recommendation for the family and at least one behaviour. If either
        // is missing, the result is empty and the common map is tried with the family name, then
        // with the risk-level name.
        String result = formatItems(format, recommendation, behaviorList, language);
        if (TextUtils.isEmpty(result) && null != commonDesc) {
            result = (String) commonDesc.get(key.family);
            if (TextUtils.isEmpty(result)) {
                String level = key.getRiskLevel();
                if (TextUtils.isEmpty(level)) {
                    result = "";
                } else {
                    result = (String) commonDesc.get(level);
                }
            }
        }
        return result;
    }

    /**
     * 用行文格式拼接行为列表和处理建议。
     *
     * @param format         行文格式，"/"之后为行为之间的连接词
     * @param recommendation 处理建议
     * @param behaviorList   行为列表
     * @param language       语言
     * @return 格式化后的处理建议和行为列表
     */
    private static String formatItems(String format, String recommendation, List behaviorList, String language) {
        String result = "";
        boolean formatIsValid = !TextUtils.isEmpty(format);
        formatIsValid = formatIsValid && !TextUtils.isEmpty(recommendation);
        formatIsValid = formatIsValid && !behaviorList.isEmpty();
        if (formatIsValid) {
            // The template is split on "/". The first part is a String.format pattern with two %s
            // slots, and the second is the word placed between behaviours.
            String[] formats = format.split("/");
            format = formats[0];
            String delimiter = formats[1];
            StringBuilder behaviors = new StringBuilder("");
            int length = behaviorList.size();
            for (int i = 0; i < length; i++) {
                behaviors.append((String) behaviorList.get(i));
                if (i != behaviorList.size() - 1) {
                    // Chinese joins behaviours with the bare word, while other languages pad it
                    // with spaces. For example, behaviours a, b and c with the word and give "a
                    // and b and c".
                    if ("zh".equals(language)) {
                        behaviors.append(delimiter);
                    } else {
                        behaviors.append(' ').append(delimiter).append(' ');
                    }
                }
            }
            // The first %s receives the joined behaviours and the second the recommendation.
            result = String.format(format, behaviors.toString(), recommendation);
        }
        return result;
    }

    private void cacheDescription(String virusPath, String language, String description) {
        cache.put(virusPath + language, description);
    }

    private static boolean isNonEmpty(Map map) {
        return null != map && !map.isEmpty();
    }

    /**
     * 解析并返回Format和des中各项的映射
     * <br/><br/>
     * Format格式约定：<p/>
     * "before" + "%s" + "middle" + "%s" + "end" + "/" + "or"<br/>
     *
     * @param descPath 描述路径
     * @return 映射的Map，格式不完整时返回null
     */
    private static Map parseFormatMap(final String descPath) {
        Map<String, String> result = null;
        String json = readLockedFile(descPath);
        // A missing or empty file returns null. A JSON error after the map is created returns
        // whatever was put so far, which may be an empty map that loadDescription then does not
        // store.
        if (!TextUtils.isEmpty(json)) {
            result = new HashMap<String, String>(1);
            try {
                JSONObject object = new JSONObject(json);
                String before = object.getString("before");
                String format = "";
                if (!TextUtils.isEmpty(before)) {
                    String middle = object.getString("middle");
                    if (!TextUtils.isEmpty(middle)) {
                        String end = object.getString("end");
                        if (!TextUtils.isEmpty(end)) {
                            String or = object.getString("or");
                            if (!TextUtils.isEmpty(or)) {
                                // All four parts must be non-empty. For example, before A, middle
                                // B, end C and or D give "A%sB%sC/D".
                                format = before + "%s" + middle + "%s" + end + "/" + or;
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(format)) {
                    result.put("Format", format);
                    JSONObject items;
                    String key;
                    // Entries of the des object are stored beside Format. buildDescription looks
                    // them up by family name and by risk-level name.
                    items = object.getJSONObject("des");
                    Iterator<String> iterator = items.keys();
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        result.put(key, (String) items.get(key));
                    }
                } else {
                    // An incomplete template discards the whole file by returning null.
                    return null;
                }
            } catch (JSONException e) {
                Logger.error("NewVirDesLoader", "getJsonMap meet exception: ", e);
            }
        }
        return result;
    }

    private static Map parseJsonMap(final String descPath) {
        Map result = null;
        String json = readLockedFile(descPath);
        if (TextUtils.isEmpty(json)) {
            // Every top-level key is copied with its value cast to String. A JSON error keeps the
            // entries read before it.
            return null;
        }
        String key;
        result = new HashMap(1);
        JSONObject object;
        try {
            object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                key = iterator.next();
                result.put(key, (String) object.get(key));
            }
        } catch (JSONException e) {
            Logger.error("NewVirDesLoader", "getJsonMap meet exception: ", e);
        }
        return result;

    }

    /**
     * Load a file if it exists. Will be locked when reading.
     */
    private static String readLockedFile(String path) {
        String result = "";
        File file = new File(path);
        if (file.exists()) {
            RandomAccessFile fileReader = null;
            FileChannel fileChannel = null;
            FileLock fileLock = null;
            String r = "";
            try {
                fileReader = new RandomAccessFile(file, "rw");
                fileChannel = fileReader.getChannel();
                long start = System.currentTimeMillis();

                /* Retry every 100 ms until we get a lock, or a try returns no lock after more than 300 ms */
                while (true) {
                    try {
                        // Takes a shared lock over the whole file range. tryLock returns null
                        // while another process holds a conflicting lock. An
                        // OverlappingFileLockException from a lock already held in this process
                        // lands in the catch and is retried.
                        fileLock = fileChannel.tryLock(0, Long.MAX_VALUE, true);
                        // Attempts come roughly every 100 ms. The first failed attempt after 300
                        // ms ends the loop without a lock, and the file then reads as empty.
                        if (fileLock != null || System.currentTimeMillis() - start > 300) {
                            break;
                        }
                    } catch (Exception ex) {
                        /* Wait a bit and try again */
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                if (null != fileLock) {
                    StringBuilder contentBuilder = new StringBuilder("");
                    // The buffer is sized to the file length, so a zero-length file never enters
                    // the loop and reads as empty. new String decodes with the platform default
                    // charset.
                    ByteBuffer byteBuffer = ByteBuffer.allocate((int) fileReader.length());
                    while (byteBuffer.hasRemaining() && fileChannel.read(byteBuffer) != -1) {
                        contentBuilder.append(new String(byteBuffer.array()));
                        byteBuffer.clear();
                    }
                    r = contentBuilder.toString();
                }
            } catch (IOException ex) {
            } finally {
                // Release our lock
                if (fileLock != null) {
                    // The lock is released before the channel and file are closed. Any earlier
                    // IOException leaves r empty, so the method returns an empty string.
                    try {
                        fileLock.release();
                    } catch (IOException ex) {
                    }
                }
                IoUtils.closeQuietly(fileChannel);
                IoUtils.closeQuietly(fileReader);
            }
            result = r;
        }
        return result;
    }
}
