/*
 * Adds two ints; the sum wraps around on int overflow.
 */
package com.quatato.example;

public class Calculator {
    public static int sum(int a, int b) {
        return a + b;
    }
}
