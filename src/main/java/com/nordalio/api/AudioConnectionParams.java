/*
 * Holds the settings for the audio link and, when constructed, fills them from defaults derived
 * from the device. The settings cover bit timing, sample rate, an optional sample filter, symmetry
 * and mic-filter options, and input and output buffering. The static initializer calls doInit()
 * when the class loads, to read the platform's native output frames per buffer and sample rate.
 * The first constructor then calls initDefaults(), which turns those values and the API level into
 * static defaults that every later instance copies. Setters only store values, and nothing here
 * checks their range.
 */
package com.nordalio.api;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

import java.util.Arrays;

public class AudioConnectionParams
{
    public int getSamplesPerBit()
    {
        return samplesPerBit;
    }
    public void setSamplesPerBit(int value)
    {
        samplesPerBit = value;
    }
    private int samplesPerBit;

    public int getSampleRate() { return sampleRate; }
    public void setSampleRate(int value)
    {
        sampleRate = value;
    }
    private int sampleRate;

    final int MAX_SAMPLE_FILTER_SIZE = 20;
    
    /**
     * Returns a copy, so changes to the returned array do not reach the stored filter; a null
     * filter comes back as null.
     */
    public int [] getSampleFilter()
    {
        return sampleFilter == null ? null : Arrays.copyOf(sampleFilter, sampleFilter.length);
    }

    /**
     * Stores the given array itself, so later writes by the caller to that array show up in what
     * getSampleFilter returns.
     */
    public void setSampleFilter(int [] value)
    {
        sampleFilter = value;
    }
    private int [] sampleFilter;

    public int getSampleAveragingPeriod2()
    {
        return sampleAveragingPeriod2;
    }

    public void setSampleAveragingPeriod2(int value)
    {
        sampleAveragingPeriod2 = value;
    }
    private int sampleAveragingPeriod2;

    public boolean getSendNonSymmetric()
    {
        return sendNonSymmetric;
    }

    public void setSendNonSymmetric(boolean value)
    {
        sendNonSymmetric = value;
    }
    private boolean sendNonSymmetric;
    
    public double getDefeatMicFilteringThreshhold()
    {
        return defeatMicFilteringThreshhold;
    }

    public void setDefeatMicFilteringThreshhold(double value)
    {
        defeatMicFilteringThreshhold = value;
    }
    /**
     * Zero counts as unset for toString, which prints the threshold only when it is nonzero.
     */
    private double defeatMicFilteringThreshhold;

    /**
     * The buffer fields have only debugSet setters; normally the constructor fills them from the
     * static defaults chosen in initDefaults().
     */
    private int numInputBuffers;
    public int getNumInputBuffers() { return numInputBuffers; }
    public void debugSetNumInputBuffers(int value)
    {
        numInputBuffers = value;
    }
    private int inputBufferSize;
    public int getInputBufferSize() { return inputBufferSize; }
    public void debugSetInputBufferSize(int value)
    {
        inputBufferSize = value;
    }
    private int numOutputBuffers;
    public int getNumOutputBuffers() { return numOutputBuffers; }
    public void debugSetNumOutputBuffers(int value)
    {
        numOutputBuffers = value;
    }
    private int outputBufferSize;
    public int getOutputBufferSize() { return outputBufferSize; }
    public void debugSetOutputBufferSize(int value)
    {
        outputBufferSize = value;
    }
    
    // From API 17 on, AudioManager reports the native output frames per buffer and
    // the native output sample rate as properties; these are read once in doInit().
    
    private static int defaultSampleRate;
    /**
     * These static defaults stay zero until initDefaults() runs. The constructor treats
     * defaultNumInputBuffers == 0 as "not yet initialized", and every branch of initDefaults()
     * sets that field to 1 or 3.
     */
    private static int defaultSamplesPerBit;
    
    private static int defaultNumInputBuffers;
    private static int defaultInputBufferSize;
    private static int defaultNumOutputBuffers;
    private static int defaultOutputBufferSize;
    
    /**
     * These fallback values stay in place when the API level is below 17, when the audio protocol
     * is disabled, or when reading the property fails.
     */
    private static int api17outputFramesPerBuffer = 512;
    private static int api17outputSampleRate = 44100;
    
    /**
     * Runs once when the class loads, so the native values are in place before any constructor
     * calls initDefaults().
     */
    static
    {
        doInit();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void doInit()
    {
        if (Ugi.enableAudioProtocol && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                // Integer.valueOf throws NumberFormatException on a missing or non-numeric
                // property, and the catch below handles it. If only the second read fails, the
                // frames value already read is kept while the sample rate stays 44100.
                String text = Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                api17outputFramesPerBuffer = Integer.valueOf(text);
                
                text = Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                api17outputSampleRate = Integer.valueOf(text);
            }
            catch (RuntimeException ex)
            {
                Ugi.log("doInit", ex);
            }
        }            
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void initDefaults()
    {
        // 12 samples per bit applies on every API level, and 44100 Hz applies unless the API 17
        // branch below sees a native rate of exactly 48000.
        defaultSampleRate = 44100;
        defaultSamplesPerBit = 12;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) // API 17 or greater
        {
            defaultNumInputBuffers = 1;
            // Both input and output sizes use the native output frames per buffer. Example: a
            // native rate of 48000 and 240 frames gives one 240-frame buffer each way at 48000 Hz.
            // A native rate such as 96000 keeps 44100.
            defaultInputBufferSize = api17outputFramesPerBuffer;
            
            defaultNumOutputBuffers = 1;
            defaultOutputBufferSize = api17outputFramesPerBuffer;
            
            if (api17outputSampleRate == 48000)
                defaultSampleRate = 48000;
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) // API 16
        {
            defaultNumInputBuffers = 1;
            defaultInputBufferSize = 256;
            defaultNumOutputBuffers = 1;
            defaultOutputBufferSize = 256;
        }
        else
        {
            // Below API 16 there are three 256-sample buffers each way, instead of the single
            // buffer used on newer levels.
            defaultNumInputBuffers = 3;
            defaultInputBufferSize = 256;
            defaultNumOutputBuffers = 3;
            defaultOutputBufferSize = 256;
        }
    }
    
    /**
     * Package-private. Example on API 16: 12 samples per bit, 44100 Hz, one 256-sample buffer each
     * way, no filter, symmetric sending and threshold 0. The averaging period is left at Java's
     * default of 0.
     */
    AudioConnectionParams()
    {
        if (defaultNumInputBuffers == 0)
            initDefaults();
        
        samplesPerBit = defaultSamplesPerBit;
        sampleRate = defaultSampleRate;
        sampleFilter = null;
        sendNonSymmetric = false;
        defeatMicFilteringThreshhold = 0.0;
        numInputBuffers = defaultNumInputBuffers;
        inputBufferSize = defaultInputBufferSize;
        numOutputBuffers = defaultNumOutputBuffers;
        outputBufferSize = defaultOutputBufferSize;
    }
    
    @Override
    public String toString()
    {
        // The text starts with a comma and leaves out the filter and averaging period. Example: ",
        // samples/bit: 12, samples/second: 44100, input buffers: 1/256, output buffers: 1/256".
        return ", samples/bit: " + samplesPerBit
                + ", samples/second: " + sampleRate
                + (sendNonSymmetric ? ", non-symmetric" : "")
                + (defeatMicFilteringThreshhold != 0 ? ", defeatMicFilteringThreshhold: " + defeatMicFilteringThreshhold : "")
                + ", input buffers: " + numInputBuffers + "/" + inputBufferSize
                + ", output buffers: " + numOutputBuffers + "/" + outputBufferSize;
    }
}
