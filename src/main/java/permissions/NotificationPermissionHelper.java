package permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

/**
 * Asks for POST_NOTIFICATIONS (API 33+). Built in the activity's onCreate, since a result launcher
 * has to be registered before the activity starts; the callback, when given, gets the answer.
 */
public class NotificationPermissionHelper {
    private final ComponentActivity activity;
    private final boolean enabled;
    private final ActivityResultLauncher<String> launcher;

    public NotificationPermissionHelper(ComponentActivity activity, ActivityResultCallback<Boolean> callback, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (callback != null) {
                callback.onActivityResult(granted);
            }
        });
    }

    public void requestPermission() {
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }
}
