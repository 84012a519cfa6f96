/*
 * Stand-in for Google Cast, which no registry here serves: a provider of sessions of another kind.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
