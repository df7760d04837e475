package com.selteno.panel.CustomViews;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * The panel's web view; it holds the page's pending file-upload callbacks until ActivityMain
 * answers them.
 */
public class Wwebview extends WebView {
    /**
     * Static, so one pending callback is shared by every instance and outlives the activity that
     * set it.
     */
    public static ValueCallback<Uri[]> filePathCallback;
    public ValueCallback<Uri> mFileUploadCallbackFirst;
    public ValueCallback<Uri[]> mFileUploadCallbackSecond;

    public Wwebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
