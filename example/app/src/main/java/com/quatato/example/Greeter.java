/*
 * Builds a greeting from the name fixed at construction time.
 */
package com.quatato.example;

public class Greeter {
    private final String name;

    public Greeter(String name) {
        this.name = name;
    }

    public String greet() {
        return "Hello, " + name + "!";
    }
}
