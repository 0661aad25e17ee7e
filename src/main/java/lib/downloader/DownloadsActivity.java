/*
 * Lists stored downloads and keeps their visible rows current. onCreate loads Download.getAll()
 * off the main thread and attaches a DownloadAdapter. Between onResume and onPause it listens to
 * DownLoadManager's progress and error streams: progress updates the matching on-screen row, and
 * errors are shown as toasts. The menu deletes or starts all downloads, or moves storage between
 * main storage and SD card, refreshing the title to the current location. Static folder-picker
 * helpers let any activity pick a new folder and move the files there.
 */
package lib.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;

public class DownloadsActivity extends AppCompatActivity
{
    /**
     * Written from the background thread in load and null until it returns; every reader checks
     * for null first.
     */
    List<Download> _downloads;
    ListView _listView;
    DownloadAdapter _adapter;
    /**
     * Created in each onResume and released in onPause, so a paused activity gets no progress or
     * error callbacks.
     */
    Subscription _progressSubscription;
    Subscription _errorSubscription;

    @Override
    protected void onResume()
    {
        super.onResume();
        _progressSubscription = DownLoadManager.ProgressEvents
                .subscribe(new Action1<Download>() {
                    @Override
                    public void call(Download download) {
                        onProgressEvent(download);
                    }
        });
        _errorSubscription = DownLoadManager.ErrorEvents
                .subscribe(new Action1<DownLoadManager.ErrorDownload>()
                {
            @Override
            public void call(DownLoadManager.ErrorDownload error)
            {
                lib.utils.Utils.toast(DownloadsActivity.this, error.errMsg);
            }
        });
    }

    @Override
    protected void onPause()
    {
        // onPause always follows an onResume, so both subscriptions exist here.
        _progressSubscription.unsubscribe();
        _errorSubscription.unsubscribe();
        super.onPause();
    }

    /**
     * onProgressEvent posts its work to the UI thread itself, so the subscription callback may
     * call it from any thread. Only rows currently attached to the ListView are touched;
     * scrolled-off rows get values again when getView rebuilds them.
     */
    public void onProgressEvent(final Download downloadArg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<_listView.getChildCount();i++)
                {
                    View v = _listView.getChildAt(i);
                    // Rows are matched by the URL tag the adapter set; rows for other downloads
                    // are skipped.
                    if(!v.getTag().equals(downloadArg.url))
                        continue;
                    // The cast truncates, so 42.7 percent shows as 42 on both the label and the
                    // bar.
                    int percentage = (int)downloadArg.getPercentage();
                    TextView size = (TextView) v.findViewById(R.id.text_size);
                    // Shows bytes written so far; for example, 2048 bytes reads "2KB" through
                    // Utils.formatSize.
                    size.setText(Utils.formatSize(downloadArg.bytesWritten));
                    TextView percentageText = (TextView) v.findViewById(R.id.text_percentage);
                    percentageText.setText(percentage + "%");
                    ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
                    progress.setProgress(percentage);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        _listView = (ListView) findViewById(R.id.listView);
        // Called after _listView is found, because onPostExecute sets the adapter on it.
        load();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The title shows the storage path; the move menu actions reread it after moving.
            ab.setTitle(DownLoadManager.getStorageLocation());
        }

    }

    private void load()
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                // The assignment happens off the main thread, and onPostExecute reads the field on
                // the UI thread once this returns.
                return _downloads = Download.getAll();
            }

            @Override
            protected void onPostExecute(Object o)
            {
                // If getAll returns null, no adapter is set and the list stays empty.
                if (_downloads == null)
                    return;
                _adapter = new DownloadAdapter(DownloadsActivity.this,
                        R.layout.item_download, _downloads);
                _listView.setAdapter(_adapter);
            }

        }.execute();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_downloads, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Nothing is deleted unless the confirmation dialog's positive button is pressed.
        if (id == R.id.action_delete)
        {
            new MaterialDialog.Builder(this)
                    .title("Cancel and delete all downloads?")
                    .positiveText("yes")
                    .negativeText("no")
                    .callback(new MaterialDialog.ButtonCallback() {

                                  @Override
                                  public void onPositive(MaterialDialog dialog)
                                  {
                                      // Deletion runs in the background; the list is cleared and
                                      // the adapter notified on the UI thread, once loaded, and
                                      // continueWith runs even if the call failed.
                                      Task.callInBackground(new Callable<Object>()
                                              {
                                          @Override
                                          public Object call() throws Exception
                                          {
                                              DownLoadManager.DeleteAll();
                                              return null;
                                          }
                                      }).continueWith(new Continuation<Object, Object>() {
                                          @Override
                                          public Object then(Task<Object> task) throws Exception
                                          {
                                              // The null checks cover a delete confirmed before
                                              // load has finished.
                                              if (_downloads != null)
                                                  _downloads.clear();
                                              if (_adapter != null)
                                                  _adapter.notifyDataSetChanged();
                                              return null;
                                          }
                                      }, Task.UI_THREAD_EXECUTOR);
                                  }

                              }
                    ).show();

            return true;
        }
        else if(id == R.id.action_start)
        {
            DownLoadManager.startAll();
            return true;
        }
        else if(id == R.id.action_main_storage)
        {
            // When the move task completes, whether it succeeded or not, the title is reread so it
            // shows the location now in effect.
            DownLoadManager.moveToMainStorage(this).continueWith(new Continuation<Boolean, Object>() {
                @Override
                public Object then(Task<Boolean> task) throws Exception
                {
                    ActionBar ab = getSupportActionBar();
                    if (ab != null)
                        ab.setTitle(DownLoadManager.getStorageLocation());
                    return null;
                }
            });

            return true;
        }
        else if(id == R.id.action_sd_card)
        {
            DownLoadManager.moveToSDCard(this).continueWith(new Continuation<Boolean, Object>()
            {
                @Override
                public Object then(Task<Boolean> task) throws Exception
                {
                    ActionBar ab = getSupportActionBar();
                    if (ab != null)
                        ab.setTitle(DownLoadManager.getStorageLocation());
                    return null;
                }
            });

            return true;
        }
        else if(id == android.R.id.home)
        {
            // The toolbar's up button just closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Links the picker started by openFolderPicker to its result in onActivityResult.
     */
    public static final int REQUEST_CODE_FOLDER = 19829;

    /**
     * Opens FilePickerActivity for a single directory, lets the user create folders, and starts
     * browsing at the current storage location.
     */
    public static void openFolderPicker(Activity activity)
    {
        Intent i = new Intent(activity, FilePickerActivity.class);

        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        // 1 selects directories
        i.putExtra("nononsense.intent.MODE", 1);
        i.putExtra("nononsense.intent.START_PATH", DownLoadManager.getStorageLocation());


        activity.startActivityForResult(i, REQUEST_CODE_FOLDER);
    }


    /**
     * This method is static so other activities can forward the picker result here. It strips
     * "/root" from the picked path and appends an app-name folder. For example, a pick of
     * "/root/storage/ext" gives "/storage/ext/" plus the app name.
     */
    public static void onActivityResult(Activity activity, Intent data)
    {
        String originDir = DownLoadManager.getStorageLocation();
        String relativeDir = data.getData().getPath();
        relativeDir = relativeDir.replace("/root", "");
        String targetDir = relativeDir + File.separator + activity.getResources().getString(R.string.app_name);
        // Rejects a target whose path text contains the current location. With app name N and
        // origin "/a/N", a pick of "/a/N/b" gives "/a/N/b/N", which is refused, and the picker
        // reopens.
        if ((targetDir.contains( originDir)))
        {
            Toast.makeText(activity, "cannot set to same or sub folder: " + targetDir, Toast.LENGTH_LONG).show();
            openFolderPicker(activity);
            return;
        }
        File file = new File(targetDir);
        try
        {
            // Any exception from creating the folder is ignored; the canWrite check below decides
            // whether the move goes ahead.
            if (!file.exists())
                file.mkdirs();
        }catch (Exception e){  }

        // Files are moved only when the target is writable; otherwise the user is told and asked
        // to pick again.
        if (file.canWrite())
            DownLoadManager.moveFiles(activity, originDir, targetDir);
        else
        {
            Toast.makeText(activity, "cannot write to:" + targetDir, Toast.LENGTH_LONG).show();
            openFolderPicker(activity);
        }
    }

    /**
     * Only a successful result carrying this request code is handled; a cancelled pick changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super is called in either case.
        if (requestCode == REQUEST_CODE_FOLDER && resultCode == RESULT_OK)
            onActivityResult(this, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
