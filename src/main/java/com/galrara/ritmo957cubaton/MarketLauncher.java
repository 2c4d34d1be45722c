package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the app store that the device has on a store link of the form "details?id=...",
 * "developer?id=..." or "dev?id=...".
 */
public final class MarketLauncher {
    private MarketLauncher() {
    }

    /** An Amazon device, whose store is the Amazon Appstore. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A Chromebook, whose Android devices are named "..._cheets". */
    public static boolean isChromebook() {
        // Matches names such as "foo_cheets" or "cheets_foo".
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    /** The id of the link's "id" parameter, "" when it has none. */
    private static String linkId(String link) {
        // The link is put after a scheme and host so that Uri parses its query; "details?id=a.b"
        // gives "a.b".
        String id = Uri.parse("store://store/" + link).getQueryParameter("id");
        return (id != null) ? id : "";
    }

    /** The Amazon Appstore path of the link: the app's page, or a search for the developer. */
    public static String extractAmazonId(String link) {
        String id = linkId(link);
        if (id.length() == 0) {
            return "";
        }
        // "details?id=a.b" gives "android?p=a.b", the app's page; developer links give
        // "android?s=" with the id, a search. The id is URL-encoded.
        return (link.startsWith("details?") ? "android?p=" : "android?s=") + Uri.encode(id);
    }

    /** The Play Store address of the link, "" when it has no id. */
    public static String extractPlayId(Context context, String link) {
        return (linkId(link).length() > 0) ? "market://" + link : "";
    }

    /** Opens the store address, or the web address when nothing on the device takes it. */
    public static void openLink(Context context, String uri, String webUri) {
        // NEW_TASK lets this start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // The web address is started without checking that anything takes it.
            intent.setData(Uri.parse(webUri));
        }
        context.startActivity(intent);
    }
}
