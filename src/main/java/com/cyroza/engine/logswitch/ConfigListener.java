/*
 * The callback for components that reconfigure themselves from a ValueSource of settings.
 */
package com.cyroza.engine.logswitch;

import com.cyroza.engine.core.ValueSource;

public interface ConfigListener {

	void applyConfig(ValueSource valueSource);
}
