// Stand-in for Fabric: its crash-reporting service cannot be reached here; records nothing; see README.
package io.fabric.sdk.android;

/**
 * A feature that can be started with {@link Fabric#with}.
 */
public abstract class Kit {
}
