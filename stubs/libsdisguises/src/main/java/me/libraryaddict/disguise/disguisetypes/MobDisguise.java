// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise.disguisetypes;

public class MobDisguise extends Disguise {
    private boolean modifyBoundingBox = true;

    public MobDisguise(DisguiseType type) {
        super(type);
    }

    public MobDisguise setModifyBoundingBox(boolean modifyBoundingBox) {
        this.modifyBoundingBox = modifyBoundingBox;
        return this;
    }
}
