/*
 * Runs one update on the executor: post() fetches and parses the reply, and a non-null result is
 * written into the module's config.
 */
package com.cyroza.engine.conf;

final class ConfigUpdateRunnable implements Runnable {
    final ConfigUpdater updater;

    ConfigUpdateRunnable(ConfigUpdater updater) {
        this.updater = updater;
    }

    public final void run() {
        ConfigResponse response = this.updater.post();
        if (response != null) {
            ConfigResponse.applyConfig(this.updater.sdkModule, response);
        }
    }
}
