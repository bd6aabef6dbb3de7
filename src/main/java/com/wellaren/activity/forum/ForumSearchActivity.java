package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the larger program that the account screen opens; it holds nothing of its own here.
 */
public class ForumSearchActivity extends AppCompatActivity {
}
