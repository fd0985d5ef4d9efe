// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaPlayer {
    String Play_Video = "MediaPlayer.Play.Video";
    String Close = "MediaPlayer.Close";

    class MediaLaunchObject {
        public MediaControl mediaControl;

        public MediaLaunchObject(MediaControl mediaControl) { this.mediaControl = mediaControl; }
    }

    interface LaunchListener extends ResponseListener<MediaLaunchObject> { }

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);
}
