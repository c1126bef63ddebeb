// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.attribute;

/** With the base value a player has. */
public enum Attribute {
    GENERIC_MAX_HEALTH(20.0), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_KNOCKBACK_RESISTANCE(0.0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
