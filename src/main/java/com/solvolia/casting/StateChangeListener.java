package com.solvolia.casting;

public interface StateChangeListener {
    int mListenerEpisodeID = 0;

    void onStateChange(CastingController.State state);

    void setEpisodeID(int episodeID);
}
