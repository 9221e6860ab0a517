package com.alvedex.light.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvedex.light.Models.SearchItem;

/**
 * Builds the intents that act on a search result.
 */
public class IntentHelper {

    public static Intent callIntent(String number) {
        return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
    }

    /**
     * Null once the package is no longer installed or has no launcher activity.
     */
    public static Intent startAppIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static Intent getIntentFor(Uri uri, byte type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(type));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * A file goes as a content stream, a contact as its name and number, an app as its store link.
     */
    public static Intent shareIntent(SearchItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (item.getType() == SearchItem.CONTACT) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, item.getName() + "\n" + item.getResource());
        } else if (item.getType() == SearchItem.APP) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=" + item.getResource());
        } else {
            intent.setType(getMimeType(item.getType()));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(item.getResource()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * Documents span several types, so they take any type.
     */
    private static String getMimeType(byte type) {
        switch (type) {
            case SearchItem.AUDIO:
                return "audio/*";
            case SearchItem.IMAGE:
                return "image/*";
            case SearchItem.VIDEO:
                return "video/*";
            case SearchItem.PDF:
                return "application/pdf";
            default:
                return "*/*";
        }
    }
}
