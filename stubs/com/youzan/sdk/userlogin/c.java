// Stands in for com.youzan.sdk.userlogin.c of the Youzan H5 SDK (not served on Maven Central; an
// obfuscated holder): the user signed in to the shop, reached as c.a.a().a_4.
package com.youzan.sdk.userlogin;

import com.youzan.sdk.YouzanUser;

public final class c {
    /** The signed-in user; null when nobody is signed in. */
    public YouzanUser a_4;

    public static final class a {
        private static final c INSTANCE = new c();

        public static c a() {
            return INSTANCE;
        }
    }
}
