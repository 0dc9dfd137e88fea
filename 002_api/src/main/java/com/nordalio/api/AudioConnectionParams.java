package com.nordalio.api;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

/*
 * Class for tweaking the audio connection to the gatebox.
 * Most important is the ability to set the number of input and output buffers
 * to accommodate the realtime performance needs of the specific android device.
 * On API 17 and above the defaults come from the output framesize and sampling rate
 * reported by android.
 */
public class AudioConnectionParams {
	
	/*
	 * high speed: 88200
	 * professional audio: 48000
	 * CD quality: 44100
	 * low quality: 22050 and 11025
	 * 
	 * setting the sample rate higher allows fewer samples per bit.
	 */
	private int sampleRate;//default = 44100, or 48000 where the device reports it
	
	/*
	 * samples per bit
	 */
	private int samplesPerBit;
	
	private int sampleAveragingPeriod1, sampleAveragingPeriod2;

	public static enum DebugConnectionTypes {
		NONE, FIRST_HANDSHAKE, FIRST_DATA;
		static DebugConnectionTypes[] table = new DebugConnectionTypes[] { NONE, FIRST_HANDSHAKE, FIRST_DATA };
		/**
		 * Values follow the declaration order and the order of table, so NONE=0,
		 * FIRST_HANDSHAKE=1, FIRST_DATA=2. Reordering constants requires updating both.
		 */
		int getNumericValue() { 
			return this == FIRST_HANDSHAKE ? 1 : this == FIRST_DATA ? 2 : 0;
		}
	}
	
	private DebugConnectionTypes debugType;//for debugging defaults to NONE

	private int debugSampleCount;
	
	/*
	 * input/output buffer counts and sizes.
	 */
	private int numInputBuffers, inputBufferSize, numOutputBuffers, outputBufferSize;
	
	private static int defaultNumInputBuffers, defaultInputBufferSize, defaultNumOutputBuffers, defaultOutputBufferSize;
	
	private static int defaultSampleRate, defaultSamplesPerBit;
	
	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSamplesPerBit() {
		return samplesPerBit;
	}

	public void setSamplesPerBit(int samplesPerBit) {
		this.samplesPerBit = samplesPerBit;
	}

	public int getSampleAveragingPeriod1() {
		return sampleAveragingPeriod1;
	}

	public void setSampleAveragingPeriod1(int sampleAveragingPeriod1) {
		this.sampleAveragingPeriod1 = sampleAveragingPeriod1;
	}

	public int getSampleAveragingPeriod2() {
		return sampleAveragingPeriod2;
	}

	public void setSampleAveragingPeriod2(int sampleAveragingPeriod2) {
		this.sampleAveragingPeriod2 = sampleAveragingPeriod2;
	}
	
	public DebugConnectionTypes getDebugType() { return debugType; }
	public void setDebugType(DebugConnectionTypes type) { this.debugType = type; }
	
	public int getDebugSampleCount() {return debugSampleCount; }
	public void setDebugSampleCount(int sampleCount) { this.debugSampleCount = sampleCount; }

	public int getNumInputBuffers() {
		return numInputBuffers;
	}

	//debug method
	public void debugSetNumInputBuffers(int numInputBuffers) {
		this.numInputBuffers = numInputBuffers;
	}

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	//debug method
	public void debugSetInputBufferSize(int inputBufferSize) {
		this.inputBufferSize = inputBufferSize;
	}

	public int getNumOutputBuffers() {
		return numOutputBuffers;
	}

	//debug method
	public void debugSetNumOutputBuffers(int numOutputBuffers) {
		this.numOutputBuffers = numOutputBuffers;
	}

	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	//debug method
	public void debugSetOutputBufferSize(int outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}
	
	/**
	 * TargetApi only silences lint; the SDK_INT check below is what keeps API 17 properties off
	 * older devices.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void initDefaults() {
		defaultSampleRate = 44100;
		defaultSamplesPerBit = 12;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Integer.valueOf throws NumberFormatException if the property is null or not numeric;
			// then one 512-frame buffer and 44100 are used.
			int outputFrameSize = 512, outputSampleRate = 44100;
			try {
				outputFrameSize = Integer.valueOf( 
					Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
				outputSampleRate = Integer.valueOf(Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
			} catch (NumberFormatException ex) {
			}
			defaultNumInputBuffers = 1;
			// Input buffer size mirrors the output frame count the device reports.
			defaultInputBufferSize = outputFrameSize;
			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = outputFrameSize; 
			// Only exactly 48000 switches the rate; any other reported rate keeps 44100.
			if (outputSampleRate == 48000) defaultSampleRate = 48000;
			defaultSamplesPerBit = 12;
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			defaultNumInputBuffers = 1;
			defaultInputBufferSize = 256;
			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = 256;
			defaultSamplesPerBit = 12;
		}
		else {
			// Below API 16, three buffers of 256 are used instead of one.
			defaultNumInputBuffers = 3;
			defaultInputBufferSize = 256;
			defaultNumOutputBuffers = 3;
			defaultOutputBufferSize = 256;
			defaultSamplesPerBit = 12;
		}
	}
	
	//package private constructor
	AudioConnectionParams() {
		// Every branch of initDefaults sets this to 1 or 3, so later constructions reuse the
		// stored defaults.
		if (defaultNumInputBuffers == 0) initDefaults();
		sampleRate = defaultSampleRate;
		samplesPerBit = defaultSamplesPerBit;
		sampleAveragingPeriod1 = 0;
		sampleAveragingPeriod2 = 0;
		debugType = DebugConnectionTypes.NONE;
		debugSampleCount = 0;
		numInputBuffers = defaultNumInputBuffers;
		inputBufferSize = defaultInputBufferSize;
		numOutputBuffers = defaultNumOutputBuffers;
		outputBufferSize = defaultOutputBufferSize;
	}

	public String toString() {
		// Starts with ", " so it can be appended after another description.
		String str = ", samples/bit: " + samplesPerBit + ", samples/second: " + sampleRate + ", sample averaging: " + sampleAveragingPeriod1 + "/" + sampleAveragingPeriod2;
		str += ", input buffers: " + numInputBuffers + "/" + inputBufferSize + ", output buffers: " + numOutputBuffers + "/" + outputBufferSize;
		return str;
	}
	
	
}
