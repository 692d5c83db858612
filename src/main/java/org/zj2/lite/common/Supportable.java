/*
 * A single yes-or-no test of whether an implementor accepts a given value.
 */
package org.zj2.lite.common;

public interface Supportable<T> {
    boolean supports(T t);
}
