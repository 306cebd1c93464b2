/*
 * Stand-in for Fabric's kit type (Fabric is not served): a kit that Fabric.with takes.
 */
package io.fabric.sdk.android;

/**
 * Lacks the SDK's abstract getIdentifier and getVersion.
 */
public abstract class Kit {
}
