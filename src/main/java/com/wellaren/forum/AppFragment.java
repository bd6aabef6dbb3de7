package com.wellaren.forum;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens.
 */
public abstract class AppFragment extends Fragment {
}
