/*
 * Builds the shared state once at start, in a fixed order: the image library, then the config,
 * then the session store, which needs the config's forum URL, then the preferences. Screens reach
 * these public fields by casting getApplication().
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.wellaren.service.ForumSessionStore;

/**
 * The application. It reads the app config shipped in the app and holds the forum session store and
 * the saved preferences for every screen.
 */
public class ApplicationContext extends Application {
    public AppConfig appConfig;
    public ForumSessionStore forumStore;
    public Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        this.appConfig = AppConfig.read(this);
        this.forumStore = new ForumSessionStore(this.appConfig.forumUrl);
        this.preferences = new Preferences(this);
    }
}
