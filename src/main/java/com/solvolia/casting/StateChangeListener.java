/*
 * Receives cast state changes and the episode ID to report with them.
 */
package com.solvolia.casting;

public interface StateChangeListener {
    void onStateChange(CastingController.State state);

    void setEpisodeID(int episodeID);
}
