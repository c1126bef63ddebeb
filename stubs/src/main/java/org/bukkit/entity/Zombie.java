// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

/** A zombie with a target; it has no AI here, so age and burning are taken and not used. */
public class Zombie extends LivingEntity {
    private LivingEntity target;

    public void setAdult() {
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
