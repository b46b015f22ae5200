/*
 * Two static entry points that take no arguments and keep no state.
 */
package com.renmelia.bola.utils;

/**
 * Nothing in the code shows what init and prepare do, so they are written without behaviour.
 */
public class StartupHelper {
    public static void init() {
    }

    public static void prepare() {
    }
}
