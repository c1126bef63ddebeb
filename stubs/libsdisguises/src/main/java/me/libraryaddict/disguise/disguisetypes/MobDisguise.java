// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise.disguisetypes;

public class MobDisguise extends Disguise {
    /**
     * The type is ignored here; the LibsDisguises MobDisguise keeps it.
     */
    public MobDisguise(DisguiseType type) {
    }

    public MobDisguise setModifyBoundingBox(boolean modifyBoundingBox) {
        return this;
    }
}
