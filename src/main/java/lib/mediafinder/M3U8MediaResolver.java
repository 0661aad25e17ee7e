/*
 * Expands an HLS playlist url into playable media items. On subscribe it fetches and parses the
 * playlist on a Bolts background thread with this resolver's headers. A master playlist yields one
 * item for the master url plus one item per variant; any other playlist yields a single item for
 * the url itself. Every item carries the headers and the type application/x-mpegURL, and a
 * non-null playlistContent gives an empty stream.
 */
package lib.mediafinder;

import android.util.Log;

import bolts.Task;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.util.UriUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import lib.imedia.IMedia;
import lib.mediafinder.hls.HlsParser;

import rx.Observable;
import rx.Subscriber;

public class M3U8MediaResolver implements IMediaResolver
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

  /**
   * Labels the item that stands for the master playlist, which sets it apart from its variant
   * items.
   */
  public final static String MASTER_DESCRIPTION = "(m3u8 adaptive-stream)";
  Map<String, String> headers;

  @Override
  public Observable<IMedia> resolve(final String url, final String playlistContent, final Class<? extends IMedia> mediaClass)
  {
    if (playlistContent != null)
    {
      return Observable.empty();
    }

    Log.i(this.getClass().getSimpleName(), "resolve: " + url);

    return Observable.create(new Observable.OnSubscribe<IMedia>()
    {
      @Override
      public void call(final Subscriber<? super IMedia> subscriber)
      {
        Task.callInBackground(new Callable<Object>()
        {
          @Override
          public Object call() throws Exception
          {
            HlsMasterPlaylist masterPlaylist;
            HlsPlaylist playlist = new HlsParser(url, headers).parseHlsPlaylist();
            // The master item is emitted before its variants, so subscribers see the adaptive
            // entry first.
            if (playlist instanceof HlsMasterPlaylist)
            {
              masterPlaylist = (HlsMasterPlaylist)playlist;

              IMedia media = mediaClass.newInstance();
              media.id(url);
              media.description(MASTER_DESCRIPTION);
              media.headers(headers);
              media.type("application/x-mpegURL");
              subscriber.onNext(media);

              for (HlsMasterPlaylist.Variant variant : masterPlaylist.variants)
              {
                String fullPath = UriUtil.resolve(masterPlaylist.baseUri, variant.url.toString());
                Log.i("M3U8MediaResolver", "fullPath:" + fullPath);
                media = mediaClass.newInstance();
                media.id(fullPath);
                media.description(getHlsDescription(variant));
                media.headers(headers);
                media.type("application/x-mpegURL");
                subscriber.onNext(media);
              }
              subscriber.onCompleted();
            }
            else
            {
              // A media playlist has no variants to list, so the url itself is emitted as the only
              // item.
              IMedia media = mediaClass.newInstance();
              media.id(url);
              media.description("media playlist");
              media.headers(headers);
              media.type("application/x-mpegURL");
              subscriber.onNext(media);
              subscriber.onCompleted();
            }

            return null;
          }
        }).continueWith(task -> {
          // A playlist that can't be fetched or parsed ends the stream with its error.
          if (task.isFaulted())
          {
            subscriber.onError(task.getError());
          }
          return null;
        });
      }
    });
  }

  /**
   * Gives "width x height", e.g. "1920x1080". It gives an empty string when the variant has no
   * format or its width is unknown.
   */
  private String getHlsDescription(HlsMasterPlaylist.Variant variant)
  {
    if (variant.format == null || variant.format.width == Format.NO_VALUE)
    {
      return "";
    }

    return String.format("%sx%s", variant.format.width, variant.format.height);
  }
}
