// Stand-in for the nononsense file picker's FilePickerActivity (com.nononsenseapps.filepicker, not
// served). Only its directory mode is used (DownloadsActivity.openFolderPicker): it shows the
// project's own FolderPickerFragment at the "nononsense.intent.START_PATH" extra and answers
// RESULT_OK with the picked folder as a file Uri in the result's data.
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import lib.downloader.fragments.FolderPickerFragment;

public class FilePickerActivity extends AppCompatActivity {
    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        FolderPickerFragment picker = new FolderPickerFragment();
        String start = getIntent().getStringExtra(EXTRA_START_PATH);
        if (start != null) picker.setStartFolder(new File(start));
        picker.setOnFolderPicked(folder -> setResult(RESULT_OK, new Intent().setData(Uri.fromFile(folder))));
        picker.show(getSupportFragmentManager(), "picker");
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                if (f == picker && !isChangingConfigurations()) finish();
            }
        }, false);
    }
}
