/*
 * Wraps the url in one mp4 media item carrying this resolver's headers and ignores the body
 * argument. If the media class can't be instantiated, the stream is empty rather than an error.
 */
package lib.mediafinder;

import java.util.ArrayList;
import java.util.Map;

import lib.imedia.IMedia;

import rx.Observable;

/**
 * Returns the url as mp4 media without any url or content type checks.
 */
public class NoCheckMediaResolver implements IMediaResolver
{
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

  Map<String, String> headers;

  @Override
  public Observable<IMedia> resolve(final String url, final String body, final Class<? extends IMedia> mediaClass)
  {
    try
    {
        final IMedia media = mediaClass.newInstance();
        media.id(url);
        media.type("video/mp4");
        media.headers(headers);
        // Observable.from over this one-element list emits the media and completes as soon as it
        // is subscribed.
        return Observable.from(new ArrayList<IMedia>() {{
          add(media);
        }});
    }
    catch (Exception e)
    {
    }

    return Observable.from(new ArrayList<IMedia>());
  }
}
