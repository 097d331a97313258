/*
 * Keeps one o per a key in a HashMap, with every method synchronized on this instance. Events are
 * added one at a time or in bulk from an n, and both paths create the key's o on first use. The
 * no-argument a() sums o.a() over all stored entries.
 */
package com.facebook.c0;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

class d_2 {
    private final HashMap<a, o> a = new HashMap<>();

    public d_2() {
    }

    // Returns the state stored for the key, creating one when none exists yet.
    private synchronized o b(a accessTokenAppId) {
        o sessionEventsState = this.a.get(accessTokenAppId);
        if (sessionEventsState == null) {
            Context context = com.facebook.j.e();
            sessionEventsState = new o(com.facebook.internal.b.d(context), g_2.b(context));
        }
        // The put also runs for an existing entry, rewriting the same value, so it only changes
        // the map when a new o was just built.
        this.a.put(accessTokenAppId, sessionEventsState);
        return sessionEventsState;
    }

    public synchronized int a() {
        int result;
        result = 0;
        for (o s : this.a.values()) {
            result += s.a();
        }
        return result;
    }

    public synchronized o a(a accessTokenAppId) {
        return this.a.get(accessTokenAppId);
    }

    public synchronized void a(a accessTokenAppId, c event) {
        b(accessTokenAppId).a(event);
    }

    public synchronized void a(n persistedEvents) {
        // A null n is ignored and leaves the map unchanged.
        if (persistedEvents == null) {
            return;
        }
        for (a accessTokenAppId : persistedEvents.a()) {
            o sessionEventsState = b(accessTokenAppId);
            for (c event : persistedEvents.b(accessTokenAppId)) {
                sessionEventsState.a(event);
            }
        }
    }

    /**
     * The key set is a live view backed by the map, so it reflects later additions, and any
     * iteration over it happens outside this object's lock.
     */
    public synchronized Set<a> b() {
        return this.a.keySet();
    }
}
