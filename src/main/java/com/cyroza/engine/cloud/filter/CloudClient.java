/*
 * Sends a batch of scan inputs to a cloud lookup service in one HTTP POST and turns the JSON reply
 * into one ScanResult per input. scan drives the exchange: buildRequestBody assembles a signed
 * JSON body from the CloudRequest settings and each input's extras, and parseResponse maps each
 * input's mf_md5 to the name the server returned, which a category bitmask then reduces to a
 * verdict. Each outcome of a request (success, server error code or network failure) is passed to
 * LogManager.report as a CloudRecord. Every failure reaches the caller as a CloudScanException.
 */
package com.cyroza.engine.cloud.filter;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.udid.DeviceIdProvider;
import com.cyroza.engine.http.ConnectionUtils;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.scan.config.flags.CategoryMask;
import com.cyroza.engine.scan.config.flags.ColorMask;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.NetworkUtils;
import com.cyroza.engine.util.WifiUtils;
import com.cyroza.engine.crypto.Md5Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudClient {

    /**
     * Builds results in input order. startTimeMs is the request start, so the logged duration
     * covers network time plus parsing up to this point. JSON faults propagate as JSONException
     * for scan to wrap.
     */
    private static List parseResponse(final Context context,
                                      CloudRequest cloudRequest,
                                      final long startTimeMs,
                                      final String responseBody,
                                      final List inputList,
                                      final int category) throws CloudScanException, JSONException {

        JSONObject responseObject = new JSONObject(responseBody);
        // getInt throws JSONException when errCode is missing, and scan turns that into a
        // bad-format CloudScanException with no record logged.
        int errCode = responseObject.getInt("errCode");
        final long requestMillis = System.currentTimeMillis() - startTimeMs;
        // Any code other than 10000 is a server-side failure: it is logged with the server's
        // errInfo text and then thrown. A missing errInfo throws JSONException before the record
        // is reported.
        if (errCode != 10000) {
            String errInfo = responseObject.getString("errInfo");
            LogManager.report(new CloudRecord(context,
                    cloudRequest.getApiVersion(),
                    inputList.size(),
                    requestMillis,
                    errCode,
                    errInfo,
                    startTimeMs));
            throw new CloudScanException("return code is " + errCode);
        }
        // Success is logged before the reply is parsed, so a later parse failure still leaves a
        // success record.
        LogManager.report(new CloudRecord(context, cloudRequest.getApiVersion(), inputList.size(), requestMillis, 10000, "", startTimeMs));

        // Names come from data.result.cert_hash, an object keyed by mf_md5. An empty object fails
        // the batch rather than marking every input clean.
        JSONObject certHash = responseObject.getJSONObject("data").getJSONObject("result").getJSONObject("cert_hash");
        if (!certHash.keys().hasNext()) {
            throw new CloudScanException("scan result is empty!");
        }

        // Stays null when the reply has no enhanceAppScope array, which is not the same as an
        // empty array. With null, the request's hash filter decides the file type below; with an
        // empty set, no result is marked.
        Set enhanceAppScope = null;
        JSONArray array = responseObject.optJSONArray("enhanceAppScope");
        if (array != null) {
            int length = array.length();
            enhanceAppScope = new HashSet();
            for (int i = 0; i < length; ++i) {
                enhanceAppScope.add(array.getString(i));
            }
        }

        List results = new ArrayList();
        for (ScanInput input : (List<ScanInput>) inputList) {
            final ScanResult scanResult = new ScanResult(input);
            scanResult.setVerdict(ScanVerdict.MISS);
            final String mfMd5 = input.getExtra("mf_md5");
            // getString throws JSONException when cert_hash has no entry for this input's mf_md5,
            // so one unmatched input fails the whole batch.
            String virusName = certHash.getString(mfMd5);
            if (TextUtils.isEmpty(virusName)) {
                virusName = null;
            } else {
                // Drops the name when it starts with a category prefix whose bit is clear in
                // category, and a dropped name makes the result WHITE below. Example: with
                // category 4, "Trojan.A" is kept, but "AdWare.B" needs bit 512 and is dropped.
                String virusNameLower = virusName.toLowerCase(Locale.US);
                if (!(isCategoryAllowed(virusNameLower, category, "Virus", 1)
                        && isCategoryAllowed(virusNameLower, category, "Worm", 2)
                        && isCategoryAllowed(virusNameLower, category, "Trojan", 4)
                        && isCategoryAllowed(virusNameLower, category, "G-Ware", 8)
                        && isCategoryAllowed(virusNameLower, category, "Tool", 16)
                        && isCategoryAllowed(virusNameLower, category, "RiskWare", 32)
                        && isCategoryAllowed(virusNameLower, category, "AvTest", 64)
                        && isCategoryAllowed(virusNameLower, category, "PornWare", 128)
                        && isCategoryAllowed(virusNameLower, category, "PayWare", 256)
                        && isCategoryAllowed(virusNameLower, category, "AdWare", 512)
                        && isCategoryAllowed(virusNameLower, category, "Pack", 2048))) {
                    virusName = null;
                }
            }
            // An empty name, or one starting with "White" (case-sensitive), gives WHITE. "Unknown"
            // or "u" in any case gives GRAY. Exactly "_KNF" gives KNF. Any other name gives BLACK
            // and is kept as the virus name.
            if (!TextUtils.isEmpty(virusName) && !virusName.startsWith("White")) {
                if (!"Unknown".equalsIgnoreCase(virusName) && !"u".equalsIgnoreCase(virusName)) {
                    if (TextUtils.equals(virusName, "_KNF")) {
                        scanResult.setVerdict(ScanVerdict.KNF);
                    } else {
                        scanResult.setVirusName(virusName);
                        scanResult.setVerdict(ScanVerdict.BLACK);
                    }
                } else {
                    scanResult.setVerdict(ScanVerdict.GRAY);
                }
            } else {
                scanResult.setVerdict(ScanVerdict.WHITE);
            }

            // A scope sent by the server overrides the request's hash filter: results whose mf_md5
            // is listed get file type 1, and the others are left unchanged.
            if (enhanceAppScope != null) {
                if (!enhanceAppScope.isEmpty() && enhanceAppScope.contains(mfMd5)) {
                    scanResult.setFileType(1);
                }
            } else {
                // With no scope in the reply, a result gets file type 1 only when a hash filter is
                // configured and allows its verdict.
                ColorMask hashFilter = cloudRequest.getHashFilter();
                boolean allows = hashFilter == null ? false : hashFilter.allows(scanResult.getVerdict());

                if (allows) {
                    scanResult.setFileType(1);
                }
            }

            results.add(scanResult);
        }
        return results;
    }

    // A verdict passes unless its name starts with the category prefix and that category's bit is unset.
    private static boolean isCategoryAllowed(String virusName, int categoryMask, String prefix, int bit) {
        String prefixLower = prefix.toLowerCase(Locale.US);
        // Example: for prefix "G-Ware" and bit 8, "g-ware.x" is rejected under mask 0 and accepted
        // when the mask includes 8.
        return !virusName.toLowerCase(Locale.US).startsWith(prefixLower) || (categoryMask & bit) != 0;
    }

    /**
     * Returns one result per input in input order, or throws CloudScanException. A null or empty
     * list returns an empty list without contacting the server or logging anything.
     */
    public static List scan(Context context, CloudRequest cloudRequest, List inputList, int categoryMask) throws CloudScanException {
        if (inputList == null || inputList.isEmpty()) {
            return Collections.emptyList();
        }
        final long requestStartMs = System.currentTimeMillis();

        // The same second count goes into both time_stamp and the secret hash, so the two fields
        // in the body agree.
        long requestStartSec = requestStartMs / 1000;

        // Built before the try block. buildRequestBody swallows its own JSONException, so a
        // failure there sends a partly filled body instead of throwing.
        JSONObject requestBodyJson = buildRequestBody(context, cloudRequest, inputList, requestStartSec, DeviceIdProvider.getRandomId(context));

        try {
            URL url = new URL(cloudRequest.getUrl());

            int readTimeoutMs = cloudRequest.getTimeout();
            int connectTimeoutMs = cloudRequest.getTimeout();
            boolean closeConnection = cloudRequest.isCloseConnection();
            ConnectionUtils.applyTimeout(url, connectTimeoutMs);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setRequestProperty("Connection", closeConnection ? "Close" : "Keep-Alive");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");

            httpURLConnection.setConnectTimeout(connectTimeoutMs);
            httpURLConnection.setReadTimeout(readTimeoutMs);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);


            String requestBodyString = requestBodyJson.toString();
            // Counts the characters of the string, not its encoded bytes. The response length is
            // added later, and the total is spread across the results as their duration.
            long transferTotalBytes = 0L + requestBodyString.length();

            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(requestBodyString);
                writer.flush();
                outputStream.flush();
            } finally {
                IoUtils.closeQuietly(outputStream);
            }

            // A non-200 status is raised as IOException, so the catch below logs it as a network
            // failure with code 20000.
            int responseStatusCode = httpURLConnection.getResponseCode();
            if (responseStatusCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("http code " + responseStatusCode + " is not HTTP_OK");
            }
            String responseBodyString = IoUtils.readToString(httpURLConnection.getInputStream(), "UTF-8");

            // An empty body is thrown as CloudScanException, which none of the catch clauses below
            // handle, so it reaches the caller without a record.
            if (!TextUtils.isEmpty(responseBodyString)) {
                transferTotalBytes += responseBodyString.length();

                List list;
                try {
                    list = parseResponse(context, cloudRequest, requestStartMs, responseBodyString, inputList, categoryMask);
                } catch (JSONException exc) {
                    throw new CloudScanException("bad json format in cloud response", exc);
                }

                // Each result's duration is the combined request and response character count
                // divided by the number of inputs, using integer division: 3001 characters over 4
                // inputs gives 750.
                for (ScanResult scanResult : (List<ScanResult>) list) {
                    if (scanResult != null) {
                        scanResult.setDuration(transferTotalBytes / inputList.size());
                    }
                }
                return list;
            } else {
                throw new CloudScanException("response body is empty");
            }

        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException extend IOException, so they must be
            // caught first. They are rethrown without a network-failure record.
            throw new CloudScanException("request url is malformed", e);
        } catch (ProtocolException e) {
            throw new CloudScanException("protocol exception", e);
        } catch (IOException exc) {

            // A socket timeout is reported as "timeout", and any other network or status failure
            // as the exception's text.
            long requestStopMs = System.currentTimeMillis();
            long requestElapsedMs = requestStopMs - requestStartMs;

            LogManager.report(new CloudRecord(context,
                    cloudRequest.getApiVersion(),
                    inputList.size(),
                    requestElapsedMs,
                    20000,
                    exc instanceof java.net.SocketTimeoutException ? "timeout" : exc.toString(),
                    requestStartMs));
            throw new CloudScanException("Bad network connection", exc);
        }


    }

    /**
     * Each per-input field is added only when its send option is on and its value is present.
     */
    private static JSONObject buildRequestBody(Context context,
                                               CloudRequest cloudRequest,
                                               List inputList,
                                               long currentTimeInSeconds,
                                               String deviceId) {
        JSONObject jsonObject = new JSONObject();
        try {
            String appId = cloudRequest.getAppId();
            jsonObject.put("appid", appId);
            jsonObject.put("time_stamp", currentTimeInSeconds);
            if (!TextUtils.isEmpty(cloudRequest.getApiVersion())) {
                jsonObject.put("api_version", cloudRequest.getApiVersion());
            }

            if (!TextUtils.isEmpty(deviceId)) {
                jsonObject.put("uid", deviceId);
            }

            // The secret is the uppercased MD5 text of appId, the second count and the secret key
            // joined directly: appId "a1", seconds 100 and key "k" hash the string "a1100k".
            String text = Md5Helper.md5Text(appId + currentTimeInSeconds + cloudRequest.getSecretKey());
            if (!TextUtils.isEmpty(text)) {
                text = text.toUpperCase(Locale.US);
            }
            jsonObject.put("secret", text);
            JSONArray jsonArray = new JSONArray();
            for (ScanInput scanInput : (List<ScanInput>) inputList) {
                JSONObject item = new JSONObject();
                // getSendOptions() is dereferenced for every input, so a request sent with inputs
                // needs send options set. CloudRequestBuilder does not check this.
                CategoryMask sendOptions = cloudRequest.getSendOptions();
                String mfMd5 = scanInput.getExtra("mf_md5");
                if (sendOptions.hasMfMd5() && !TextUtils.isEmpty(mfMd5)) {
                    item.put("mf_md5", mfMd5);
                }
                String newKeyHash = scanInput.getExtra("new_keyhash");
                if (sendOptions.hasNewKeyHash() && !TextUtils.isEmpty(newKeyHash)) {
                    item.put("new_keyhash", newKeyHash);
                }
                String apkMd5 = scanInput.getExtra("md5");
                if (sendOptions.hasApkMd5() && !TextUtils.isEmpty(apkMd5)) {
                    item.put("apk_md5", apkMd5);
                }
                // The size and the uid (sent as version_code) go out as decimal strings. Sizes of
                // zero or less, and a zero uid, are left out.
                long apkSize = scanInput.getLongExtra("apk_size");
                if (sendOptions.hasApkSize() && apkSize > 0L) {
                    item.put("apk_size", String.valueOf(apkSize));
                }
                String filePath = scanInput.getFilePath();
                if (sendOptions.hasApkPath() && !TextUtils.isEmpty(filePath)) {
                    item.put("apk_path", filePath);
                }
                String fileName = scanInput.getFileName();
                if (sendOptions.hasPackageName() && !TextUtils.isEmpty(fileName)) {
                    item.put("apk_pkgname", fileName);
                }
                int uid = scanInput.getUid();
                if (sendOptions.hasVersionCode() && uid != 0) {
                    item.put("version_code", String.valueOf(uid));
                }
                String directoryPath = scanInput.getDirectoryPath();
                if (sendOptions.hasProgramName() && !TextUtils.isEmpty(directoryPath)) {
                    item.put("program_name", directoryPath);
                }
                jsonArray.put(item);
            }
            jsonObject.put("search_info", jsonArray);
            JSONObject networkInfo = new JSONObject();
            int networkGeneration = NetworkUtils.getNetworkGeneration(context);
            networkInfo.put("net_type", networkGeneration);
            // The Wi-Fi BSSID is read only when the network generation is 1, and it is sent as its
            // MD5 text under b_hash.
            if (networkGeneration == 1) {
                String wifiBssid = WifiUtils.getWifiBssid(context);
                if (!TextUtils.isEmpty(wifiBssid)) {
                    networkInfo.put("b_hash", Md5Helper.md5Text(wifiBssid));
                }
            }
            jsonObject.put("add_info", networkInfo);
        } catch (JSONException e) {
            // The exception is printed and the object built so far is returned, so scan goes on
            // with whatever fields were put.
            e.printStackTrace();
        }
        return jsonObject;
    }

}
