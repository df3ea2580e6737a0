package com.drarivio.sdk.entities;

/**
 * Represents an Affinity entity: an action that earns points, such as a scan or a check-in
 */
public class Affinity {
    /**
     * The action's name, e.g. "SCAN" or "CHECKIN"
     */
    private final String affinityActionName;
    /**
     * The points the action earns
     */
    private final int points;

    private Affinity(String affinityActionName, int points) {
        this.affinityActionName = affinityActionName;
        this.points = points;
    }

    public String getAffinityActionName() {
        return affinityActionName;
    }

    public int getPoints() {
        return points;
    }
}
