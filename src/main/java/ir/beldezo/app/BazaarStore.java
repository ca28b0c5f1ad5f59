/*
 * Sends the user to this app's page in the Bazaar store. It tries the Bazaar rating intent first,
 * then its details view, then the store's web page in any browser. It returns which one started
 * ("rate", "details", "web"), or null when none did.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class BazaarStore {
    private static final String BAZAAR = "com.farsitel.bazaar";

    private BazaarStore() {}

    static String rate(Context context) {
        String packageName = context.getPackageName();
        Uri app = Uri.parse("bazaar://details?id=" + packageName);

        if (start(context, new Intent(Intent.ACTION_EDIT, app).setPackage(BAZAAR))) return "rate";

        if (start(context, new Intent(Intent.ACTION_VIEW, app).setPackage(BAZAAR))) return "details";

        if (start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/" + packageName)))) {
            return "web";
        }

        return null;
    }

    /**
     * Returns false when startActivity throws, so rate moves to the next option. NEW_TASK is
     * required because the context may not be an activity.
     */
    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
