/*
 * Adds two enable queries to a config listener: one for overall enablement and one per bit.
 */
package com.cyroza.engine.logswitch;

public interface LogSwitchGate extends ConfigListener {

	boolean isEnabled();

	boolean isEnabledFor(int flag);
}
