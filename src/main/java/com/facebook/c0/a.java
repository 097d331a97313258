/*
 * Pairs a token string with an application id as a value object that can serve as a map key:
 * equals compares both fields through c0.a, and hashCode mixes both. Java serialization writes the
 * nested b proxy instead, and b's readResolve rebuilds an a through the two-string constructor, so
 * that constructor's rule runs again on every read.
 */
package com.facebook.c0;

import com.facebook.internal.c0;

import java.io.Serializable;

class a implements Serializable {
    private static final long serialVersionUID = 1;
    private final String b;
    private final String c;

    public a(com.facebook.a accessToken) {
        this(accessToken.m(), com.facebook.j.f());
    }

    public a(String accessTokenString, String applicationId) {
        // The token is stored as null whenever c0.d returns true for it, so equals and hashCode
        // treat that token like a missing one.
        this.b = c0.d(accessTokenString) ? null : accessTokenString;
        this.c = applicationId;
    }

    private Object writeReplace() {
        return new b(this.b, this.c);
    }

    public String a() {
        return this.b;
    }

    public String b() {
        return this.c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof a)) {
            return false;
        }
        a p = (a) o;
        if (c0.a((Object) p.b, (Object) this.b) && c0.a((Object) p.c, (Object) this.c)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        String str = this.b;
        int i2 = 0;
        // A null field hashes as 0. XOR of the two hashes means swapping the strings gives the
        // same hash, which is allowed because equals still compares each field in place.
        int result = str == null ? 0 : str.hashCode();
        String str2 = this.c;
        if (str2 != null) {
            i2 = str2.hashCode();
        }
        return result ^ i2;
    }

    static class b implements Serializable {
        private static final long serialVersionUID = -2488473066578201069L;
        private final String b;
        private final String c;

        private b(String accessTokenString, String appId) {
            this.b = accessTokenString;
            this.c = appId;
        }

        private Object readResolve() {
            return new a(this.b, this.c);
        }
    }
}
