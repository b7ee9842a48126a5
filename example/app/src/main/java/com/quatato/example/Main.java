/*
 * Prints Hello, Quatato! and then Sum: 5, using Greeter and Calculator.
 */
package com.quatato.example;

public class Main {
    public static void main(String[] args) {
        Greeter greeter = new Greeter("Quatato");
        System.out.println(greeter.greet());
        System.out.println("Sum: " + Calculator.sum(2, 3));
    }
}
