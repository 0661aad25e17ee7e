/*
 * A settings entry that opens a confirmation dialog and, only when the user confirms, deletes
 * every download through DownLoadManager.DeleteAll. It keeps its context, key and bound dialog
 * view.
 */
package com.dradefen.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import lib.downloader.DownLoadManager;

public class DownloadDelete extends DialogPreference
{
    Context _context;
    String _key;
    View _view;
    AttributeSet _attributes;

    public DownloadDelete(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this._context = context;

        // Reads the key attribute directly from the XML attributes in the Android resource
        // namespace.
        _key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        this._view = view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(positiveResult)
            DownLoadManager.DeleteAll();
    }
}
