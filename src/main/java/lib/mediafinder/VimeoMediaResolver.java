/*
 * Turns a Vimeo page address into playable media. resolve pulls a numeric video id out of the url,
 * asks VimeoExtractor for that video, and emits one IMedia of the caller's class per stream the
 * extractor returns. No work starts until the Observable is subscribed. The headers are only
 * stored and returned here.
 */
package lib.mediafinder;

import java.util.Map;

import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import lib.imedia.IMedia;

import rx.Observable;
import rx.Subscriber;

import vimeoextractor.OnVimeoExtractionListener;
import vimeoextractor.VimeoExtractor;
import vimeoextractor.VimeoVideo;

public class VimeoMediaResolver implements IMediaResolver {

    Map<String, String> headers;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Observable<IMedia> resolve(String url, final String title, final Class<? extends IMedia> cls) {

        // Any non-null title short-circuits to an empty stream, so only untitled calls reach the
        // extractor.
        if (title != null) {
            return Observable.empty();
        }

        final String id = parseId(url);
        if (id == null) {
            return Observable.empty();
        }

        return Observable.create(new Observable.OnSubscribe<IMedia>() {
            @Override
            public void call(final Subscriber<? super IMedia> subscriber) {

                // Each subscription starts a new fetch. Items are pushed from the extractor's
                // callback, and the stream completes after the loop in onSuccess.
                VimeoExtractor.getInstance().fetchVideoWithIdentifier(id, null, new OnVimeoExtractionListener() {
                    @Override
                    public void onSuccess(VimeoVideo video) {

                        try {
                            // Each stream entry becomes one media: the value is kept as its id,
                            // and the key is stored as the description and also looks up the
                            // matching thumbnail. cls needs a public no-argument constructor; if
                            // creating or filling a media throws, the loop stops and the stream
                            // still completes with what was already emitted.
                            for (Map.Entry<String, String> kv : video.getStreams().entrySet()) {

                                IMedia media = cls.newInstance();
                                media.id(kv.getValue());
                                media.title(video.getTitle());
                                media.description(kv.getKey());
                                media.thumbnail(video.getThumbs().get(kv.getKey()));
                                media.type("video/mp4");
                                subscriber.onNext(media);
                            }
                        } catch (Exception e) {
                        }

                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });
            }
        });
    }

    String parseId(String url) {

        // The lazy .+? needs at least one character after vimeo.com and then takes the first run
        // of digits. For vimeo.com/123456 it matches "/" and then group 1 is 123456; a url with no
        // digits after vimeo.com gives null.
        MatchResult result = new Regex("vimeo\\.com.+?(\\d+)").find(url, 0);
        if (result != null) {
            MatchGroupCollection groups = result.getGroups();
            if (groups.size() > 0) {
                return groups.get(1).getValue();
            }
        }

        return null;
    }
}
