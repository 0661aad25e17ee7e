/*
 * Finds a direct mp4 link inside already fetched page text instead of requesting the url. resolve
 * needs that text, and then emits at most one video/mp4 media whose id is the extracted link. The
 * media is given no headers. Without text, the stream is empty.
 */
package lib.mediafinder;

import java.util.Map;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import lib.imedia.IMedia;

import rx.Observable;
import rx.Subscriber;

public class FacebookMediaResolver implements IMediaResolver
{
  /**
   * Group 1 is the shortest https link after the marker text that contains a fixed host and
   * ".mp4", followed by an "oe=" parameter of exactly eight word characters.
   */
  static Regex regex = new Regex("videoScrollUseLowThrottleRate.+?(https:.+?fbcdn.net.+?\\.mp4.+?oe=[\\w]{8})");
  Map<String, String> headers;

  @Override
  public Map<String, String> getHeaders()
  {
    return headers;
  }

  @Override
  public void setHeaders(Map<String, String> headers)
  {
    this.headers = headers;
  }

  @Override
  public Observable<IMedia> resolve(final String url, final String message, final Class<? extends IMedia> mediaClass)
  {
    if (message != null)
    {
      return Observable.create(new Observable.OnSubscribe<IMedia>()
      {
        @Override
        public void call(final Subscriber<? super IMedia> subscriber)
        {
          try
          {
            // An extraction with no match leaves id null, and the stream completes without an
            // item.
            String id = extractUrl(message);
            if (id != null)
            {
              IMedia media = mediaClass.newInstance();
              media.id(id);
              media.type("video/mp4");
              subscriber.onNext(media);
            }
            subscriber.onCompleted();
          }
          catch (Exception e)
          { }
        }
      });
    }

    return Observable.empty();
  }

  private String extractUrl(String res)
  {
    MatchResult match = regex.find(res, 0);
    if (match != null && match.getGroups().size() > 1)
    {
      // The match comes from escaped page source, e.g. "a\/b?x=1&amp;y=2" becomes "a/b?x=1&y=2".
      return match.getGroups().get(1).getValue().replace("\\/", "/").replace("amp;", "");
    }
    return null;
  }
}
