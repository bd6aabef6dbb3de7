/*
 * Talks to the forum service over HttpURLConnection: each call sends JSON, reads the whole answer
 * as one JSON object and turns it into a ServiceResult or into fields of a ForumAccount. Sign-in
 * and sign-up set the shared session fields that every later call sends. loadForumConfig and
 * loadUser fill the account that getAccount hands out, so screens holding that same instance see
 * the result. All calls block, and Android refuses network use on the main thread.
 */
package com.wellaren.service;

import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.model.module.ForumAccount;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Client of the forum web service: JSON over HTTP under the forum URL. Every answer is
 * {"success", "message", "data"}. The store holds one session, whose id and token go with each call
 * as the X-Session-Id and X-Session-Token headers, and the account of each forum module.
 */
public final class ForumSessionStore {
    /** An answer of the service. */
    public static final class ServiceResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * Public, and within this class written only through setSession; hasSession needs both to be
     * set.
     */
    public String sessionId;
    public String sessionToken;
    private final String forumUrl;
    /**
     * One account per module id, made on first request and kept for the store's life.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<>();

    public ForumSessionStore(String forumUrl) {
        this.forumUrl = forumUrl;
    }

    /**
     * Always returns the same instance for a module id, so a load's result reaches every holder;
     * synchronized guards the check-then-put.
     */
    public synchronized ForumAccount getAccount(long moduleId) {
        ForumAccount account = this.accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            this.accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean hasSession() {
        return this.sessionId != null && this.sessionToken != null;
    }

    public void setSession(String sessionId, String sessionToken) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    /** Loads the forum config into the module's account; a refused call leaves it as it was. */
    public void loadForumConfig(long moduleId) throws IOException, JSONException {
        // A refused answer is ignored and an exception leaves the config untouched; on success the
        // old config object is replaced, not edited.
        JSONObject answer = call("GET", "/config", null);
        if (answer.optBoolean("success")) {
            JSONObject data = answer.getJSONObject("data");
            ForumAccount.Config config = new ForumAccount.Config();
            // A missing flag becomes null, which the account's predicates read as off.
            config.signUpEnabled = data.optString("signUpEnabled", null);
            config.guestPeopleEnabled = data.optString("guestPeopleEnabled", null);
            config.searchEnabled = data.optString("searchEnabled", null);
            config.messagingEnabled = data.optString("messagingEnabled", null);
            config.conversationEnabled = data.optString("conversationEnabled", null);
            config.restricted = data.optString("restricted", null);
            getAccount(moduleId).config = config;
        }
    }

    /** Loads the session's user into the module's account: null without a live session. */
    public void loadUser(long moduleId) throws IOException, JSONException {
        // Without both session parts no request is made and the user is set to null, so the
        // account reads as signed out.
        JSONObject answer = hasSession() ? call("GET", "/user", null) : null;
        ForumAccount.User user = null;
        if (answer != null && answer.optBoolean("success")) {
            JSONObject data = answer.getJSONObject("data");
            user = new ForumAccount.User();
            user.userId = data.getLong("userId");
            user.userName = data.getString("userName");
            user.avatarUrl = data.optString("avatarUrl", null);
        }
        // Assigned last, so an exception from the call, or a missing userId or userName, leaves
        // the earlier user in place; a refused answer sets null.
        getAccount(moduleId).user = user;
    }

    /** Ends the session on the service; false when the service refused or could not be reached. */
    public boolean signOut(long moduleId) {
        try {
            // Sends the current session headers; this method leaves sessionId and sessionToken as
            // they are.
            return call("POST", "/signout", null).optBoolean("success");
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject answer = call("GET", "/statistics", null);
        // Success and message come from result; data is filled whenever the answer has a data
        // object, even on a refused call.
        ServiceResult<ForumStatistics> result = result(answer);
        JSONObject data = answer.optJSONObject("data");
        if (data != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = count(data, "totalThreads");
            result.data.totalPosts = count(data, "totalPosts");
            result.data.totalMembers = count(data, "totalMembers");
            result.data.activeMembers = count(data, "activeMembers");
            result.data.totalOnline = count(data, "totalOnline");
            result.data.guestOnline = count(data, "guestOnline");
        }
        return result;
    }

    /** Signs in; on success the store holds the new session. */
    public ServiceResult<Void> signIn(String userName, String password) throws IOException, JSONException {
        return startSession("/signin", userName, password);
    }

    /** Makes a new member and signs it in; on success the store holds the new session. */
    public ServiceResult<Void> signUp(String userName, String password) throws IOException, JSONException {
        return startSession("/signup", userName, password);
    }

    private ServiceResult<Void> startSession(String path, String userName, String password) throws IOException, JSONException {
        // Sends {"userName", "password"} as the body; a refused answer keeps any earlier session.
        JSONObject answer = call("POST", path, new JSONObject().put("userName", userName).put("password", password));
        ServiceResult<Void> result = result(answer);
        if (result.success) {
            // A successful answer must carry data with sessionId and sessionToken, or a
            // JSONException is thrown before the session changes.
            JSONObject data = answer.getJSONObject("data");
            setSession(data.getString("sessionId"), data.getString("sessionToken"));
        }
        return result;
    }

    /**
     * A missing success reads as false and a missing message as null.
     */
    private static <T> ServiceResult<T> result(JSONObject answer) {
        ServiceResult<T> result = new ServiceResult<>();
        result.success = answer.optBoolean("success");
        result.message = answer.optString("message", null);
        return result;
    }

    /**
     * Missing and JSON null both give null, so {"totalPosts": null} yields null for totalPosts,
     * while 0 stays 0.
     */
    private static Long count(JSONObject data, String name) throws JSONException {
        return data.isNull(name) ? null : Long.valueOf(data.getLong(name));
    }

    private JSONObject call(String method, String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(this.forumUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Waits at most 5 seconds to connect and 10 seconds for each read, so an unreachable
            // service fails instead of hanging.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // The session headers are sent only when both parts are set, and that includes sign-in
            // and sign-up calls.
            if (hasSession()) {
                connection.setRequestProperty("X-Session-Id", this.sessionId);
                connection.setRequestProperty("X-Session-Token", this.sessionToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // A status of 400 or higher makes getInputStream throw an IOException, so those bodies
            // are never parsed; an empty body makes Scanner.next throw NoSuchElementException.
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            // Releases the connection on every path, after the answer is read or after any
            // failure.
            connection.disconnect();
        }
    }
}
