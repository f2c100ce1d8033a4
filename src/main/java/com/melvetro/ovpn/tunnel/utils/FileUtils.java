/*
 * Reads whole raw resources, assets and content URIs as UTF-8 strings, and cuts a JSON object out
 * of surrounding text. Every reader goes through read, which closes the stream. readFromAsset and
 * readTextUri turn an IOException into an empty string, while readFromRaw lets it propagate.
 */
package com.melvetro.ovpn.tunnel.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static String readFromRaw(Context context, int id) throws IOException {
        return read(context.getResources().openRawResource(id));
    }

    /** The default config shipped in the assets, "" when it can't be read. */
    public static String readFromAsset(Context context) {
        try {
            return read(context.getAssets().open("config.json"));
        } catch (IOException e) {
            return "";
        }
    }

    public static String readTextUri(Context context, Uri uri) {
        try {
            return read(context.getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            return "";
        }
    }

    /** The JSON object held in a text, from its first '{' to its last '}'; other text as it is. */
    public static String showJson(String text) {
        // Example: for x{"a":1}y, start is 1 and end is 7, so {"a":1} is returned. With no braces,
        // or with '}' only before the first '{', the text comes back unchanged.
        int start = text.indexOf('{'), end = text.lastIndexOf('}');
        return start >= 0 && end > start ? text.substring(start, end + 1) : text;
    }

    private static String read(InputStream in) throws IOException {
        // Try-with-resources closes the passed stream even when reading throws, so callers must
        // not reuse it.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
