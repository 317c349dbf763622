/*
 * A yes-or-no test on one value of type T.
 */
package com.pribevel.imgrecoverv2.itf;

public interface Filter<T> {
    boolean accept(T t);
}
