// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise.disguisetypes;

/**
 * Only WITHER here; LibsDisguises has many types.
 */
public enum DisguiseType {
    WITHER
}
