/*
 * Hands url-only resolution to one shared static Extractor and passes on just its first result. A
 * non-null contentType gives an empty stream. Headers are not supported: getHeaders returns null
 * and setHeaders discards its argument.
 */
package lib.mediafinder;

import java.util.Map;

import lib.imedia.IMedia;

import rx.Observable;
import rx.Subscriber;

public class GoogleMediaResolver<T extends IMedia> implements IMediaResolver{

  @Override
  public Map<String, String> getHeaders()
  {
    return null;
  }

  @Override
  public void setHeaders(Map<String, String> headers)
  {

  }

  public GoogleMediaResolver(Class<T> mediaClass) {
    this.mediaClass = mediaClass;
  }
  Class<T> mediaClass;
  /**
   * Static, so every instance and every subscription share this one extractor.
   */
  static Extractor extractor = new Extractor();


  @Override
  public Observable<IMedia> resolve(final String url, final String contentType, Class<? extends IMedia> mediaClass)
  {
    if(contentType != null)
      return Observable.empty();

    return Observable.create(new Observable.OnSubscribe<IMedia>()
    {
      @Override
      public void call(final Subscriber<? super IMedia> subscriber)
      {
        extractor
            .requestExtraction(url)
            .firstElement()
            .subscribe(media -> {
          // The stream completes after the first item the extractor delivers, or empty or with
          // the extractor's error when there is none.
          subscriber.onNext(media);
          subscriber.onCompleted();
        }, subscriber::onError, subscriber::onCompleted);
      }
    });
  }

  /**
   * Builds media from the class given to the constructor, not from resolve's class argument. If
   * creating the instance fails, it prints the stack trace and returns null.
   */
  IMedia createMedia(String id, String thumb)
  {
    IMedia model = null;
    try {
      model = mediaClass.newInstance();
      model.id(id);
      model.thumbnail(thumb);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return model;
  }
}
