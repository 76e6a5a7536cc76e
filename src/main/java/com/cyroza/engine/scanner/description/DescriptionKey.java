/*
 * Parses a virus name of the form family/scope.group.item[tag,tag] into the parts used to find and
 * assemble its description. The regex cuts the family at the first slash and the category at the
 * first opening bracket, and the name must end with the bracketed tag list. A key is valid only
 * when the family, all three dotted category parts and at least one tag are present.
 */
package com.cyroza.engine.scanner.description;

import android.text.TextUtils;

import com.cyroza.engine.util.ThreatClassifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DescriptionKey {

    private final String rawKey;

    String family;
    private String category;
    private String scope;
    private String group;
    private String item;
    String[] tags;

    final VirusDescLoader owner;

    DescriptionKey(VirusDescLoader owner, String vname) {
        this.owner = owner;
        this.rawKey = vname;
        Pattern pattern = Pattern.compile("^(.+?)/(.+?)\\[(.+?)]$");
        Matcher matcher = pattern.matcher(vname);
        if (matcher.find()) {
            if (matcher.groupCount() >= 3) {
                family = matcher.group(1);
                String flaw = matcher.group(2);
                if (!TextUtils.isEmpty(flaw)) {
                    category = flaw;
                    String[] flaws = category.split("\\.");
                    // Only the first three dotted parts are kept. With fewer than three, scope,
                    // group and item stay null and isValid fails. Example: A/b.c.d[x,y] gives
                    // family A, qualified name b.c.d and tags x and y.
                    if (flaws.length >= 3) {
                        scope = flaws[0];
                        group = flaws[1];
                        item = flaws[2];
                    }
                }
                String sTags = matcher.group(3);
                if (!TextUtils.isEmpty(sTags)) {
                    tags = sTags.split(",");
                }
            }
        }
    }

    final boolean isValid() {
        return !TextUtils.isEmpty(rawKey)
                && !TextUtils.isEmpty(family)
                && !TextUtils.isEmpty(scope)
                && !TextUtils.isEmpty(group)
                && !TextUtils.isEmpty(item)
                && null != tags
                && tags.length > 0;
    }

    final String getRelativePath() {
        return family + "/" + category;
    }

    final String getQualifiedName() {
        return scope + "." + group + "." + item;
    }

    final String getRiskLevel() {
        // Levels 1 and 2 map to the names that buildDescription uses as fallback keys in the
        // common descriptions. Any other level gives an empty string.
        int level = ThreatClassifier.classify(rawKey);
        String result;
        switch (level) {
            case 1:
                result = "malicious";
                break;
            case 2:
                result = "risk";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }
}
