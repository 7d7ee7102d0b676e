/*
 * Callback that receives two values of possibly different types together.
 */
package app.util;

public interface PairCallback<T, U> {
    void accept(T t1, U t2);
}
