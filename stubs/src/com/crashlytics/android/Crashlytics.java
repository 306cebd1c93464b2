/*
 * Stand-in for Crashlytics crash reporting (not served): a kit for Fabric.with that sends nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has none of the SDK's methods, such as logException.
 */
public class Crashlytics extends Kit {
}
