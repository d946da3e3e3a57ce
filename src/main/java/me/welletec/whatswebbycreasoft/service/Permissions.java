/*
 * Asks for fine location permission through a context that must be an Activity. It shows a toast
 * for the result and passes it to callbackPermissions. The request is only made when the
 * permission is missing, so nothing is reported when it is already granted.
 */
package me.welletec.whatswebbycreasoft.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class Permissions extends Activity {

    private Context context;
    /**
     * Request code sent with the request and matched in onRequestPermissionsResult.
     */
    private static final int FINE_LOCATION = 1;
    CallbackPermissions callbackPermissions;

    public Permissions(Context context) {
        this.context = context;
    }

    public void checkAccessLocation() {

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The cast throws ClassCastException unless the context is an Activity.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Results with any other request code are ignored.
        switch (requestCode) {
            case FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(context, "Permission Granted", Toast.LENGTH_SHORT).show();
                    // callbackPermissions is called without a null check, so it must be assigned
                    // before a result arrives.
                    callbackPermissions.onResponse(true);

                } else {

                    Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
                    callbackPermissions.onResponse(false);
                }
                return;
            }
        }
    }

    /**
     * Receives true for granted, and false for denied or cancelled.
     */
    interface CallbackPermissions{
        void onResponse(Boolean result);
    }
}
