/*
 * Keeps a key-value configuration in memory and persists it to an encrypted, signed sdk.conf file
 * in a given directory, with a .backup copy used for recovery. Reads load the file lazily through
 * ConfParser, and putValue changes only memory until saveConf runs. saveConf writes a JSON temp
 * file, backs up the current file, then replaces it with an encrypted copy. A boolean in
 * SharedPrefs records when the main file was left unusable, so the next load reads from the
 * backup. Listeners are notified before each save and after each successful reload.
 */
package com.cyroza.engine.core;

import android.text.TextUtils;
import android.util.Base64;

import com.cyroza.engine.crypto.AesEncryptor;
import com.cyroza.engine.crypto.Md5Helper;
import com.cyroza.engine.crypto.PrivateKeyStore;
import com.cyroza.engine.util.ConfParser;
import com.cyroza.engine.util.FileUtils;
import com.cyroza.engine.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfFile implements ValueSource {
	private final String filePath;
	private final String backupPath;
	private final Map values;
	private final SharedPrefs prefs;
	private final List listeners = new CopyOnWriteArrayList();

	public SdkConfFile(String dir) {
		// Both "/d/" and "/d" give "/d/sdk.conf".
		if (dir.endsWith(File.separator)) {
			this.filePath = dir + "sdk.conf";
		} else {
			this.filePath = dir + File.separator + "sdk.conf";
		}

		this.values = new HashMap();
		this.backupPath = this.filePath + ".backup";
		// AvlContext.getInstance() must return non-null at this point; otherwise SharedPrefs calls
		// getSharedPreferences on null and construction fails.
		this.prefs = new SharedPrefs(AvlContext.getInstance());
	}

	/**
	 * Serialises the current map to JSON in a new temp file in dir. On any JSON or IO error it
	 * deletes the partial file and returns null.
	 */
	private File writeTempFile(String prefix, File dir) {
		File tempFile = null;
		FileOutputStream stream = null;
		boolean written;

		try {
			JSONObject json = new JSONObject();
			Iterator iterator = this.values.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// putOpt skips entries whose key or value is null, so null values are not written.
				json.putOpt((String) entry.getKey(), entry.getValue());
			}

			tempFile = File.createTempFile(prefix, null, dir);
			stream = new FileOutputStream(tempFile);
			stream.write(json.toString().getBytes());
			written = true;
		} catch (JSONException e) {
			written = false;
		} catch (IOException e) {
			written = false;
		} finally {
			closeQuietly(stream);
		}

		if (!written) {
			if (tempFile != null) {
				tempFile.delete();
			}

			tempFile = null;
		}

		return tempFile;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.error("safeClose fail");
			}

		}
	}

	// Writes target as: version header, signed md5 (Base64), then the encrypted content
	private boolean writeEncryptedCopy(File source, File target) {
		FileInputStream stream = null;
		RandomAccessFile output = null;

		try {
			// The target must already exist; it is recreated empty. If it is missing, delete
			// returns false and the method gives up before encrypting.
			if (!target.delete() || !target.createNewFile()) {
				return false;
			}

			(new AesEncryptor(AesEncryptor.IV_TRANSFORM)).encryptFile(source, target);
			// The whole encrypted file is read back into memory, and its length is cast to int.
			byte[] content = new byte[Long.valueOf(target.length()).intValue()];
			stream = new FileInputStream(target);
			int read = stream.read(content);
			(new Object[1])[0] = read;
			// The digest covers the file at filePath, which in saveConf is this same target, just
			// encrypted. The digest is then encrypted with the private key and Base64-encoded with
			// default flags, which include line breaks.
			String md5 = Md5Helper.md5FileStream(this.filePath);
			String signature = new String(Base64.encode(PrivateKeyStore.encryptWithPrivateKey
					(PrivateKeyStore.loadPrivateKey(), md5.getBytes()), 0));
			String header;
			if ("0000001-RSA2048".length() == 0) {
				header = "";
			} else {
				// The header is derived only from constants: a label's bytes read as a big
				// integer, XORed with a fixed number and written in hex, so it is identical on
				// every save.
				BigInteger version = new BigInteger("0000001-RSA2048".getBytes());
				header = (new BigInteger("0933910847463829232312312")).xor(version).toString(16);
			}

			// Writing from offset 0 replaces the file with header, then signature, then the
			// ciphertext read earlier; the new content is longer than the old, so nothing stale
			// remains.
			output = new RandomAccessFile(target, "rw");
			output.write(header.getBytes());
			output.write(signature.getBytes());
			output.write(content);
			return true;
		} catch (Exception e) {
			// A half-written target is removed on failure, and saveConf then tries to restore the
			// main file from the backup.
			if (!target.delete()) {
				Logger.warnFormat("AVLSdkConf", "fail to delete file: %s", target.getAbsoluteFile());
			}

			return false;
		} finally {
			closeQuietly(stream);
			closeQuietly(output);
		}
	}

	/**
	 * With skipRecovery true, as reload passes, the main file is parsed directly; with false, the
	 * main file may first be repaired from the backup.
	 */
	private synchronized boolean load(boolean skipRecovery) {
		boolean loaded = false;
		if (!TextUtils.isEmpty(this.filePath)) {
			String path = this.filePath;
			File file = new File(this.filePath);
			// Recovery runs when the main file is missing or the stored flag says the last save
			// left it unusable.
			if (!skipRecovery && (!file.exists() || this.prefs.getBoolean("use_sdk_backup_file", false))) {
				if (!(new File(this.backupPath)).exists()) {
					Logger.warn("both conf and conf.backup missing");
					return loaded;
				}

				// If the restore copy succeeds, the flag is cleared and the backup is dropped,
				// leaving only the restored main file.
				if (FileUtils.copyFile(new File(this.backupPath), new File(this.filePath))) {
					this.prefs.putBoolean("use_sdk_backup_file", false);
					new File(this.backupPath).delete();
				} else {
					// If the copy fails, this load parses the backup directly and removes the main
					// file. If even that deletion fails, the flag is set so the next load goes to
					// the backup again.
					path = this.backupPath;
					File confFile = new File(this.filePath);
					if (confFile.exists() && !confFile.delete()) {
						this.prefs.putBoolean("use_sdk_backup_file", true);
					}
				}
			}

			// The map is cleared before parsing, so a null parse leaves it empty and the next read
			// tries loading again.
			this.values.clear();
			ConfParser parser = new ConfParser();
			Map parsed = parser.parse(path);
			if (parsed != null) {
				this.values.putAll(parsed);
				loaded = true;
			}

		}
		return loaded;
	}

	private synchronized boolean hasValues() {
		return !this.values.isEmpty();
	}

	private void notifyListeners() {
		Iterator iterator = this.listeners.iterator();

		while (iterator.hasNext()) {
			((UpdateListener) iterator.next()).onUpdated();
		}

	}

	@Override
	public final Object getValue(String key) {
		// An empty map triggers a load, so a missing or unparsable file means a load attempt on
		// every read.
		if (!this.hasValues()) {
			this.load(false);
		}

		return this.values.get(key);
	}

	public final void addListener(UpdateListener listener) {
		this.listeners.add(listener);
	}

	public final synchronized void putValue(String key, Object value) {
		if (!this.hasValues()) {
			this.load(false);
		}

		// Null or empty keys are dropped silently; a null value is stored, but writeTempFile later
		// leaves it out.
		if (!TextUtils.isEmpty(key)) {
			this.values.put(key, value);
		}

	}

	public final synchronized boolean saveConf() {
		boolean saved = false;
		if (!this.hasValues()) {
			this.load(false);
		}

		// Listeners run before anything is written, whether or not the save succeeds.
		this.notifyListeners();
		File confFile = new File(this.filePath);
		File tempFile = this.writeTempFile(confFile.getName(), confFile.getParentFile());
		if (tempFile == null) {
			Logger.error("can't create tmpFile, updateSdkConf fail");
		} else {
			File backupFile = new File(this.backupPath);
			// The current file is copied to the backup first; if that copy fails, the main file is
			// left untouched.
			if (FileUtils.copyFile(confFile, backupFile)) {
				if (this.writeEncryptedCopy(tempFile, confFile)) {
					// On success the backup file is kept next to the new main file.
					this.prefs.putBoolean("use_sdk_backup_file", false);
					saved = true;
				} else {
					// After a failed encrypted write, the backup is copied back. If that copy
					// fails and the main file is deleted, the next load finds it missing and
					// recovers from the backup; if it cannot be deleted, the flag is set instead.
					if (FileUtils.copyFile(backupFile, confFile)) {
						this.prefs.putBoolean("use_sdk_backup_file", false);
						backupFile.delete();
					} else if (!confFile.delete()) {
						this.prefs.putBoolean("use_sdk_backup_file", true);
					}
				}
			} else {
				Logger.error("can't create backup file, updateSdkConf fail");
			}

			// The plaintext temp file is removed on every path once it exists.
			tempFile.delete();
		}

		return saved;
	}

	public final boolean reload() {
		// Reload rereads the main file without backup recovery, replacing the map, and notifies
		// listeners only when parsing succeeded.
		boolean loaded = this.load(true);
		if (loaded) {
			this.notifyListeners();
		}

		return loaded;
	}
}
