/*
 * Stores each account's session id and token in the private shared preferences file "preferences",
 * under keys suffixed with the account's module id, so accounts of different modules never share a
 * session. Writes use apply, which updates memory at once and the disk later.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.module.ForumAccount;

/**
 * Saved preferences: the forum session id and token of each forum account, kept across starts.
 */
public final class Preferences {
    private final SharedPreferences preferences;

    Preferences(Context context) {
        this.preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing was saved for that module; for module 12 the key is
     * forum_session_id_12.
     */
    public String getForumSessionId(ForumAccount account) {
        return this.preferences.getString("forum_session_id_" + account.moduleId, null);
    }

    /** A null id removes the saved one. */
    public void setForumSessionId(ForumAccount account, String sessionId) {
        this.preferences.edit().putString("forum_session_id_" + account.moduleId, sessionId).apply();
    }

    public String getForumSessionToken(ForumAccount account) {
        return this.preferences.getString("forum_session_token_" + account.moduleId, null);
    }

    /** A null token removes the saved one. */
    public void setForumSessionToken(ForumAccount account, String sessionToken) {
        this.preferences.edit().putString("forum_session_token_" + account.moduleId, sessionToken).apply();
    }
}
