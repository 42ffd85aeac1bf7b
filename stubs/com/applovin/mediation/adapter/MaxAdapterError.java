/*
 * Stand-in for AppLovin MAX's adapter error.
 */
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    /**
     * Only this constant; MAX defines many more.
     */
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError("INTERNAL_ERROR");

    private final String name;

    private MaxAdapterError(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
