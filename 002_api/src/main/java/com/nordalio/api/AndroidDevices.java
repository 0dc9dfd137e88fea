/*
 * Holds a table of Android device settings as a single JSON text in a string constant. The
 * top-level object carries a numeric "version" and a "devices" array. Each entry has a "name", a
 * "models" array of model strings, an optional "notSupported" flag, and an optional
 * "configuration" object. That object may set "jackOnTop" and an "audioConnectionParams" object
 * whose "sampleRate" and "samplesPerBit" keys share their names with fields of
 * AudioConnectionParams. An entry may have no "configuration" (Nexus 7 tablet), an empty one (Sony
 * Xperia Tablet Z), or an empty "audioConnectionParams" (Samsung Galaxy S), and each key is simply
 * left out where it isn't given.
 */
package com.nordalio.api;

/**
 * The joined literals form one constant expression, so the field is a single fixed string that no
 * code can change. The Java compiler checks only the quoting of each fragment, not the JSON
 * inside. A missing comma or an unbalanced brace between fragments still compiles but leaves the
 * text invalid as JSON, so any edit must keep the commas between entries and the nesting of the
 * closing braces. The trailing "//on bottom" remarks are Java comments outside the literals and
 * never become part of the JSON.
 */
class AndroidDevices {

	//
	// Config file for specifying android device configurations
	//
	public static final String devices = 
		"{" +
		"\"version\": 3," +
		"\"date\": \"2015-02-04 20:56:00\"," +
		"\"devices\":" +
		"[" +
		"{" +
		"\"name\": \"Samsung Galaxy S\"," +
		"\"models\": [\"SCH-I500\", \"GT-I9000\", \"GT-I9001\", \"GT-I9003\", \"GT-I9010\", \"SCH-I510\", \"SCH-R910\"," +
		"\"SGH-I896\", \"SGH-I897\", \"SGH-N013\", \"SGH-T959\", \"SGH-T959\", \"SGH-I997\"," +
		"\"SHW-M110\", \"SPH-D700\"]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy S2\"," +
		"\"models\": [\"GT-I9100\", \"GT-I9108\", \"GT-I9210\", \"SGH-N033\", \"SGH-N034\", \"SGH-I727\", \"SGH-I777\"," +
		"\"SGH-I927\", \"SGH-R760\", \"SGH-T989\", \"SHW-M250\", \"SCH-J001\", \"SPH-D710\"," +
		"\"GT-I9100G\"  ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 10" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy S3\"," +
		"\"models\": [\"SCH-I535\", \"GT-I9300\", \"GT-I9305\", \"SHW-M440S\", \"SGH-T999\", \"SGH-I747\", \"SC-06D\"," +
		"\"SCH-R530\", \"SPH-L710\",\"GT-I9301I\"  ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy S4 (US models)\"," +
		"\"models\": [\"SCH-I545\", \"SHV-E330\", \"SCH-R970\", \"SCH-R970\", \"GT-I9508\", \"SGH-M919\", \"SCH-I959\"," +
		"\"GT-I9502\", \"GT-I9500\", \"SM-G730\",\"GT-I9195\"  ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy S4 (EU models)\"," +
		"\"models\": [\"GT-I9505\", \"GT-I9515\"]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 36" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy S5\"," +
		"\"models\": [\"SM-G900V\", \"SAMSUNG-SM-G900A\",\"SM-G900F\",  \"SM-G900M\",  \"SM-G900V\",  \"SM-G906S\"  ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy Tab 4 10.1\"," +
		"\"models\": [\"SM-T530NU\" ]," +
		"\"notSupported\": true," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy Note 10.1\"," +
		"\"models\": [\"SM-P600\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy Note 8.0\"," +
		"\"models\": [\"GT-N5110\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy Young\"," +
		"\"models\": [\"GT-S5360L\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 36" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Nexus S\"," +
		"\"models\": [\"Nexus S\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 10" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Samsung Galaxy Nexus\"," +
		"\"models\": [\"Galaxy Nexus\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 16" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Nexus 10 tablet\"," +
		"\"models\": [\"Nexus 10\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Nexus 7 tablet\"," +
		"\"models\": [\"Nexus 7\" ]," +
		"\"notSupported\": true" +
		"}," +
		"{" +
		"\"name\": \"Galaxy Note 2\"," +
		"\"models\": [\"SCH-I605\", \"GT-N7100\",  \"GT-N7105\"  ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Galaxy Core Prime\"," +
		"\"models\": [\"SM-G360H\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Galaxy Note 4\"," +
		"\"models\": [\"SM-N910C\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Galaxy Tab 2 7.0\"," +
		"\"models\": [\"GT-P3110\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 12" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Galaxy Tab 2 10.1\"," +
		"\"models\": [\"GT-P5110\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 12" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"LG Nexus 4\"," +
		"\"models\": [\"Nexus 4\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 20" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"LG Nexus 5\"," +
		"\"models\": [\"Nexus 5\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"LG Optimus L5\"," +
		"\"models\": [\"LG-E612\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 12" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"LG G2\"," +
		"\"models\": [\"LG-D800\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": false,   " +//on bottom of phone
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"LG G Flex\"," +
		"\"models\": [\"LG-D958\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": false,   " +//on bottom of phone
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola TC55\"," +
		"\"models\": [\"TC55\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 48" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola MOTO E\"," +
		"\"models\": [\"XT1022\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola MOTO G\"," +
		"\"models\": [\"XT1032\", \"XT1039\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola MOTO X\"," +
		"\"models\": [\"XT1049\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola Droid Ultra\"," +
		"\"models\": [\"XT1080\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola Droid Turbo\"," +
		"\"models\": [\"XT1254\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Motorola XT626\"," +
		"\"models\": [\"XT626\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 12" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Sony Xperia Tablet Z\"," +
		"\"models\": [\"SGP311\" ]," +
		"\"configuration\": {}" +
		"}," +
		"{" +
		"\"name\": \"Sony Xperia U\"," +
		"\"models\": [\"ST25i\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 24" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Sony Xperia S\"," +
		"\"models\": [\"LT26i\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Sony Xperia Z3 Compact\"," +
		"\"models\": [\"D5833\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"HTC One X+\"," +
		"\"models\": [\"HTC One X+\" ]," +
		"\"notSupported\": true," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 36" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"HTC_D610x\"," +
		"\"models\": [\"HTC_D610x\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 48" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"HTC HTC_M8x\"," +
		"\"models\": [\"HTC_M8x\" ]," +
		"\"configuration\": {" +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 48" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"HTC Desire HD\"," +
		"\"models\": [\"Desire HD\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": false, " +//on bottom
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"HTC Desire 500\"," +
		"\"models\": [\"HTC_Desire_500\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"ASUS K00Y\"," +
		"\"models\": [\"K00Y\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Foxconn Smart503\"," +
		"\"models\": [\"Smart503\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 48" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Xiaomi 2013023\"," +
		"\"models\": [\"2013023\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true," +
		"\"audioConnectionParams\" : {" +
		"\"samplesPerBit\": 72" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Xiaomi Mi 2S\"," +
		"\"models\": [\"MI 2S\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Acer Liquid Z200\"," +
		"\"models\": [\"Z200\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 16" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Huawei Honor 6\"," +
		"\"models\": [\"H60-L04\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 10" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"Huawei Ascend Y300\"," +
		"\"models\": [\"HUAWEI Y300-0100\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 44100," +
		"\"samplesPerBit\": 8" +
		"}" +
		"}" +
		"}," +
		"{" +
		"\"name\": \"OnePlus One\"," +
		"\"models\": [\"A0001\" ]," +
		"\"configuration\": {" +
		"\"jackOnTop\": true, " +
		"\"audioConnectionParams\" : {" +
		"\"sampleRate\": 48000," +
		"\"samplesPerBit\": 12" +
		"}" +
		"}" +
		"}" +
		"]" +
		"}"
	;
	
}
