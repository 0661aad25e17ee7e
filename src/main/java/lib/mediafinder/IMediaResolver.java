package lib.mediafinder;

import java.util.Map;

import lib.imedia.IMedia;

import rx.Observable;

/**
 * Turns a url (and, for some resolvers, the page body) into playable media of the given class.
 */
public interface IMediaResolver {
  Map<String, String> getHeaders();

  void setHeaders(Map<String, String> headers);

  Observable<IMedia> resolve(String url, String body, Class<? extends IMedia> mediaClass);
}
