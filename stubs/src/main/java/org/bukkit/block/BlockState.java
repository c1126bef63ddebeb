// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.block;

/** A block's state; a container's is a Container. */
public class BlockState {
}
