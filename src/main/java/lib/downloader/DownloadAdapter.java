/*
 * Turns each Download in a shared list into a freshly inflated item_download row, filling the
 * title from the file name, the progress bar and percent label from getPercentage, and the size
 * label from bytesTotal. Each row is tagged with its download URL, which
 * DownloadsActivity.onProgressEvent matches to update visible rows in place. The remove button
 * drops its entry from the list and redraws.
 */
package lib.downloader;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class DownloadAdapter extends ArrayAdapter<Download>
{
    List<Download> _downloads;
    Context _context;

    public DownloadAdapter(Context context, int resource, List<Download> objects)
    {
        super(context, resource, objects);
        _context = context;
        // The same list object the activity passes in, so a removal here also empties that entry
        // from the activity's own list.
        _downloads = objects;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The context must be an Activity, or this cast throws ClassCastException; a new row is
        // inflated on every call.
        View v = ((Activity) _context).getLayoutInflater().inflate(R.layout.item_download, parent, false);
        TextView title = (TextView) v.findViewById(R.id.text_title);
        ImageButton remove = (ImageButton) v.findViewById(R.id.button_remove);
        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        TextView size = (TextView) v.findViewById(R.id.text_size);
        TextView percentage = (TextView) v.findViewById(R.id.text_percentage);
        Download download = _downloads.get(position);
        // The URL tag is the key onProgressEvent compares against to find this row later.
        v.setTag(download.url);
        title.setText(new File(download.filePath).getName());

        remove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes by object identity or equals, then notifyDataSetChanged makes the
                // ListView rebuild its rows without it.
                _downloads.remove(download);
                notifyDataSetChanged();


            }
        } );
        progress.setProgress((int)download.getPercentage());
        size.setText(Utils.formatSize(download.bytesTotal));
        percentage.setText(download.getPercentage() + "%");
        return v;
    }
}
