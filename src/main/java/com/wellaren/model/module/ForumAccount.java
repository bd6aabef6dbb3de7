/*
 * Holds what the app knows about one forum module: the service's config flags and the signed-in
 * user, both replaced whole by the session store's loads. The predicates treat a missing config,
 * or any flag other than "1", as off. Signed in means only that a user object is set.
 */
package com.wellaren.model.module;

/**
 * The account of a forum module: its forum config and its signed-in user, each null until loaded.
 * The config's flags are the strings "1" (on) and "0" (off).
 */
public final class ForumAccount {
    public static final class Config {
        public String signUpEnabled;
        public String guestPeopleEnabled;
        public String searchEnabled;
        public String messagingEnabled;
        public String conversationEnabled;
        public String restricted;
    }

    public static final class User {
        public long userId;
        public String userName;
        public String avatarUrl;
    }

    /**
     * The key that the session store and the preferences use for this account; fixed at
     * construction.
     */
    public final long moduleId;
    public Config config;
    public User user;

    public ForumAccount(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return this.user != null;
    }

    public boolean isSearchEnabled() {
        return this.config != null && "1".equals(this.config.searchEnabled);
    }

    public boolean isMessagingEnabled() {
        return this.config != null && "1".equals(this.config.messagingEnabled);
    }

    public boolean isConversationEnabled() {
        return this.config != null && "1".equals(this.config.conversationEnabled);
    }

    public boolean isRestricted() {
        return this.config != null && "1".equals(this.config.restricted);
    }
}
