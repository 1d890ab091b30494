/*
 * Compile-time view of play-services-auth-base 18.0.10's zzdy, read by javac only (never built:
 * the pom excludes it and runs javac with -implicit:none). The library's own class marks next()
 * synthetic, which javac ignores, so zzdw.java would not compile against it; at run time the
 * library's class is the one loaded.
 */
package com.google.android.gms.internal.auth;

abstract class zzdy implements zzea {
    /**
     * Final, so no subclass can replace it; the body always throws UnsupportedOperationException,
     * and subclasses implementing zzea take this next() as their own.
     */
    public final Object next() {
        throw new UnsupportedOperationException();
    }
}
