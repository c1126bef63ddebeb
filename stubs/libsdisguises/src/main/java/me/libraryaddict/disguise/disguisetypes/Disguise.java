// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise.disguisetypes;

public abstract class Disguise {
    private final DisguiseType type;
    private boolean viewSelfDisguise;
    private boolean replaceSounds;

    protected Disguise(DisguiseType type) {
        this.type = type;
    }

    public DisguiseType getType() {
        return type;
    }

    public Disguise setViewSelfDisguise(boolean viewSelfDisguise) {
        this.viewSelfDisguise = viewSelfDisguise;
        return this;
    }

    public Disguise setReplaceSounds(boolean replaceSounds) {
        this.replaceSounds = replaceSounds;
        return this;
    }
}
