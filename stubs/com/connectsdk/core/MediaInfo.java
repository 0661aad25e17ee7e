// Stand-in for Connect SDK's com.connectsdk.core.MediaInfo (not served): what a device is told to play.
package com.connectsdk.core;

public class MediaInfo {
    String url, mimeType, title, description;
    SubtitleInfo subtitleInfo;

    /**
     * Only the url can be read back here, unlike Connect SDK's MediaInfo.
     */
    public String getUrl() { return url; }

    public static class Builder {
        final MediaInfo info = new MediaInfo();

        public Builder(String url, String mimeType) { info.url = url; info.mimeType = mimeType; }
        public Builder setTitle(String title) { info.title = title; return this; }
        public Builder setDescription(String description) { info.description = description; return this; }
        public Builder setSubtitleInfo(SubtitleInfo subtitleInfo) { info.subtitleInfo = subtitleInfo; return this; }
        public MediaInfo build() { return info; }
    }
}
