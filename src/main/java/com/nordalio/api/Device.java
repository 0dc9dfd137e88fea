package com.nordalio.api;

import android.os.Build;
import android.util.Log;

/**
 * Identifies the current device running the app.
 * Particular device-specific settings are retrieved via public static variables.
 */
class Device
{
    // public device variables
    public static boolean deviceRecognized      = false;
    public static boolean deviceHasJackOnTop	= false;
    public static boolean forceOrientation		= false;
    
    // important audio settings for the identified device
    public static int numInputBuffers           = 2;
    public static int inputBufferSize           = 2048;
    public static int numOutputBuffers          = 2;
    public static int outputBufferSize          = 2048;

	/**
	 * Runs once, when the class is first used; a model that matches no branch keeps every default
	 * below.
	 */
	static
	{
		// Assumed true here; only the final else clears it, so any new model branch must come
		// before that else.
		deviceRecognized = true;

		// special settings for model SCH-I500
		if (Build.MODEL.equals("SCH-I500"))
		{
			deviceHasJackOnTop = true;
            // Three buffers of 256 replace the default two of 2048, so each buffer is one eighth
            // the size.
            numInputBuffers   = 3;
            inputBufferSize   = 256;
            numOutputBuffers  = 3;
            outputBufferSize  = 256;
			}
			
		// special settings for Galaxy Nexus
		else if (Build.MODEL.equals("Galaxy Nexus"))
		{
			// Only the orientation flag changes; audio settings stay at their defaults.
			forceOrientation = true;		
		}

        // special settings for model SCH-I535
        else if (Build.MODEL.equals("SCH-I535"))
        {
            deviceHasJackOnTop = true;
            numInputBuffers   = 3;
            inputBufferSize   = 256;
            numOutputBuffers  = 3;
            outputBufferSize  = 256;
        }

		else
		{
			// model is not in the list of known devices
			deviceRecognized = false;
		}

		Log.i("DEBUG",
                "deviceRecognized: " + deviceRecognized +
                ", deviceHasJackOnTop: " + deviceHasJackOnTop +
                ", Model: " + Build.MODEL +
                ", Product: " + Build.PRODUCT +
                ", Device: " + Build.DEVICE +
                ", API Level: " + Build.VERSION.SDK +
                ", OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
	}

}
