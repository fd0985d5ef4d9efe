package com.android.internal.util;

/**
 * A hidden framework interface that ACRA.init calls and that android-all 15 no longer holds: the
 * host's gap, filled here where the host lives.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
