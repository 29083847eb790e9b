// Stand-in for the maker's LazyString (com.evs.utils.function), which cannot be had: a value whose
// text is computed when Velocity first asks for toString, and kept from then on.
package com.evs.utils.function;

import java.util.concurrent.Callable;

public class LazyString {
    private final Callable<String> supplier;
    private String value;
    private boolean evaluated;

    public LazyString(Callable<String> supplier) {
        this.supplier = supplier;
    }

    @Override
    public synchronized String toString() {
        if (!evaluated) {
            try {
                value = supplier.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            evaluated = true;
        }
        return value;
    }
}
