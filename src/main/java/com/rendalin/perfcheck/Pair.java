/*
 * Holds two Integer values in mutable package-visible fields, either possibly null.
 */
package com.rendalin.perfcheck;

public class Pair {
    Integer first;
    Integer second;

    public Pair(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }
}
