/*
 * Callback interface through which a BaseRecord result is handed to a listener.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.conf.record.BaseRecord;

public interface ResultListener {
    void onResult(BaseRecord baseRecord);
}
