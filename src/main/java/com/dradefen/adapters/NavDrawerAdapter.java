/*
 * Lists navigation drawer entries, each row an icon and a text. Icons come from the typed array
 * nav_menus_icons at the same position as the menu string, so the two must stay in the same order
 * and the array needs at least as many entries.
 */
package com.dradefen.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradefen.R;

import java.util.List;

public class NavDrawerAdapter extends ArrayAdapter<String>
{
    TypedArray _nav_menus_icons;
    List<String> _menus;
    Context _context;

    public NavDrawerAdapter(Context context, int resource, List<String> menus)
    {
        super(context, resource, menus);
        _context = context;
        _menus = menus;
        _nav_menus_icons = context.getResources().obtainTypedArray(R.array.nav_menus_icons);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The context is cast to Activity, so constructing this adapter with any other kind of
        // context fails here.
        LayoutInflater inflater = (((Activity) _context).getLayoutInflater());
        convertView = inflater.inflate(R.layout.item_nav_drawer, null);
        ImageView imageView = convertView.findViewById(R.id.imageView);
        imageView.setImageDrawable(_nav_menus_icons.getDrawable(position));
        TextView textView = convertView.findViewById(R.id.text_unplayed);
        textView.setText(_menus.get(position));
        return convertView;
    }
}
