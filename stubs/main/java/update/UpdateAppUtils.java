/*
 * Stand-in for the app-update library's UpdateAppUtils (package update), which no Maven registry
 * serves: init is the only call the app makes; it starts no update.
 */
package update;

import android.content.Context;

public class UpdateAppUtils {
    public static void init(Context context) {
    }
}
