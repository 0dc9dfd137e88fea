/*
 * Fills in an UgiRfidConfiguration so that Magnus sensor tags can be read, and decodes the values
 * that come back. Each configToRead method changes the passed configuration and returns that same
 * object. The get methods then read the detailed per-read data, and for temperature also the tag's
 * user bytes, which such a configuration requested.
 */
package com.nordalio.api;

public class UgiRfMicron
{
	public enum MagnusModels
	{
		Model401,
		Model402,
		Model403
	}

	public enum RssiLimitTypes
	{
		None,
		LessThanOrEqual,
		GreaterThanOrEqual
	}

	// Magnus configuration for reading the sensor value.
	// Sensor code is saved as "read data 1".
	// As a bonus, if you specify a limitRssiType, we can select on the specified RSSI value.
	public static UgiRfidConfiguration configToReadMagnusSensorValue(UgiRfidConfiguration config, MagnusModels tagModel, RssiLimitTypes limitRssiType, int limitRssiThreshold)
	{
		config.forceTari25 = true;

		config.detailedPerReadData = true;
		config.detailedPerReadNumReads = 1;
		switch (tagModel)
		{
			case Model401:
				config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.User;
				config.detailedPerReadWordOffset1 = 11;
				break;
			case Model402:
				config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
				config.detailedPerReadWordOffset1 = 11;
				break;
			case Model403:
				config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
				config.detailedPerReadWordOffset1 = 12;
				break;
		}

		if (limitRssiType != RssiLimitTypes.None)
		{
			// The mask byte holds the comparison flag in bit 5 and the threshold in the low bits,
			// so a threshold above 31 overlaps the flag. For example, GreaterThanOrEqual with 12
			// gives (1 << 5) | 12 = 44.
			byte comparisonBit = (byte)(limitRssiType == RssiLimitTypes.LessThanOrEqual ? 0 : 1);
			config.selectMask = new byte[] {(byte)((comparisonBit << 5) | limitRssiThreshold)};
			config.selectMaskBitLength = 8;
			config.selectOffset = tagModel == MagnusModels.Model403 ? 208 : 160;
			config.selectBank = UgiRfidConfiguration.MemoryBank.User;
			// Filtering also asks for a second per-read word, which getMagnusOnChipRssi returns;
			// with RssiLimitTypes.None only read data 1 is filled.
			config.detailedPerReadNumReads = 2;
			if (tagModel == MagnusModels.Model401)
			{
				config.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.User;
				config.detailedPerReadWordOffset2 = 9;
			}
			else
			{
				config.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.Reserved;
				config.detailedPerReadWordOffset2 = 13;
			}
		}

		return config;
	}

	public static int getMagnusSensorCode(UgiInventory.DetailedPerReadData perReadData)
	{
		return perReadData.getReadData1();
	}

	public static int getMagnusOnChipRssi(UgiInventory.DetailedPerReadData perReadData)
	{
		return perReadData.getReadData2();
	}

	// Magnus temperature configuration.
	public static UgiRfidConfiguration configToReadMagnusTemperature(UgiRfidConfiguration config)
	{
		config.forceTari25 = true;

		config.delayAfterSelect = true;

		// Exactly 24 user bytes are requested because getMagnusTemperature reads calibration words
		// from bytes 18 to 23.
		config.minUserBytes = 24;
		config.maxUserBytes = 24;

		config.selectMask = new byte[] {};
		config.selectMaskBitLength = 0;
		config.selectOffset = 0xe0;
		config.selectBank = UgiRfidConfiguration.MemoryBank.User;

		config.detailedPerReadData = true;
		config.detailedPerReadNumReads = 1;
		config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
		config.detailedPerReadWordOffset1 = 14;

		config.initialPowerLevel = 25.0;
		config.minPowerLevel = 23.0;
		config.maxPowerLevel = 27.0;

		return config;
	}

	public static double getMagnusTemperature(UgiTag tag, UgiInventory.DetailedPerReadData perReadData)
	{
		// A raw value of zero counts as no reading, and -999.0 is returned instead of a
		// temperature.
		if (perReadData.getReadData1() == 0)
		{
			Ugi.log("UgiRfMicron.getMagnusTemperature: raw data is 0, invalid");
			return -999.0;
		}

		byte[] userBytes = tag.getUserBytes();

		// Calibration data is packed into user bytes 18-23
		int calWord1 = ((userBytes[18] & 0xff) << 8) | (userBytes[19] & 0xff);
		int calWord2 = ((userBytes[20] & 0xff) << 8) | (userBytes[21] & 0xff);
		int calWord3 = ((userBytes[22] & 0xff) << 8) | (userBytes[23] & 0xff);

		// The 48 calibration bits split into four fields. tf1 is the top 12 bits of word 1, tc1
		// the next 11 bits spanning words 1 and 2, tf2 the next 12 bits spanning words 2 and 3,
		// and tc2 the 11 bits above the lowest two bits of word 3.
		int tf1 = calWord1 >> 4;
		int tc1 = (((calWord1 & 0xf) << 7) | (calWord2 >> 9));
		int tf2 = ((calWord2 & 0x1ff) << 3) | (calWord3 >> 13);
		int tc2 = (calWord3 >> 2) & 0x7ff;

		// Linear interpolation between the two calibration points, in units of 0.1 degC
		double degCX10 = Math.round((double)(tc2 - tc1) * (perReadData.getReadData1() - tf1) / (tf2 - tf1) + tc1 - 800);

		// For example, tf1 = 1000, tf2 = 2000, tc1 = 1000, tc2 = 1400 and a raw code of 1500 give
		// 400 * 500 / 1000 + 1000 - 800 = 400, which is returned as 40.0.
		return degCX10 / 10.0;
	}
}
