// Stand-in for the Connect SDK fork's com.connectsdk.core.SubtitleInfo (not served), with the
// fork-only public fields cues and url2.
package com.connectsdk.core;

import org.json.JSONArray;

public class SubtitleInfo {
    String url, mimeType, label, language;
    public JSONArray cues;
    public String url2;

    public String getUrl() { return url; }
    public String getLabel() { return label; }

    public static class Builder {
        final SubtitleInfo info = new SubtitleInfo();

        public Builder(String url) { info.url = url; }
        public Builder setLanguage(String language) { info.language = language; return this; }
        public Builder setMimeType(String mimeType) { info.mimeType = mimeType; return this; }
        public Builder setLabel(String label) { info.label = label; return this; }
        public SubtitleInfo build() { return info; }
    }
}
