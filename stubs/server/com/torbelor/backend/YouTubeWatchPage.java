/*
 * Stand-in for YouTube's watch page (www.youtube.com/watch?v=<id>), which YouTubeExtractorTask fetches for a
 * training item's youtube link; YouTube can't be reached from these machines. BackendServer serves it at
 * watch?v=<id> for a video that its data folder holds as files/youtube/<id>.mp4. The page holds what the task
 * reads: after bootstrap_data = ")]}' the escaped JSON text whose content.video.fmt_stream_map[0].url is the
 * URL of that file.
 */
package com.torbelor.backend;

import com.google.gson.JsonPrimitive;

final class YouTubeWatchPage {

    private YouTubeWatchPage() {
    }

    static String html(String streamUrl) {
        String data = "{\"content\":{\"video\":{\"fmt_stream_map\":[{\"url\":" + new JsonPrimitive(streamUrl) + "}]}}}";
        // the data as a JavaScript string literal: "{\"content\":...}"
        return "<html><body><script>var bootstrap_data = \")]}'" + new JsonPrimitive(data).toString().substring(1)
                + ";</script></body></html>";
    }
}
