/*
 * Spinner adapter over JSON items that shows each item's name and, when the item has a Flag, an
 * icon loaded from the app assets under the set path. The closed spinner and its drop-down rows
 * both go through the same binding.
 */
package com.melvetro.ovpn.tunnel.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Shows each item's Name, with its Flag icon from the assets when it has one. */
public class ServerSpinnerAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Asset folder holding the flag images; with the default empty value, the asset name becomes
     * "/" followed by the flag.
     */
    private String path = "";

    public ServerSpinnerAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    private View bind(int position, View view) {
        JSONObject item = getItem(position);
        // The simple_spinner layouts are a single TextView, which is what makes this cast hold.
        TextView text = (TextView) view;
        text.setText(item.optString("Name"));
        Drawable icon = null;
        if (item.has("Flag")) {
            try (InputStream in = getContext().getAssets().open(path + "/" + item.optString("Flag"))) {
                icon = Drawable.createFromStream(in, null);
            } catch (IOException ignored) {
                // no such flag: the name alone
            }
        }
        // Called even with a null icon, so a recycled row drops the flag of the item it showed
        // before.
        text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return view;
    }
}
