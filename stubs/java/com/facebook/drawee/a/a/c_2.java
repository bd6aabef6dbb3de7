// Stand-in for the image library's controller builder, which no registry serves under this shrunk name.
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.l.b_2;

/**
 * Builds the controller that a SimpleDraweeView shows: a(request) sets the image, c() builds. The
 * controller of this stand-in is the finished builder.
 */
public final class c_2 {
    public b_2 request;

    public c_2 a(b_2 request) {
        this.request = request;
        return this;
    }

    /** Tap to retry; this stand-in has no retry. */
    public c_2 a(boolean tapToRetry) {
        return this;
    }

    /** The view's old controller; the view itself drops an old controller's late image. */
    public c_2 a(c_2 oldController) {
        return this;
    }

    public c_2 c() {
        return this;
    }
}
