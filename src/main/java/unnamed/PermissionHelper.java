/*
 * Returns the platform's grant result for one permission in the given context, PERMISSION_GRANTED
 * or PERMISSION_DENIED.
 */
package unnamed;

import android.content.Context;

public class PermissionHelper {
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
