/*
 * Bundles a device's jack-position and audio-focus flags, a message string and the
 * AudioConnectionParams to use, as carried in the device entries that DeviceInfo reads from and
 * writes to JSON. A new instance starts with both flags false, no message and a fresh
 * AudioConnectionParams holding the current defaults.
 */
package com.nordalio.api;

import android.os.Build;

public class DeviceConfiguration
{
    public boolean isJackOnTop() { return jackOnTop; }
    public void setJackOnTop(boolean value) { jackOnTop = value; }
    private boolean jackOnTop = false;
    
    public boolean isAlwaysHaveAudioFocus() { return alwaysHaveAudioFocus; }
    public void setAlwaysHaveAudioFocus(boolean value) { alwaysHaveAudioFocus = value; }
    private boolean alwaysHaveAudioFocus;
    
    public String getUserMessage() { return userMessage; }
    public void setUserMessage(String value) { userMessage = value; }
    private String userMessage;

    public AudioConnectionParams getAudioConnectionParams() { return audioConnectionParams; }
    public void setAudioConnectionParams(AudioConnectionParams value) { audioConnectionParams = value; }
    private AudioConnectionParams audioConnectionParams = new AudioConnectionParams();
    
    DeviceConfiguration()
    {

    }

    @Override
    public String toString()
    {
        // The model comes from Build.MODEL at call time, not from a stored field; the audio params
        // follow in parentheses.
        return "model: " + Build.MODEL 
                + ", jackOnTop: " + jackOnTop
                + ", alwaysHaveAudioFocus: " + alwaysHaveAudioFocus
                + ", audio (" + audioConnectionParams.toString() + ")";
    }
}
