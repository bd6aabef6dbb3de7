// Stand-in for the image library's entry point, which no registry serves under this shrunk name.
package com.facebook.drawee.a.a;

public final class a_2 {
    private a_2() {
    }

    public static final class a {
        private a() {
        }

        /** A new controller builder. */
        public static c_2 b() {
            return new c_2();
        }
    }
}
