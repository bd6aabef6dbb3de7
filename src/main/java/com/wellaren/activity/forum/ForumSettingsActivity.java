package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the larger program that the account screen names but no row opens; it holds nothing
 * of its own here.
 */
public class ForumSettingsActivity extends AppCompatActivity {
}
