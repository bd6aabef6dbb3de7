// Stand-in for the image library's request builder, which no registry serves under this shrunk name.
package com.facebook.imagepipeline.l;

import android.net.Uri;

/**
 * An image request for a drawable resource, a(int), or for a URI, a(Uri); a() builds it.
 */
public final class b_2 {
    public final int resId;
    public final Uri uri;

    private b_2(int resId, Uri uri) {
        this.resId = resId;
        this.uri = uri;
    }

    public static b_2 a(int resId) {
        return new b_2(resId, null);
    }

    public static b_2 a(Uri uri) {
        return new b_2(0, uri);
    }

    /** The built request: this stand-in's requests are fixed once made. */
    public b_2 a() {
        return this;
    }
}
