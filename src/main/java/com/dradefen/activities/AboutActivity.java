/*
 * Shows the About screen. The app name and version name are displayed, and two links open the
 * store page and the privacy policy in the system browser. The action bar gets an Up button, and
 * choosing any menu item finishes the activity.
 */
package com.dradefen.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dradefen.R;

import lib.theme.Theme;
import lib.utils.Utils;

public class AboutActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so that it takes effect when the views
        // are created.
        Theme.INSTANCE.setTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);


        TextView textVersions = findViewById(R.id.text_app_versions);
        try {
            // If the package lookup fails, the version text keeps whatever the layout sets.
            PackageInfo app = getPackageManager().getPackageInfo(getPackageName(), 0);
            textVersions.setText(String.format("%s %s",getResources().getString(R.string.app_name), app.versionName) );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        TextView btnRateus = findViewById(R.id.text_rate_app);
        btnRateus.setOnClickListener(v->{
            Utils.openInSystemBrowser(this,"https://play.google.com/store/apps/details?id=" + getPackageName());

        });

        Button btnPrivacy = findViewById(R.id.button_privacy);
        btnPrivacy.setOnClickListener(v->{
            Utils.openInSystemBrowser(this, "http://app-vendor.example/privacy-policy");
        });


      ActionBar actionBar =  getSupportActionBar();
      if (actionBar!=null) {
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setHomeButtonEnabled(true);
      }


    }

    /**
     * Every menu item, not only Home, closes the screen and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        finish();
        return true;
    }
}
