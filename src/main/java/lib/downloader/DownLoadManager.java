/*
 * Runs a shared download engine behind static methods that queue URLs to files, store each
 * download as a Download row, and publish progress, completion, cancel, delete and error events
 * through RxJava subjects. initialize must run before anything that reads context, which includes
 * the engine builder and every storage path lookup. downloadsMap links engine ids to Download
 * records: queue and start add entries after handing a request to the engine, the progress and
 * failure callbacks read them, and onComplete, cancel and cancelAll remove them. Paths are built
 * from the storage location in shared preferences, and encodeFileName turns a url into the file
 * name used in the downloads folder. moveFiles moves that folder between storage roots and then
 * records the new location.
 */
package lib.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lib.downloader.coolerfall.DownloadCallback;
import lib.downloader.coolerfall.DownloadManager;
import lib.downloader.coolerfall.DownloadRequest;
import lib.downloader.coolerfall.Priority;
import lib.downloader.services.DownloadService;
import lib.utils.FileUtil;

import rx.subjects.PublishSubject;

public class DownLoadManager {
    static final String TAG = DownLoadManager.class.getSimpleName();


    /**
     * Subfolder names under the storage location; start() downloads into PARTIAL_FOLDER and moves
     * finished files into COMPLETE_FOLDER.
     */
    public static String COMPLETE_FOLDER = "downloads";
    public static String PARTIAL_FOLDER = "partials";
    /**
     * PublishSubjects pass an event only to subscribers present when it is emitted, so events
     * fired before subscribing are lost.
     */
    public static PublishSubject<Download> ProgressEvents = PublishSubject.create();
    public static PublishSubject<Download> CompleteEvents = PublishSubject.create();
    public static PublishSubject<Download> CancelEvents = PublishSubject.create();
    public static PublishSubject<Download> DeleteEvents = PublishSubject.create();
    public static PublishSubject<ErrorDownload> ErrorEvents = PublishSubject.create();
    public static final String PREF_STORAGE_FOLDER_KEY = "PREF_STORAGE_FOLDER_KEY";
    /**
     * Set only by the progress callback of queue(); start() does not update it.
     */
    public static Download lastDownload;
    /**
     * Keys are ids returned by the engine's add; the background task in queue() and the engine
     * callbacks both read and write this map.
     */
    static Map<Integer, Download> downloadsMap = new ConcurrentHashMap<>();
    /**
     * Read only when getInternalManager builds a new engine.
     */
    static int threadPoolSize = 1;
    static DownloadManager manager;
    private static Context context;
    /**
     * Read by queue() when it builds a request: true passes 2 to allowedNetworkTypes, false passes
     * 3.
     */
    public static boolean onlyOnWifi = true;


    /**
     * Besides storing the context, creates the DOWNLOAD table and registers a WiFiReceiver for
     * connectivity changes; each call registers one more receiver.
     */
    public static void initialize(Context ctx) {
        context = ctx;
        Download.createTableIfNotExists(context);
        context.registerReceiver(new WiFiReceiver(), new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Synchronized so concurrent first callers share one engine; the engine takes the thread pool
     * size current at build time.
     */
    public static synchronized DownloadManager getInternalManager() {
        if (manager == null) {
            Log.d(TAG, "getInternalManager");
            manager = new DownloadManager.Builder().context(context)
                    .threadPoolSize(threadPoolSize)
                    .build();
        }
        return manager;
    }

    /**
     * Dropping the engine makes the next getInternalManager build one with the new size; requests
     * already added are not re-added to it.
     */
    public static void setThreadPoolSize(int threads) {
        threadPoolSize = threads;
        manager = null;
    }


    /**
     * Returns false only when an exception is thrown, e.g. a bare name such as "a.bin" has no
     * parent, so parent is null and parent.exists() throws; a failed mkdirs still returns true.
     */
    private static boolean createFolderFromFile(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    private static void createPartialFolder() {
        File file = new File(getStorageLocation() + File.separator + PARTIAL_FOLDER);
        if (!file.exists())
            file.mkdirs();
    }

    private static void createCompleteFolder() {
        File file = new File(getStorageLocation() + File.separator + COMPLETE_FOLDER);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Reconciles the database and the storage root in two passes: rows whose file is gone are
     * deleted, then files that no row points to are deleted.
     */
    private static void doMaintenance() {
        try {
            // deleting non existing files from sqlite db
            List<Download> files = Download.getAll();
            for (Download download : files) {
                // Rows with a null filePath are kept, since there is no file to check.
                if (download.filePath == null || new File(download.filePath).exists()) {
                } else download.delete();
            }
            // Deleting non sqlite records from file system
            File[] storedFiles = new File(getStorageLocation()).listFiles();
            if (storedFiles != null) {
                for (File f : storedFiles) {
                    boolean found = false;
                    for (Download download : files) {
                        if (download.filePath != null && download.filePath.equals(f.getAbsolutePath())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Adds a request without a database row or a downloadsMap entry, so no events are published;
     * the task completes with true on success or faults with the engine's message.
     */
    public static Task<Boolean> downloadOne(String url, String filename) {
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        DownloadRequest request = new DownloadRequest.Builder().url(url)
                .retryTime(3)
                .retryInterval(5, TimeUnit.SECONDS)
                .priority(Priority.HIGH)
                .allowedNetworkTypes(3)
                .destinationFilePath(filename)
                .downloadCallback(new DownloadCallback() {
                    @Override
                    public void onSuccess(int downloadId, String filePath) {
                        taskCompletionSource.setResult(true);
                    }

                    @Override
                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                        taskCompletionSource.setError(new Exception(errMsg));
                    }
                })
                .build();
        getInternalManager().add(request);
        return taskCompletionSource.getTask();
    }


    /**
     * Passes the url, path and JSON-encoded headers to DownloadService; the result only tells
     * whether startService threw, not whether the download works.
     */
    public static Task<Boolean> queueByService(String url, Map<String, String> headers, String filePath) {

        try {
            Intent service = new Intent(context, DownloadService.class);
            service.putExtra("url", url);
            service.putExtra("filePath", filePath);
            service.putExtra("headers", new Gson().toJson(headers));
            context.startService(service);
        } catch (Exception ex) {
            return Task.forResult(false);
        }
        return Task.forResult(true);
    }

    /**
     * The returned task completes with the saved Download as soon as the request is added, not
     * when it finishes; a later onFailure cannot change it and shows up only on ErrorEvents.
     * Folder or path problems, and exceptions inside the callable, fault the task instead.
     */
    public static Task<Download> queue(final String url, final Map<String, String> headers, final String filePath) {
        Log.i(TAG, "queue: " + url + ": " + filePath);
        // A null url gives a task with a null result instead of an error.
        if (url == null) return Task.forResult(null);
        TaskCompletionSource<Download> taskCompletionSource = new TaskCompletionSource<>();
        try {
            // The catch below only covers scheduling this callable. Exceptions thrown inside it
            // fault its task, which the continuation below passes on.
            Task.callInBackground(() -> {
                        // The parent folder is created first so the path check and the engine's
                        // writes find it.
                        if (!createFolderFromFile(filePath)) {
                            taskCompletionSource.trySetError(new Exception("cannot create folder for " + filePath));
                            return null;
                        }
                        if (!FileUtil.isFilePathValid(filePath)) {
                            taskCompletionSource.trySetError(new Exception("file name is invalid: " + filePath));
                            return null;
                        }

                        DownloadRequest request = new DownloadRequest.Builder().url(url)
                                .headers(headers)
                                .retryTime(3)
                                .retryInterval(5, TimeUnit.SECONDS)
                                .progressInterval(1, TimeUnit.SECONDS)
                                .priority(Priority.HIGH)
                                .allowedNetworkTypes(onlyOnWifi ? 2 : 3)
                                .destinationFilePath(filePath)
                                .downloadCallback(new DownloadCallback() {

                                    @Override
                                    public void onStart(int downloadId, long totalBytes) {
                                    /*onStart: downloadId -> id for the download request
                                        totalBytes -> size of the downloaded file (in byte)
                                        */
                                        Log.i(TAG, "onStart: " + downloadId + " = " + totalBytes);
                                    }

                                    @Override
                                    public void onRetry(int downloadId) {
                                    /*onRetry: downloadId -> id for the download request
                                        */
                                        Log.i(TAG, "onRetry: " + downloadId);
                                    }

                                    @Override
                                    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                                 /*onProgress:
                                        downloadId -> id for the download request
                                        bytesWritten -> the bytes of the file have been downloaded
                                        totalBytes -> size of the downloaded file (in bytes)
                                        */
                                        Download d = downloadsMap.get(downloadId);

                                        if (d != null) {
                                            d.bytesWritten = bytesWritten;
                                            d.bytesTotal = totalBytes;

                                            ProgressEvents.onNext(d);
                                            // Saves when the byte count is a multiple of 5, e.g.
                                            // 1000 saves and 1001 does not, so the stored row can
                                            // lag behind the in-memory one.
                                            if (bytesWritten % 5 == 0)
                                                d.save();

                                            lastDownload = d;
                                        }
                                        Log.i(TAG, "onProgress: " + downloadId + ": " + bytesWritten + "/" + totalBytes);
                                    }


                                    @Override
                                    public void onSuccess(int downloadId, String filePath) {
                                 /*onSuccess:
                                        downloadId -> id for the download request
                                        filePath -> destination file path
                                        */
                                        Log.i(TAG, "onSuccess: " + downloadId + ":" + filePath);
                                        // A partial file of start(), resumed here through startAll,
                                        // goes to the downloads folder as start() moves it.
                                        if (filePath.startsWith(getStorageLocation() + File.separator + PARTIAL_FOLDER))
                                            filePath = moveToCompleteFolder(url, filePath);
                                        // Removes the id from downloadsMap, stores the final path
                                        // and emits CompleteEvents; the task of queue() was
                                        // already completed when the request was added.
                                        onComplete(downloadId, filePath);
                                    }

                                    @Override
                                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                                  /* onFailure:
                                        downloadId -> id for the download request
                                        statusCode -> http or downloading error code
                                        errMsg -> error message
                                        */
                                        Log.e(TAG, "onFailure: " + downloadId + ":" + statusCode + ":" + errMsg);
                                        // A missing record skips ErrorEvents, but the task error
                                        // is still attempted.
                                        Download d = downloadsMap.get(downloadId);
                                        if (d != null)
                                            ErrorEvents.onNext(new ErrorDownload(d, errMsg));
                                        // Has effect only if the task has not been completed yet,
                                        // which after a successful add it already has.
                                        taskCompletionSource.trySetError(new Exception(errMsg));
                                    }
                                })
                                .build();

                        int downloadId = 0;
                        // Serializes adds made from concurrent background queue() calls;
                        // getInternalManager locks on the class, not on context.
                        synchronized (context) {
                            downloadId = getInternalManager().add(request);
                        }
                        // Saved after the add, reusing any existing row for the same url.
                        Download download = saveDownload(url, headers, filePath);
                        // A non-positive id still saves and returns the record, but callbacks will
                        // not find it in downloadsMap.
                        if (downloadId > 0)
                            downloadsMap.put(downloadId, download);
                        taskCompletionSource.trySetResult(download);
                        Log.i(TAG, "request added downloadId: " + downloadId + ", " + filePath);
                        return download;
                    }
            ).continueWith(task -> task.isFaulted() && taskCompletionSource.trySetError(task.getError()));
        } catch (Exception e) {
            // Reached only when scheduling fails; the error is shown as a toast and returned as a
            // faulted task.
            Log.e(TAG, "" + e.getMessage());
            Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_LONG).show();
            return Task.forError(e);

        }
        return taskCompletionSource.getTask();
    }

    /**
     * Re-queues each row that Download.getAllPending returns, including rows whose total is still
     * 0, with headers parsed back from their stored JSON.
     */
    public static void startAll() {
        try {

            for (Download d : Download.getAllPending()) {
                Map<String, String> headers = null;
                if (d.headers != null)
                    headers = new Gson().fromJson(d.headers, Map.class);
                queue(d.url, headers, d.filePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the stored record without downloading when Download.isComplete finds a row for the
     * url whose written and total byte counts are equal.
     */
    public static Task<Download> start(String url, String filename, boolean wifiOnly) {
        if (url == null) return Task.forResult(null);
        if (Download.isComplete(url)) {
            return Task.forResult(Download.get(url));
        }
        TaskCompletionSource<Download> taskCompletionSource = new TaskCompletionSource<>();

        createPartialFolder();
        // Downloads into partials under the encoded url name; the filename parameter is not used
        // for the path.
        String filePath = getStorageLocation() + File.separator + PARTIAL_FOLDER + File.separator + encodeFileName(url);

        try {
            DownloadRequest request = new DownloadRequest.Builder().url(url)
                    .retryTime(5)
                    .retryInterval(5, TimeUnit.SECONDS)
                    .progressInterval(1, TimeUnit.SECONDS)
                    .priority(Priority.HIGH)
                    .allowedNetworkTypes(wifiOnly ? 2 : 3)
                    .destinationFilePath(filePath)
                    .downloadCallback(new DownloadCallback() {
                        @Override
                        public void onStart(int downloadId, long totalBytes) {
                        }

                        @Override
                        public void onRetry(int downloadId) {
                        }

                        @Override
                        public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                                /*onProgress:
                                        downloadId -> id for the download request
                                        bytesWritten -> the bytes of the file have been downloaded
                                        totalBytes -> size of the downloaded file (in bytes)
                                        */
                            Download d = downloadsMap.get(downloadId);
                            if (d != null) {
                                d.bytesWritten = bytesWritten;
                                d.bytesTotal = totalBytes;

                                ProgressEvents.onNext(d);
                            }
                        }

                        @Override
                        public void onSuccess(int downloadId, String filePath) {
                            // The finished file goes to the downloads folder under the same
                            // encoded name, where isDownloaded and getFile(url) look for it.
                            filePath = moveToCompleteFolder(url, filePath);
                            // onComplete returns null when the id was not in downloadsMap, so the
                            // task can complete with null.
                            taskCompletionSource.setResult(onComplete(downloadId, filePath));
                        }

                        @Override
                        public void onFailure(int downloadId, int errorCode, String errMsg) {
                            Download d = downloadsMap.get(downloadId);
                            if (d != null)
                                ErrorEvents.onNext(new ErrorDownload(d, errMsg));
                            taskCompletionSource.setError(new Exception(errMsg));
                        }
                    })
                    .build();
            // The record is put into downloadsMap only after add returns, the same ordering as in
            // queue().
            int downloadId = getInternalManager().add(request);
            Log.i(TAG, "downloadId: " + downloadId);

            // No headers are stored for start(), so startAll resumes this download without
            // headers.
            downloadsMap.put(downloadId, saveDownload(url, null, filePath));
        } catch (Exception ex) {

            Toast.makeText(context, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
            // Unlike queue(), a failure here completes the task with null rather than faulting it.
            return Task.forResult(null);
        }
        return taskCompletionSource.getTask();
    }


    /**
     * Checks only ids in downloadsMap, so requests from downloadOne are not counted.
     */
    public static boolean isDownloading() {
        for (Map.Entry<Integer, Download> entry : downloadsMap.entrySet()) {
            if (getInternalManager().isDownloading(entry.getKey()))
                return true;
        }

        return false;
    }

    /**
     * Setting bytesTotal to bytesWritten makes the row match getAllComplete and isComplete; if
     * bytesWritten is 0, both become 0 and getAllPending still returns it through the 0 =
     * BYTES_TOTAL test.
     */
    private static Download onComplete(int downloadId, String filePath) {

        Download d = downloadsMap.remove(downloadId);
        if (d == null) return null;
        d.filePath = filePath;
        d.bytesTotal = d.bytesWritten;
        d.save();
        CompleteEvents.onNext(d);
        return d;
    }

    /**
     * Moves a finished partial file to COMPLETE_FOLDER under the encoded url name, where
     * isDownloaded and getFile look, and returns its new path.
     */
    private static String moveToCompleteFolder(String url, String filePath) {
        createCompleteFolder();
        // getFile(url) gives the downloads folder path for the encoded url, so the file lands
        // under the same name isDownloaded checks.
        FileUtil.moveFile(filePath, getFile(url).getAbsolutePath());
        return getFile(url).getAbsolutePath();
    }

    /**
     * Updates the existing row for the url if one exists, so a new path replaces the old one;
     * passing null headers keeps headers stored earlier.
     */
    private static Download saveDownload(String url, Map<String, String> headers, String filePath) {
        Download d = Download.get(url);
        if (d == null)
            d = new Download();
        d.filePath = filePath;
        d.url = url;
        if (headers != null)
            d.headers = new Gson().toJson(headers, Map.class);
        d.save();

        return d;
    }

    /**
     * Matches the first tracked entry whose path equals filePath; an untracked path does nothing
     * and emits no event.
     */
    public static void cancel(String filePath) {
        Log.i(TAG, "cancel: " + filePath);
        Map.Entry<Integer, Download> item = null;
        for (Map.Entry<Integer, Download> entry : downloadsMap.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) {
                item = entry;
                break;
            }
        }

        if (item != null) {
            getInternalManager().cancel(item.getKey());
            downloadsMap.remove(item.getKey());
            CancelEvents.onNext(item.getValue());
        }
    }

    /**
     * Also asks the engine to remove the request by path after the tracked entry is cancelled.
     */
    public static void remove(String filePath) {
        cancel(filePath);
        getInternalManager().remove(filePath);
    }

    /**
     * Emits CancelEvents for every tracked record before clearing the map, then takes the download
     * service out of the foreground if an instance exists.
     */
    public static void cancelAll() {
        getInternalManager().cancelAll();
        for (Map.Entry<Integer, Download> entry : downloadsMap.entrySet()) {
            CancelEvents.onNext(entry.getValue());
        }
        downloadsMap.clear();
        if (DownloadService.Companion.getInstance() != null)
            DownloadService.Companion.getInstance().stopForeground();
    }


    /**
     * Deletes every row and the file named by its encoded url in the downloads folder; files in
     * partials are left in place.
     */
    public static void DeleteAll() {
        try {


            for (Download d : Download.getAll()) {
                d.delete();
                DeleteFile(DownLoadManager.COMPLETE_FOLDER, encodeFileName(d.url));
                DeleteEvents.onNext(d);
            }
            DownLoadManager.getInternalManager().cancelAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Finds the row by FILE_PATH; an untracked url gives id -1 to the engine's cancel. Returns
     * false when no row matches or any step throws.
     */
    public static boolean delete(String filePath) {
        try {

            Download d = com.orm.query.Select.from(Download.class).where("FILE_PATH = ?", new String[]{filePath}).first();
            if (d == null) return false;
            d.delete();
            FileUtil.delete(filePath);
            DownLoadManager.getInternalManager().cancel(getIdByUrl(d.url));
            DeleteEvents.onNext(d);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Deletes all rows for the url and its file in the downloads folder; the event is emitted only
     * if a row existed and isNotify is true.
     */
    public static void Delete(String url, boolean isNotify) {
        try {
            Download d = Download.get(url);
            Download.delete(url);
            DownLoadManager.DeleteFile(DownLoadManager.COMPLETE_FOLDER, encodeFileName(url));
            if (d != null && isNotify)
                DeleteEvents.onNext(d);

        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }


    /**
     * Creates the folder as a side effect before deleting; any exception is swallowed.
     */
    public static void DeleteFile(String folder, String fileName) {
        try {
            File dir = new File(getStorageLocation() + "/" + folder);
            dir.mkdirs();
            File item = new File(dir, fileName);
            if (item.exists())
                item.delete();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the first tracked id whose record has this url, or -1 when none does.
     */
    private static int getIdByUrl(String url) {
        for (java.util.Map.Entry<Integer, Download> entry : downloadsMap.entrySet()) {
            if (Objects.equals(url, entry.getValue().url)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Default storage root: the external storage directory plus a folder named after the app_name
     * string.
     */
    public static String GetAppLocationFolder() {
        return Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name);
    }

    /**
     * commit writes synchronously, so the next getStorageLocation already returns loc.
     */
    public static void setStorageLocation(String loc) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString(context.getString(R.string.pref_storage_folder_key), loc);
        editor.commit();
    }


    /**
     * Read from preferences on every call, so later paths follow a changed location while filePath
     * values already stored in rows keep the old root.
     */
    public static String getStorageLocation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(
                context.getString(R.string.pref_storage_folder_key), GetAppLocationFolder());
    }

    /**
     * Pairs the record with the engine's error message for ErrorEvents.
     */
    public static class ErrorDownload {
        public Download download;
        public String errMsg;

        public ErrorDownload(Download download, String errMsg) {
            this.download = download;
            this.errMsg = errMsg;
        }
    }


    /**
     * Checks only that the file exists in the downloads folder; the database is not consulted.
     */
    public static boolean isDownloaded(String url) {
        try {
            File dir = new File(getStorageLocation() + "/" + DownLoadManager.COMPLETE_FOLDER);
            File item = new File(dir, encodeFileName(url));
            return item.exists();
        } catch (Exception ignored) {
            return false;
        }
    }


    /**
     * Uses encodedFileName as given; callers must encode it themselves.
     */
    public static File getFile(String folderName, String encodedFileName) {
        try {
            File dir = new File(getStorageLocation() + "/" + folderName);

            return new File(dir, encodedFileName);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static File getFile(String url) {
        return new File(DownLoadManager.getStorageLocation() + "/" + DownLoadManager.COMPLETE_FOLDER, DownLoadManager.encodeFileName(url));
    }


    /**
     * The task completes after moveFiles when Yes is pressed, or at once with false when the
     * folder is the current location or not writable.
     */
    public static Task<Boolean> moveToMainStorage(Activity activity) {

        String newLoc = DownLoadManager.GetAppLocationFolder();
        if (newLoc.equals(DownLoadManager.getStorageLocation())) {

            Toast.makeText(activity, "already set at:" + newLoc, Toast.LENGTH_LONG).show();
            return Task.forResult(false);
        }
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        File file = new File(newLoc);
        if (file.canWrite()) {
            new MaterialDialog.Builder(activity).icon(activity.getResources().getDrawable(R.drawable.ic_sd_storage_black_24dp))
                    .content("Move downloads location to Main Storage: " + newLoc)
                    .positiveText("Yes")
                    .negativeText("cancel")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            moveFiles(activity, getStorageLocation(), newLoc).continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    // True unless moving the files faulted.
                                    taskCompletionSource.setResult(!task.isFaulted());
                                    return null;
                                }
                            });
                        }
                    })
                    .show();
        } else {
            Toast.makeText(activity, "cannot write to:" + newLoc, Toast.LENGTH_LONG).show();
            taskCompletionSource.setResult(false);
        }

        return taskCompletionSource.getTask();

    }


    public static Task<Boolean> moveToSDCard(Activity activity) {

        // A null or empty path means no SD card was found.
        String newLoc = lib.utils.Utils.getExternalSDPath(context);
        if (newLoc == null || newLoc.equals("")) {
            Toast.makeText(activity, "no SD card available", Toast.LENGTH_LONG).show();

            return Task.forResult(false);
        }
        if (newLoc.equals(DownLoadManager.getStorageLocation())) {

            Toast.makeText(activity, "already set at:" + newLoc, Toast.LENGTH_LONG).show();
            return Task.forResult(false);
        }
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        File file = new File(newLoc);
        if (file.canWrite()) {
            new MaterialDialog.Builder(activity).icon(activity.getResources().getDrawable(R.drawable.ic_sd_storage_black_24dp))
                    .content("Move downloads location to SD Card: " + newLoc)
                    .positiveText("Yes")
                    .negativeText("cancel")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            moveFiles(activity, getStorageLocation(), newLoc).continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    taskCompletionSource.setResult(!task.isFaulted());
                                    return null;
                                }
                            });
                        }
                    })
                    .show();
        } else {
            Toast.makeText(activity, "cannot write to:" + newLoc, Toast.LENGTH_LONG).show();
            taskCompletionSource.setResult(false);
        }

        return taskCompletionSource.getTask();

    }


    /**
     * The dialog is shown on the calling thread, so this must be called on the UI thread. Only the
     * downloads folder is moved; partials stay at the old location.
     */
    public static Task moveFiles(Activity activity, String oldLoc, String newLoc) {


        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("moving files");
        dialog.setMessage("please wait...");
        dialog.show();
        return Task.callInBackground(new Callable<Object>() {
                                         @Override
                                         public Object call() throws Exception {
                                             File oldFolder = new File(oldLoc, DownLoadManager.COMPLETE_FOLDER);
                                             File newFolder = new File(newLoc, DownLoadManager.COMPLETE_FOLDER);
                                             if (oldFolder.exists())
                                                 FileUtil.copyDirectoryRecursive(oldFolder, newFolder);
                                             // Runs even when oldFolder is absent.
                                             FileUtil.deleteRecursive(oldFolder);
                                             return null;
                                         }

                                     }
        ).continueWith(new Continuation<Object, Object>() {

            // Runs on the UI thread so it can dismiss the dialog and show toasts.
            @Override
            public Object then(Task<Object> task) throws Exception {
                try {
                    dialog.dismiss();
                    if (task.isFaulted()) {
                        Toast.makeText(activity, task.getError().getMessage(), Toast.LENGTH_LONG).show();
                        // Rethrowing faults the returned task and skips setStorageLocation, so a
                        // failed copy leaves the location unchanged.
                        throw task.getError();
                    }
                } catch (Exception ex) {
                    // Any other exception, e.g. from the toast, is swallowed and the new location
                    // is still saved.
                    if (ex == task.getError()) throw ex;
                }
                setStorageLocation(newLoc);
                Toast.makeText(activity, "storage location set at: " + newLoc, Toast.LENGTH_LONG).show();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);


    }


    public static String encodeFileName(String url) {
        StringBuilder sb;
        String tmp = url;
        if (tmp.length() > 150)
            tmp = tmp.substring(0, 149);
        sb = new StringBuilder(tmp.length());
        for (int idx = 0, maxIdx = tmp.length(); idx < maxIdx; ++idx) {
            char c = tmp.charAt(idx);
            if (c < ' ' || c >= '\u007f' || c == '/'
                    || c == '|' || c == '\\' || c == '?'
                    || c == '*' || c == '<' || c == '\"'
                    || c == ':' || c == '>'
                    || c == '+' || c == '['
                    || c == ']' || c == '\''
                    || ((c == '.' && idx == 0))
                    || c == '%') {
                sb.append('%');
                // Pads codes below 0x10 to two digits, e.g. a tab (9) becomes %09.
                if (c < 0x10)
                    sb.append('0');
                sb.append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
