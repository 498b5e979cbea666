/*
 * Attaches a Uri to a MediaPlayer using the given Context, passing optional request headers and,
 * where the API allows, cookies.
 */
package com.tencent.klevin.base.videoplayer.source;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

public class UriDataSource implements DataSource {
    private Context context;
    private List<HttpCookie> cookies;
    private Map<String, String> headers;
    private Uri uri;

    /**
     * The shorter constructors chain down with null headers and cookies.
     */
    public UriDataSource(Context context, Uri uri) {
        this(context, uri, null);
    }

    public UriDataSource(Context context, Uri uri, Map<String, String> headers) {
        this(context, uri, headers, null);
    }

    public UriDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.cookies = cookies;
    }

    /**
     * Cookies are passed only from API 26 and only when present; they also carry the headers. On
     * older devices cookies are dropped and headers used if present, otherwise the plain overload
     * applies.
     */
    @Override
    public void setDataSource(MediaPlayer player) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.cookies != null) {
            player.setDataSource(context, uri, headers, cookies);
        } else if (this.headers != null) {
            player.setDataSource(context, uri, headers);
        } else {
            player.setDataSource(context, uri);
        }
    }
}
