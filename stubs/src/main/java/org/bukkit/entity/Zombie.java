// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

public class Zombie extends LivingEntity {
    private boolean adult = true;
    private LivingEntity target;

    public void setAdult() {
        adult = true;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setShouldBurnInDay(boolean burn) {
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
