/*
 * Copies the six update-check fields (engine and virus library: update flag, size and version)
 * from an UpdateCheckResult into the inherited AVLCheckUpdate fields.
 */
package com.cyroza.engine.api.model;

import com.cyroza.engine.AVLCheckUpdate;
import com.cyroza.engine.update.UpdateCheckResult;

public final class UpdateCheckInfo extends AVLCheckUpdate {

    public UpdateCheckInfo(UpdateCheckResult result) {
        engineUpdate = result.engineUpdate;
        engineSize = result.engineSize;
        engineVersion = result.engineVersion;
        virusLibUpdate = result.virusLibUpdate;
        virusLibSize = result.virusLibSize;
        virusLibVersion = result.virusLibVersion;
    }
}
