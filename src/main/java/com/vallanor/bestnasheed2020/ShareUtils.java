package com.vallanor.bestnasheed2020;

import android.content.Context;
import android.content.Intent;

public final class ShareUtils {
    private ShareUtils() {}

    /**
     * A plain-text send intent telling of the app: its name and its store page.
     */
    public static Intent createShareIntent(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, appName, context.getPackageName()));
        return intent;
    }
}
