// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise.disguisetypes;

/** Nothing is drawn, so how a disguise looks and sounds is taken and not used. */
public abstract class Disguise {
    public Disguise setViewSelfDisguise(boolean viewSelfDisguise) {
        return this;
    }

    public Disguise setReplaceSounds(boolean replaceSounds) {
        return this;
    }
}
