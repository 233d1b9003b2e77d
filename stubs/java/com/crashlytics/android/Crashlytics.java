package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit, which no registry here serves; it reports nothing.
 */
public class Crashlytics {
}
