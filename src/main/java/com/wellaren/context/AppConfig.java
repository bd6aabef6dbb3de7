/*
 * Parses the bundled asset app_config.json once into public fields: the two theme colour strings
 * and the forum module's id and service URL. Scanner with the \A delimiter reads the whole stream
 * as one token.
 */
package com.wellaren.context;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app config, read from the asset app_config.json: the theme and the forum module with the URL
 * of its forum service.
 */
public final class AppConfig {
    public static final class Theme {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }

    public final Theme theme = new Theme();
    public long forumModuleId;
    public String forumUrl;

    /**
     * All four keys are required: a missing asset, a missing key or malformed JSON becomes an
     * IllegalStateException, which ends ApplicationContext.onCreate with nothing set.
     */
    static AppConfig read(Context context) {
        try (InputStream in = context.getAssets().open("app_config.json")) {
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            AppConfig config = new AppConfig();
            config.theme.PrimaryBgColor = json.getJSONObject("theme").getString("PrimaryBgColor");
            config.theme.ActionBarBgColor = json.getJSONObject("theme").getString("ActionBarBgColor");
            config.forumModuleId = json.getJSONObject("forumModule").getLong("id");
            config.forumUrl = json.getJSONObject("forumModule").getString("url");
            return config;
        } catch (Exception e) {
            throw new IllegalStateException("app_config.json can't be read", e);
        }
    }
}
