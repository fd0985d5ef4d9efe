// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
package com.connectsdk.core;

public class MediaInfo {
    private final String url, mimeType, title, description, icon;

    private MediaInfo(Builder b) {
        url = b.url; mimeType = b.mimeType; title = b.title; description = b.description; icon = b.icon;
    }

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getIcon() { return icon; }

    public static class Builder {
        private final String url, mimeType;
        private String title, description, icon;

        public Builder(String url, String mimeType) { this.url = url; this.mimeType = mimeType; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setIcon(String icon) { this.icon = icon; return this; }
        public MediaInfo build() { return new MediaInfo(this); }
    }
}
