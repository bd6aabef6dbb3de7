/*
 * Reuses the sign-in screen whole and swaps only the service call, so success saves the new
 * member's session and closes with RESULT_OK the same way.
 */
package com.wellaren.activity.forum;

import com.wellaren.service.ForumSessionStore;

/**
 * The sign-in form and flow for a new member: signs up on the forum service instead.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected ForumSessionStore.ServiceResult<Void> submit(String userName, String password) throws Exception {
        return this.context.forumStore.signUp(userName, password);
    }
}
