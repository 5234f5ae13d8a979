/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContracts: the three contracts that the app
 * registers. The permission contracts mark their intent with ACTION_REQUEST_PERMISSIONS, which
 * ComponentActivity turns into a permission request.
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityResultContracts {

    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    private ActivityResultContracts() {
    }

    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {

        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            return new ActivityResult(resultCode, intent);
        }
    }

    /**
     * Unlike the androidx contracts, this stub and RequestPermission have no getSynchronousResult,
     * so permissions already granted still go through a request instead of being answered at once.
     */
    public static final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {

        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input);
        }

        @Override
        public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
            Map<String, Boolean> granted = new LinkedHashMap<>();
            String[] permissions = intent != null ? intent.getStringArrayExtra(EXTRA_PERMISSIONS) : null;
            int[] results = intent != null ? intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) : null;
            if (resultCode == Activity.RESULT_OK && permissions != null && results != null) {
                for (int i = 0; i < Math.min(permissions.length, results.length); i++) {
                    granted.put(permissions[i], results[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            return granted;
        }
    }

    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {

        @Override
        public Intent createIntent(Context context, String input) {
            return new RequestMultiplePermissions().createIntent(context, new String[]{input});
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return new RequestMultiplePermissions().parseResult(resultCode, intent).containsValue(true);
        }
    }
}
