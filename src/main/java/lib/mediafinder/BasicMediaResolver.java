/*
 * Resolves a bare url through the shared content-type queue. When no body is given, subscribing
 * passes the url and this resolver's headers to ContentTypeRequester.requestForMedia. The stream
 * then emits the media found, if any, and completes. A non-null body gives an empty stream.
 */
package lib.mediafinder;

import bolts.Continuation;
import bolts.Task;

import java.util.Map;

import lib.imedia.IMedia;

import rx.Observable;
import rx.Subscriber;

public class BasicMediaResolver implements IMediaResolver
{
  @Override
  public Map<String, String> getHeaders()
  {
    return headers;
  }

  @Override
  public void setHeaders(final Map<String, String> headers)
  {
    this.headers = headers;
  }

  Map<String, String> headers;

  @Override
  public Observable<IMedia> resolve(final String url, final String body, final Class<? extends IMedia> mediaClass)
  {
    if (body != null)
    {
      return Observable.empty();
    }

    return Observable.create(new Observable.OnSubscribe<IMedia>()
    {
      @Override
      public void call(final Subscriber<? super IMedia> subscriber)
      {
        // Nothing is emitted until the requester's interval takes this url from its queue. This
        // needs ContentTypeRequester.initialize to have run first.
        ContentTypeRequester.requestForMedia(url, headers).continueWith(new Continuation<IMedia, Object>() {
          @Override
          public Object then(Task<IMedia> task) throws Exception {
            // For excluded urls, a full queue or a failed request, the requester settles with null
            // rather than an error, so only the completion is sent.
            IMedia media = task.getResult();
            if (media != null)
            {
              subscriber.onNext(media);
            }
            subscriber.onCompleted();
            return null;
          }
        });
      }
    });
  }
}
