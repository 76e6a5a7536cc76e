/*
 * Scan entry points on top of SdkModule. Each call fetches the "av" module, casts it to
 * ScanControlManager and checks readiness, plus the key level for scans, before delegating.
 * Integer methods report -5 when the engine is not ready and -2 for an invalid key. Methods
 * returning ScanResult return null in those cases and for empty or missing input.
 */
package com.cyroza.engine.init;

import android.text.TextUtils;

import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.engine.scan.ScanHandler;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.AbstractScanTask;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scanner.ScanEngine;
import com.cyroza.engine.util.Logger;

import java.io.File;

// 病毒SDK管理的具体实现
// 开放接口：
//  扫描、 查询
public final class VirusScanner extends SdkModule {

    // 扫描系统已安装的软件，filter 控制过滤器。
    public final int scanInstalled(ApkSource filter, ScanHandler handler) {
        int status;
        // A null lookup passes the cast, so isSdkReady handles a missing module.
        AbstractScanTask manager = (ScanControlManager) this.getVirusDetector();
        if (!isSdkReady(manager)) {
            status = -5;
        } else if (!isKeyValid(manager)) {
            status = -2;
        } else {
            status = manager.startScan(filter, handler);
        }
        return status;
    }

    // 查询 packageName 软件的报告结果。
    public final ScanResult getPackageReport(String packageName) {
        ScanResult report = null;
        AbstractScanTask manager = (ScanControlManager) this.getVirusDetector();
        if (!isSdkReady(manager)) {
        } else if (!isKeyValid(manager)) {
        } else if (TextUtils.isEmpty(packageName)) {
            Logger.error("pkgName is empty ");
        } else {
            ScanInput option = new ScanInput();
            // The package name is given as the file name with recursive scanning on, instead of as
            // a file path as in scanFile.
            option.setRecursive(true);
            option.setFileName(packageName);
            report = manager.scanFile(option);
        }
        return report;
    }

    @Override
    protected final ScanEngine getVirusDetector() {
        ScanEngine virusDetector = (ScanEngine) ModuleRegistry.getModule("av");
        if (virusDetector == null) {
            Logger.error("VirusDetector is null");
            return null;
        }
        return virusDetector;
    }

     // 扫描单个文件，filePath 文件的绝对路径。
    public final ScanResult scanFile(String filePath) {
        ScanResult result = null;
        AbstractScanTask scanControlManager = (ScanControlManager) this.getVirusDetector();
        if (!isSdkReady(scanControlManager)) {
        } else if (!isKeyValid(scanControlManager)) {
        } else if (TextUtils.isEmpty(filePath)) {
            Logger.error("filePath is empty ");
        } else {
            File file = new File(filePath);
            // A nonexistent path returns null without calling the engine.
            if (!file.exists()) {
                Logger.info("filePath : %s is not exist", filePath);
            } else {
                ScanInput option = new ScanInput();
                option.setFilePath(filePath);
                result =  scanControlManager.scanFile(option);
            }
        }
        return result;
    }

    // 停止扫描
    public final int abortScan() {
        int ret = 0;
        AbstractScanTask virusDetector = (ScanControlManager) this.getVirusDetector();
        if (!isSdkReady(virusDetector)) {
            ret = -5;
        } else {
            // Cancellation skips the key check and requires only readiness.
            ret = virusDetector.cancel();
        }
        return ret;
    }

    // 停止自动扫描
    public final void disableAutoScan() {
        AbstractScanTask virusDetector = (ScanControlManager) this.getVirusDetector();
        if (!isSdkReady(virusDetector)) {
        } else {
            // Nothing happens when the engine is not ready.
            virusDetector.disableAutoScan();
        }
    }

}
