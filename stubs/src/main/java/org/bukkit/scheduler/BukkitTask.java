// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
