/*
 * Helpers for one remote configuration update. They build signed JSON request parameters and
 * derive a decryption key and IV from those same parameters. They then parse the reply into a
 * key/value map, write the map into the module's config file, and record when the last update ran.
 * ConfigUpdater calls buildPostParams first, then passes the same params object to isJsonContent
 * and parseSecretKey to decrypt the body, and finally calls parseResponse and applyConfig.
 * shouldUpdate and saveUpdateTime share the 'last_update_sdk_conf_time' preference, which
 * throttles the cycle.
 */
package com.cyroza.engine.conf;

import android.text.TextUtils;

import com.cyroza.engine.udid.DeviceIdProvider;
import com.cyroza.engine.enhance.EnhanceStartStore;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SdkConfFile;
import com.cyroza.engine.core.ValueSource;
import com.cyroza.engine.util.ConfParser;
import com.cyroza.engine.util.Constants;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.StringCodec;
import com.cyroza.engine.crypto.AesCryptoProvider;
import com.cyroza.engine.crypto.CryptoProvider;
import com.cyroza.engine.crypto.KeyWithIv;
import com.cyroza.engine.crypto.Md5Helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigResponse {
	/**
	 * Parsed entries keyed by dotted names such as 'av.enhance.enable'. The constructor copies the
	 * map, so later changes to the parser's map do not reach this one.
	 */
	private final Map confMap;

	private ConfigResponse(Map config) {
		this.confMap = new HashMap(config);
	}

	/**
	 * Returns null for an empty body or for any errCode other than 10000. Missing required fields
	 * ('errCode', 'cost', 'data', 'version', 'conf', or 'errInfo' on an error reply) throw
	 * JSONException to the caller, while a missing 'confid' is tolerated.
	 */
	static ConfigResponse parseResponse(EngineConfig sdkModule, String responseBody) throws JSONException {
		if (TextUtils.isEmpty(responseBody)) {
			return null;
		}
		JSONObject jsonObject = new JSONObject(responseBody);
		int errCode = jsonObject.getInt("errCode");
		if (errCode != 10000) {
			String errInfo = jsonObject.getString("errInfo");
			return null;
		}
		int cost = jsonObject.getInt("cost");
		JSONObject data = jsonObject.getJSONObject("data");
		int version = data.getInt("version");
		int confVersion = getConfVersion(sdkModule);
		String tmpConfId = null;
		try {
			tmpConfId = data.getString("confid");
		} catch (JSONException ignored) {

		}
		JSONObject conf = data.getJSONObject("conf");
		Map config = new ConfParser().parse(conf);
		// The enhance start time is marked only when the reply carries 'av.enhance.enable' and its
		// value differs from the stored one, with an absent stored value counting as false. For
		// example, stored 'false' and reply 'true' marks the start, but reply 'false' with nothing
		// stored does not.
		String value = (String) config.get("av.enhance.enable");
		String str;
		if (!TextUtils.isEmpty(value)) {
			boolean newValue = Boolean.parseBoolean(value);
			boolean oldValue = false;
			if (sdkModule != null) {
				ValueSource sdkConfig = sdkModule.getConfig();
				if (sdkConfig != null) {
					str = String.valueOf(sdkConfig.getValue("av.enhance.enable"));
					if (!TextUtils.isEmpty(str)) {
						oldValue = Boolean.parseBoolean(str);
					}
				}
			}
			if (newValue != oldValue) {
				EnhanceStartStore.markStartTime(sdkModule);
			}
		}
		return new ConfigResponse(config);
	}

	/**
	 * Decrypts the body with the key and IV that parseSecretKey derived from the request params;
	 * the cipher comes from CryptoProvider.create().
	 */
	static String decrypt(String content, KeyWithIv keyWithNonce) {
		return CryptoProvider.create().getDecryptor().decrypt(content, keyWithNonce);
	}

	/**
	 * Does nothing when the module is null or the map is empty. The entries are written only when
	 * the module's config is an SdkConfFile, which is then persisted with saveConf; any other
	 * config type is left untouched.
	 */
	static void applyConfig(EngineConfig sdkModule, ConfigResponse response) {
		Map config = response.confMap;
		if (sdkModule == null || config.isEmpty()) {
			return;
		}
		ValueSource sdkConfig = sdkModule.getConfig();
		if (sdkConfig instanceof SdkConfFile) {
			for (String key : (Set<String>) config.keySet()) {
				((SdkConfFile) sdkConfig).putValue(key, config.get(key));
			}
			boolean saveConf = ((SdkConfFile) sdkConfig).saveConf();
		}
	}

	/**
	 * The default period is UPDATE_PERIOD_MS (72 hours). 'sdk.updateConfPeriod' overrides it in
	 * hours, so '24' gives 24 * 3600 * 1000 = 86400000 ms. A stored time of 0 (never updated)
	 * always returns true, and a non-numeric period throws NumberFormatException.
	 */
	static boolean shouldUpdate(EngineConfig sdkModule) {
		long updatePeriod = UPDATE_PERIOD_MS;
		String strPeriod = (String) sdkModule.getConfig().getValue("sdk.updateConfPeriod");
		if (!TextUtils.isEmpty(strPeriod)) {
			updatePeriod = Long.parseLong(strPeriod) * 3600L * 1000L;
		}
		long now = System.currentTimeMillis();
		long lastUpdate = sdkModule.getPrefs().getLong("last_update_sdk_conf_time", 0L);
		return lastUpdate == 0 || now - lastUpdate >= updatePeriod;
	}

	/**
	 * True only when content_type is 1, which buildPostParams always sets. A missing field leaves
	 * -1 and yields false.
	 */
	static boolean isJsonContent(JSONObject params) {
		int contentType = -1;
		try {
			contentType = params.getInt("content_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contentType == 1;
	}

	/**
	 * Returns the 16-byte MD5 of the input encoded with Constants.CHARSET. It returns 16 zero
	 * bytes for empty input or when MD5 is unavailable.
	 */
	private static byte[] md5(String input) {
		if (TextUtils.isEmpty(input)) {
			return new byte[16];
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input.getBytes(Constants.CHARSET));
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return new byte[16];
		}

	}

	/**
	 * The key is the raw MD5 of 'secret', and the IV is the uppercase bytes of
	 * Md5Helper.md5Short(secret + api_version). Returns null when either field is empty or
	 * missing.
	 */
	static KeyWithIv parseSecretKey(JSONObject params) {
		try {
			String secret = params.getString("secret");
			String api_version = params.getString("api_version");
			if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(api_version)) {
				return null;
			}
			byte[] md5Key = md5(secret);
			String md5IV = Md5Helper.md5Short(secret + api_version);
			return AesCryptoProvider.createKey(md5Key, md5IV.toUpperCase(Locale.US).getBytes(Constants.CHARSET));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stamps the attempt time that shouldUpdate compares against.
	 */
	static void saveUpdateTime(EngineConfig sdkModule) {
		sdkModule.getPrefs().putLong("last_update_sdk_conf_time", System.currentTimeMillis());
	}

	/**
	 * The default endpoint is a decoded constant; a non-empty 'sdk.updateConfUrl' replaces it.
	 */
	static String getUpdateUrl(EngineConfig sdkModule) {
		String url = StringCodec.decode("68747470733a2f2f6373652e61766c79756e2e636f6d2f636f6e662fb6a703bde5ee539b2b9d");
		String updateUrl = (String) sdkModule.getConfig().getValue("sdk.updateConfUrl");
		if (!TextUtils.isEmpty(updateUrl)) {
			url = updateUrl;
		}
		return url;
	}

	/**
	 * appid is the lowercase MD5 of the uppercased package name followed by the uppercased display
	 * name; for example, 'com.a' and 'x' hash 'COM.AX'. It becomes 'error' when either input or
	 * the hash is empty. Returns null on JSONException.
	 */
	static JSONObject buildPostParams(EngineConfig sdkModule) {
		String pkg = sdkModule.getContext().getPackageName();
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		String channelId = sdkModule.getDisplayName();
		String pkgName = sdkModule.getContext().getPackageName();
		String tmpAppId = "error";
		if (!(TextUtils.isEmpty(channelId) || TextUtils.isEmpty(pkgName))) {
			tmpAppId = Md5Helper.md5Text(pkgName.toUpperCase(Locale.US) + channelId.toUpperCase(Locale.US)).toLowerCase(Locale.US);// app id
			if (TextUtils.isEmpty(tmpAppId)) {
				tmpAppId = "error";
			}
		}
		try {
			JSONObject params = new JSONObject();
			params.putOpt("appid", tmpAppId);
			params.putOpt("sdk.pkg", pkg);
			params.putOpt("uid", DeviceIdProvider.getPaddedRandomId(sdkModule.getContext()));
			// Falls back to version 1 when 'conf.version' is unset.
			params.putOpt("version", getConfVersion(sdkModule));
			params.putOpt("api_version", "2.0");
			params.putOpt("content_type", 1);
			// confid is sent only when 'conf.id' is set.
			String confId = getConfId(sdkModule);
			if (!TextUtils.isEmpty(confId)) {
				params.putOpt("confid", confId);
			}
			String confKey = "";
			String configValue = (String) sdkModule.getConfig().getValue("sdk.confUpdateKey");
			if (!TextUtils.isEmpty(configValue)) {
				confKey = configValue;
			}
			// The secret is the uppercase MD5 of appid + timestamp in seconds + the optional
			// 'sdk.confUpdateKey'. The same timestamp is sent as time_stamp, so the two stay
			// consistent.
			params.putOpt("secret", TextUtils.isEmpty(tmpAppId) ? "" : Md5Helper.md5Text(tmpAppId + timestamp + confKey).toUpperCase(Locale.getDefault()));
			params.putOpt("time_stamp", Long.parseLong(timestamp));
			return params;
		} catch (JSONException e) {
			Logger.errorWithTag("UpdateSdkConf", "getPostParameter meets exception", e);
		}
		return null;
	}

	/**
	 * A non-numeric 'conf.version' throws NumberFormatException.
	 */
	private static int getConfVersion(EngineConfig sdkModule) {
		String configValue = (String) sdkModule.getConfig().getValue("conf.version");
		if (TextUtils.isEmpty(configValue)) {
			return 1;
		}
		return Integer.parseInt(configValue);
	}

	private static String getConfId(EngineConfig sdkModule) {
		String configValue = (String) sdkModule.getConfig().getValue("conf.id");
		if (TextUtils.isEmpty(configValue)) {
			return null;
		}
		return configValue;
	}

	/**
	 * 72 * 3600 * 1000 ms, i.e. 72 hours.
	 */
	private static final Long UPDATE_PERIOD_MS = 259200000L;
}
