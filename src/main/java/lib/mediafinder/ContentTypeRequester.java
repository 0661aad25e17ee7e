/*
 * Decides whether urls point at playable media by fetching each one and reading its Content-Type
 * header, and throttles this through one shared static queue. requestForMedia filters out excluded
 * hosts and extensions, then queue() stores a pending source per url. A 50 ms interval pops one
 * url per tick, requests it with any headers stored for it, and settles the url's source with the
 * media createMedia builds, or with null. The interval stops once the queue and the pending map
 * are both empty, and queue() restarts it. initialize must run first, because it sets the media
 * class and the HTTP client that the ticks use.
 */
package lib.mediafinder;

import android.util.Log;
import android.webkit.MimeTypeMap;

import bolts.Task;
import bolts.TaskCompletionSource;

import io.reactivex.processors.PublishProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lib.imedia.IMedia;
import lib.mediafinder.hls.HlsParser;
import lib.utils.ContentTypeResolver;
import lib.utils.UriUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ContentTypeRequester
{
  static final String TAG = ContentTypeRequester.class.getSimpleName();
  /**
   * OnRequestingEvents publishes each url as it leaves the queue. OnMediaFoundEvents publishes
   * each url that produced media.
   */
  public static PublishProcessor<String> OnRequestingEvents = PublishProcessor.create();
  public static PublishProcessor<String> OnMediaFoundEvents = PublishProcessor.create();

  /**
   * Maps each url to its pending source, from queue() until its response or failure removes it.
   * While any entry remains, the interval keeps running.
   */
  static HashMap<String, TaskCompletionSource<IMedia>> _tasks = new HashMap();
  /**
   * Per-url request headers, stored by requestForMedia(url, headers), sent by requestContentType
   * and removed by createMedia.
   */
  static HashMap<String, Map<String, String>> _headers = new HashMap<>();
  /**
   * Urls waiting for a request, taken from index 0. Priority urls are inserted at the front.
   */
  static List<String> _urlQueue = new ArrayList<>();
  static OkHttpClient _httpClient;
  static Subscription _intervalSubscription;

  public static Class<? extends IMedia> _mediaClass;

  public static Set<String> EXCLUDE_EXTENSIONS = new HashSet<String>()
  {
    {
      add("js");
      add("png");
      add("jpg");
      add("css");
      add("ttf");
      add("gif");
      add("ts");
      add("m4s");
      add("htm");
      add("html");
      add("ico");
      add("svg");
      add("woff");
      add("woff2");
      add("json");
    }
  };
  /**
   * Each entry must equal, character for character, the scheme-and-host string that
   * parseHostWithProtocol returns for a url.
   */
  public static Set<String> EXCLUDE_HOSTS = new HashSet<String>()
  {
    {
      add("https://fonts.googleapis.com");
      add("https://www.google-analytics.com");
      add("https://connect.facebook.net");
      add("https://googleads.g.doubleclick.net");
      add("https://googleads4.g.doubleclick.net");
      add("https://pagead2.googlesyndication.com");
      add("https://tpc.googlesyndication.com");
    }
  };
  /**
   * Each pattern is searched anywhere in its text and ignores case. For example, "video/mp4"
   * passes the include pattern, while "video/MP2T" matches the include pattern on "video" but is
   * rejected by the exclude pattern on "mp2t".
   */
  public static Pattern REGEX_PRIORITY_URLS = Pattern.compile("m3u|mp4|stream|video|mime", Pattern.CASE_INSENSITIVE);
  public static Pattern REGEX_INCLUDE_TYPES = Pattern.compile("video|audio|mpeg", Pattern.CASE_INSENSITIVE);
  public static Pattern REGEX_EXCLUDE_TYPES = Pattern.compile("(audio/webm)|mp2t|(video/x-flv)|(video/x-m4v)", Pattern.CASE_INSENSITIVE);

  /**
   * This cap applies only to non-priority urls. Priority urls are added even when the queue
   * already holds 250.
   */
  static int MAX_IN_QUEUE = 250;

  /**
   * The order matters: dispose stops the old interval and cancels calls on the old client before a
   * new client, fresh maps and a new interval replace them. The dispatcher allows 25 concurrent
   * calls, at most 2 per host, and queues the rest.
   */
  public static synchronized void initialize(Class<? extends IMedia> mediaClass)
  {
    Log.i("ContentTypeRequester", "initialize");
    _mediaClass = mediaClass;
    dispose();
    _httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build();
    _httpClient.dispatcher().setMaxRequests(25);
    _httpClient.dispatcher().setMaxRequestsPerHost(2);
    _tasks = new HashMap<>();
    _urlQueue = new ArrayList<>();
    _headers = new HashMap<>();
    setupInterval();
  }

  static void setupInterval()
  {
    Log.i(TAG, "setupInterval");
    unsubscribeInterval();

    // Each tick starts one requestNext on the io scheduler, so at most one url leaves the queue
    // per 50 ms, which is about 20 per second.
    _intervalSubscription = Observable.interval(50, TimeUnit.MILLISECONDS)
        .onBackpressureDrop()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .onErrorReturn(e -> Long.MAX_VALUE)
        .doOnError(throwable -> Log.e("doOnError", "" + throwable.getMessage()))
        .subscribe(l -> requestNext());
  }

  static void unsubscribeInterval()
  {
    Log.i(TAG, "unsubscribeInterval");
    if ((_intervalSubscription != null) && !_intervalSubscription.isUnsubscribed())
    {
      _intervalSubscription.unsubscribe();
    }
    // Setting the field to null is how queue() knows it must restart the interval.
    _intervalSubscription = null;
  }

  /**
   * Cancelled calls reach onFailure, and their completion then finds no entry left in the cleared
   * map. _headers and _mediaClass are kept.
   */
  public static synchronized void dispose()
  {
    Log.i(TAG, "dispose");
    unsubscribeInterval();
    if (_tasks != null)
    { _tasks.clear(); }
    if (_urlQueue != null)
    { _urlQueue.clear(); }
    if (_httpClient != null)
    { _httpClient.dispatcher().cancelAll(); }
  }

  static void requestNext()
  {
    Log.i(TAG, String.format("requestNext: tasks:%s, urlQueue:%s, queuedCallsCount:%s, runningCallsCount:%s", _tasks.size(), _urlQueue.size(), _httpClient.dispatcher().queuedCallsCount(), _httpClient.dispatcher().runningCallsCount()));

    Task.callInBackground(() -> {
      // Ticks run on several pool threads at once, so each takes the class lock that queue() and
      // the completions hold while they change the queue and the map.
      synchronized (ContentTypeRequester.class)
      {
        if (_urlQueue.size() > 0)
        {
          String url = _urlQueue.remove(0);
          OnRequestingEvents.onNext(url);
          // Once the call completes, this continuation settles the url's source. A faulted request
          // counts as "no media".
          return requestContentType(url).continueWithTask(task -> {
            if (!task.isFaulted())
            {
              onRequestComplete(url, task.getResult());
            }
            else
            {
              onRequestError(url);
            }
            return null;
          });
        }

        // The interval stops only when the queue is empty and no request is still outstanding.
        if (_tasks.size() == 0)
        {
          unsubscribeInterval();
        }

        return Task.forResult(null);
      }
    });
  }

  static synchronized void onRequestComplete(String url, String contentType)
  {
    Log.i(TAG, String.format("onRequestComplete: [%s] %s", contentType, url));

    // Removing the entry lets a later request for the same url queue a fresh check.
    TaskCompletionSource<IMedia> source = _tasks.remove(url);

    IMedia media = createMedia(url, contentType);
    if (media != null)
    {
      source.trySetResult(media);
      OnMediaFoundEvents.onNext(url);
      Log.i(TAG, "onRequestComplete: FOUND:" + url);
    }
    else
    {
      source.setResult(null);
    }
  }

  static synchronized void onRequestError(String url)
  {
    TaskCompletionSource<IMedia> source = _tasks.remove(url);
    if (source != null)
    {
      source.trySetResult(null);
    }
  }

  /**
   * Returns at once, and the exclusion checks and queueing run on a background thread. Excluded
   * urls, a full queue or a failed request settle the returned task with null, not an error.
   */
  public static Task<IMedia> requestForMedia(final String url)
  {
    if (url == null)
    {
      return Task.forResult(null);
    }

    TaskCompletionSource<IMedia> source = new TaskCompletionSource<>();

    Task.callInBackground(() -> {
      Log.i(TAG, "requestForMedia: " + url);
      if (!isHostExcluded(url) && !isExtensionExcluded(url))
      {
        // A url that is already pending gets the same source back, so repeated calls share one
        // request.
        TaskCompletionSource<IMedia> mediaSource = queue(url);
        if (mediaSource != null)
        {
          mediaSource.getTask().continueWith(task -> {
            source.trySetResult(task.getResult());
            return null;
          });
        }
        else
        {
          //reached max and task is rejected
          source.trySetResult(null);
        }
      }
      else
      {
        Log.i(TAG, "EXCLUDED: " + url);
        source.trySetResult(null);
      }

      return null;
    });

    return source.getTask();
  }

  /**
   * The headers are stored before the url is queued, so the eventual request sends them. Null
   * headers leave any earlier entry for the url unchanged.
   */
  public static synchronized Task<IMedia> requestForMedia(final String url, final Map<String, String> headers)
  {
    if (headers != null)
    {
      _headers.put(url, headers);
    }

    return requestForMedia(url);
  }

  /**
   * The HLS check comes first and ignores the type patterns. Otherwise the type must be non-null,
   * match the include pattern and match neither the exclude pattern nor isExcluded. For example,
   * "audio/webm" fails on the exclude pattern. The stored headers are removed whether or not media
   * is built, and any exception yields null.
   */
  static IMedia createMedia(String id, String type)
  {
    Log.i(TAG, "createMedia: " + type + " " + id);
    try
    {
      if (HlsParser.isM3U8(id, type))
      {
        IMedia media = _mediaClass.newInstance();
        media.id(id);
        media.type("application/x-mpegurl");
        media.headers(_headers.remove(id));
        return media;
      }
      else if ((type != null) && !isExcluded(id,type) && REGEX_INCLUDE_TYPES.matcher(type).find() && !REGEX_EXCLUDE_TYPES.matcher(type).find())
      {
        IMedia media = _mediaClass.newInstance();
        // Outside the HLS branch, the media id is the url after UrlModifier rewrites it, not the
        // url exactly as it was requested.
        media.id(new UrlModifier(id).get());
        media.type(type);
        media.headers(_headers.remove(id));
        return media;
      }

      _headers.remove(id);
    }
    catch (Exception err)
    {
    }
    return null;
  }

  /**
   * Queues the url for a content type request.
   * Priority urls go to the front of the queue.
   *
   * @return the pending source for the url, or null when the queue reached max
   */
  public static synchronized TaskCompletionSource<IMedia> queue(String id)
  {
    // This restarts the interval if it stopped after the queue last drained.
    if (_intervalSubscription == null)
    {
      setupInterval();
    }

    if (_tasks.containsKey(id))
    {
      Log.i(TAG, "_tasks.containsKey: " + id);
      return _tasks.get(id);
    }

    if (isPriority(id))
    {
      _urlQueue.add(0, id);
    }
    else if (_urlQueue.size() < MAX_IN_QUEUE)
    {
      _urlQueue.add(id);
    }
    else
    {
      Log.i(TAG, "MAX_IN_QUEUE REACHED");
      return null;
    }

    TaskCompletionSource<IMedia> source = new TaskCompletionSource<>();
    _tasks.put(id, source);
    return source;
  }

  static boolean isPriority(String id)
  {
    if (REGEX_PRIORITY_URLS.matcher(id).find())
    {
      return true;
    }
    return false;
  }

  /**
   * Requests the url and returns its Content-Type header.
   * The response is closed right after reading the header.
   */
  static Task<String> requestContentType(final String url)
  {
    // The task completes with the header even for error statuses. Responses of 500 or above are
    // also published on OnFailureEvents with the final url after redirects. A request that can't
    // be built faults the task.
    final TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();

    try
    {
      Request request;
      if (!_headers.containsKey(url))
      {
        request = new Request.Builder().url(url).build();
      }
      else
      {
        request = new Request.Builder().url(url).headers(Headers.of(_headers.get(url))).build();
      }

      _httpClient.newCall(request).enqueue(new Callback()
      {
        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
          try
          {
            if (response.isRedirect())
            {
              Log.i(TAG, String.format("isRedirect %s", url));
            }

            String type = response.header("Content-Type");
            int code = response.code();

            Log.i(TAG, String.format("requestContentType, %s [%s]:%s", code, type, url));

            taskCompletionSource.trySetResult(type);

            if (code >= 500)
            {
              String newUrl = response.request().url().url().toString();
              OnFailureEvents.onNext(newUrl);
            }
          }
          finally
          {
            response.close();
          }
        }

        @Override
        public void onFailure(Call call, final IOException e)
        {
          Log.e(TAG, String.format("onFailure: %s : %s", url, e.getMessage()));
          OnFailureEvents.onNext(url);
          taskCompletionSource.setError(e);
          call.cancel();
        }
      });
    }
    catch (Exception e)
    {
      taskCompletionSource.setError(e);
    }

    return taskCompletionSource.getTask();
  }

  /**
   * Publishes urls whose call failed at the transport level or answered with status 500 or above.
   */
  public static PublishSubject<String> OnFailureEvents = PublishSubject.create();

  /**
   * Skips the queue, the exclusion checks and the interval. It creates a default client when
   * initialize never ran. A failed request reaches createMedia with a null type, so the
   * include-type branch can't match.
   */
  public static Task<IMedia> requestOne(final String url)
  {
    if (_mediaClass == null)
    {
      return Task.forResult(null);
    }

    if (_httpClient == null)
    {
      _httpClient = new OkHttpClient();
    }

    return requestContentType(url).continueWith(task -> createMedia(url, task.getResult()));
  }

  /**
   * checks if url content type is video
   * needs the media class set by {@link ContentTypeRequester#initialize}
   *
   * @param url url to be tested
   * @return returns true, if the url is a video
   */
  public static Task<Boolean> isVideo(String url)
  {
    // The task is true only when media was built and its type counts as video.
    return requestOne(url).continueWith(task -> {
      IMedia media = task.getResult();
      return ((media != null) && ContentTypeResolver.isVideo(media.type()));
    });
  }

  /**
   * check if the url extension is excluded
   */
  public static boolean isExtensionExcluded(String url)
  {
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    return EXCLUDE_EXTENSIONS.contains(extension);
  }

  /**
   * check if the url host is excluded
   */
  public static boolean isHostExcluded(String url)
  {
    String host = UriUtil.parseHostWithProtocol(url);
    return EXCLUDE_HOSTS.contains(host);
  }

  /**
   * contentType must be non-null. createMedia checks for null before calling this.
   */
  public static boolean isExcluded(String url, String contentType)
  { return url.contains("googlevideo.com") && contentType.contains("webm"); }
}
