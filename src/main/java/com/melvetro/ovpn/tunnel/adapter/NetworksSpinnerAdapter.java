/*
 * Shows networks exactly as ServerSpinnerAdapter shows servers: the Name text with an optional
 * Flag icon.
 */
package com.melvetro.ovpn.tunnel.adapter;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;

public class NetworksSpinnerAdapter extends ServerSpinnerAdapter {
    public NetworksSpinnerAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, items);
    }
}
