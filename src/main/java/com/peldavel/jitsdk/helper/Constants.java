package com.peldavel.jitsdk.helper;

/**
 * DEBUG is not final, so it can be switched on at runtime.
 */
public class Constants {
    // verbose logging of the SDK
    public static boolean DEBUG = false;
}
