package com.cyroza.engine.api.model;

import com.cyroza.engine.AVLCheckUpdate;
import com.cyroza.engine.update.UpdateCheckResult;

// Updater.buildResult 把引擎的结果放在 isNew/fileSize/version, 规则库的放在 isForce/updateTime/url
public final class UpdateCheckInfo extends AVLCheckUpdate {

    public UpdateCheckInfo(UpdateCheckResult result) {
        engineUpdate = result.isNew;
        engineSize = result.fileSize;
        engineVersion = result.version;
        virusLibUpdate = result.isForce;
        virusLibSize = result.updateTime;
        virusLibVersion = result.url;
    }
}
