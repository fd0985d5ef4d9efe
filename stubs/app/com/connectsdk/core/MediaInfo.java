// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
package com.connectsdk.core;

public class MediaInfo {
    private final String url;

    private MediaInfo(Builder b) {
        url = b.url;
    }

    public String getUrl() { return url; }

    /** The stand-in TV shows no title, description or icon, so the builder keeps only the URL. */
    public static class Builder {
        private final String url;

        public Builder(String url, String mimeType) { this.url = url; }
        public Builder setTitle(String title) { return this; }
        public Builder setDescription(String description) { return this; }
        public Builder setIcon(String icon) { return this; }
        public MediaInfo build() { return new MediaInfo(this); }
    }
}
