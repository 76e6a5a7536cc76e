/*
 * Assigns a level by prefix: empty names or names starting with "White" give 0, names whose family
 * before '/' is in the list give 2, and all others give 1.
 */
package com.cyroza.engine.util;

import android.text.TextUtils;

// 病毒名 Family/Scope.Group.Item[tags] 按家族分级: 0 安全, 1 恶意, 2 风险
public final class ThreatClassifier {
    private static final String[] RISK_FAMILIES = {"G-Ware", "Tool", "RiskWare", "AdWare", "Adware", "PornWare", "PayWare", "NotVir", "AvTest"};

    public static int classify(String virusName) {
        if (TextUtils.isEmpty(virusName) || virusName.startsWith("White")) {
            return 0;
        }
        for (String family : RISK_FAMILIES) {
            // The "/" suffix makes the family match exact, so "Tool/X" gives 2 but "Toolkit/X"
            // gives 1.
            if (virusName.startsWith(family + "/")) {
                return 2;
            }
        }
        return 1;
    }
}
