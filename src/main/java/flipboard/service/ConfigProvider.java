/*
 * Loads config.json from the app's assets once, on first use, and keeps the parsed Config in a
 * static field. Every later caller gets that same object, whose settings, services and
 * first-launch sections come straight from the asset's JSON.
 */
package flipboard.service;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;

/** The app's one settings object, read once from the config.json asset. */
public class ConfigProvider {
    /** The whole asset: the settings, the services and the first-launch sections. */
    public static class Config {
        public ConfigSetting settings;
        public List<ConfigService> services;
        public ConfigFirstLaunch firstLaunch;
    }

    private static Config config;

    /**
     * Synchronized, so two threads that first call this at the same time parse the asset once and
     * share one object.
     */
    public static synchronized Config getConfig() {
        if (config == null) {
            try (Reader reader = new InputStreamReader(FlipboardManager.getInstance().getAppContext().getAssets().open("config.json"), "UTF-8")) {
                config = new Gson().fromJson(reader, Config.class);
            } catch (java.io.IOException e) {
                // A missing or unreadable asset becomes an unchecked exception, since callers such
                // as FlapClient.call have no fallback settings.
                throw new IllegalStateException("config.json asset missing", e);
            }
        }
        return config;
    }

    /**
     * Calling this triggers the load on first use.
     */
    public static ConfigSetting getSettings() {
        return getConfig().settings;
    }
}
