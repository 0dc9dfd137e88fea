/*
 * Asks for the RECORD_AUDIO permission as soon as the activity is created. When the answer
 * arrives, it finishes itself and, 100 ms later, passes grant or denial to
 * UgiDefaultConfigurationUi.marshmallowPermissionsCallback.
 */
package com.nordalio.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.M)
public class UgiMarshmallowPermissionActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This request code must match the one checked in onRequestPermissionsResult; otherwise
        // the result is ignored and the activity never finishes.
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0x1234);
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        if (requestCode == 0x1234)
        {
            Ugi.log("onRequestPermissionsResult: grantResults.length = " + grantResults.length);
            this.finish();
            Util.runOnMainThreadDelayed(100, new Runnable()
            {
                @Override
                public void run()
                {
                    // Android delivers an empty grantResults array when the request is cancelled,
                    // and that case is reported as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        UgiDefaultConfigurationUi.marshmallowPermissionsCallback(true);
                    }
                    else
                    {
                        UgiDefaultConfigurationUi.marshmallowPermissionsCallback(false);
                    }
                }
            });
        }
    }
}
