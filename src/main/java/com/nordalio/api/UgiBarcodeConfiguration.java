package com.nordalio.api;

public class UgiBarcodeConfiguration
{
    /** The output volume to use when sending a barcode. */
    public double volume;
    
    /** Whether to play the barcode sound locally when possible. */
    public boolean useLocalSoundIfPossible;
    
    /**
     * Package-private; callers get instances from getDefaultConfiguration().
     */
    UgiBarcodeConfiguration() {}

    public static UgiBarcodeConfiguration getDefaultConfiguration()
    {
        return Jni.barcodeConfigurationDefault();
    }
    
}
