/*
 * Hosts the forum account screen as the whole content, built for the module id in the app config.
 * It builds the screen only on a first start, because after a recreation the fragment manager
 * restores the one it had. A sign-in or sign-up that returns RESULT_OK replaces it with a new one.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: shows the account screen of the forum module that the app config names.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showAccount();
        }
    }

    /** Rebuilds the action bar, whose search item depends on sign-in. */
    public void refreshNavigation() {
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a sign-in (3) or sign-up (7) a new account screen loads the new session.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            showAccount();
        }
    }

    /**
     * Passes the module id under ARG_MODULE_ID, and replace swaps out any earlier account screen,
     * so a reload never stacks two.
     */
    private void showAccount() {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).appConfig.forumModuleId);
        Fragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
