/*
 * Lists known values of camera device properties, each pairing a 16-bit property code with a
 * numeric value and a display label, and at class load builds a two-level table from code to value
 * to entry. Several groups share a code: both image-format groups use 0x5004 with overlapping
 * values, so the later declaration replaces the earlier one in the table.
 */
package camera.settings;

import java.util.Hashtable;

/**
 * Known values of camera device properties, each with a display label.
 */
public enum CameraSetting {
	/**
	 * Exposure mode entries under 0x500e: small values 1 to 4 and a second run from 0x8010.
	 */
	Mode_M((short) 0x500e, 1, "M"),
	Mode_P((short) 0x500e, 2, "P"),
	Mode_A((short) 0x500e, 3, "A"),
	Mode_S((short) 0x500e, 4, "S"),
	Mode_Auto((short) 0x500e, 0x8010, "Auto"),
	Mode_Portrait((short) 0x500e, 0x8011, "Portrait"),
	Mode_Landscape((short) 0x500e, 0x8012, "Landscape"),
	Mode_Macro((short) 0x500e, 0x8013, "Macro"),
	Mode_Sport((short) 0x500e, 0x8014, "Sport"),
	Mode_NightPortrait((short) 0x500e, 0x8015, "Night Portrait"),
	Mode_AutoFlashOff((short) 0x500e, 0x8016, "Auto(Flash off)"),
	Mode_Child((short) 0x500e, 0x8017, "Child"),
	Mode_Scene((short) 0x500e, 0x8018, "Scene"),
	Mode_Effects((short) 0x500e, 0x8019, "Effects"),
	Mode_U1((short) 0x500e, 0x8050, "U1"),
	Mode_U2((short) 0x500e, 0x8051, "U2"),

	/**
	 * Focus mode entries, all under 0x500a.
	 */
	FocusMode_MF((short) 0x500a, 1, "MF"),
	FocusMode_AFS((short) 0x500a, 0x8010, "AF-S"),
	FocusMode_AFC((short) 0x500a, 0x8011, "AF-C"),
	FocusMode_AFA((short) 0x500a, 0x8012, "AF-A"),
	FocusMode_AFF((short) 0x500a, 0x8013, "AF-F"),

	/**
	 * Metering entries under 0x500b; no entry has value 1, so looking up 1 under this code gives
	 * null.
	 */
	Metering_CenterWeighted((short) 0x500b, 2, "Center weighted"),
	Metering_Matrix((short) 0x500b, 3, "Matrix"),
	Metering_Spot((short) 0x500b, 4, "Spot"),
	Metering_HighlightWeighted((short) 0x500b, 0x8010, "Highlight weighted"),

	/**
	 * Drive mode entries under 0x5013; gaps such as 0x8013 and 0x8017 have no entry and look up as
	 * null.
	 */
	DriveMode_Single((short) 0x5013, 1, "Single"),
	DriveMode_ContH((short) 0x5013, 2, "Continuous H"),
	DriveMode_ContL((short) 0x5013, 0x8010, "Continuous L"),
	DriveMode_Selftimer((short) 0x5013, 0x8011, "Selftimer"),
	DriveMode_MirrorUp((short) 0x5013, 0x8012, "Mirror up"),
	DriveMode_Remote((short) 0x5013, 0x8014, "Remote"),
	DriveMode_DelayedRemote((short) 0x5013, 0x8015, "Delayed remote"),
	DriveMode_Quiet((short) 0x5013, 0x8016, "Quiet"),
	DriveMode_QuietCont((short) 0x5013, 0x8018, "Quiet continuous"),

	/**
	 * Codes of 0x8000 and above, such as 0xD200, become negative when cast to short, so lookups
	 * must use the same cast. Numbered slots 1 to 9 use values 0xC9 to 0xD1, so slot n is 0xC8 +
	 * n.
	 */
	PictureStyle_Standard((short) 0xD200, 0x0001, "Standard"),
	PictureStyle_Neutral((short) 0xD200, 0x0002, "Neutral"),
	PictureStyle_Vivid((short) 0xD200, 0x0003, "Vivid"),
	PictureStyle_Monochrome((short) 0xD200, 0x0004, "Monochrome"),
	PictureStyle_Portrait((short) 0xD200, 0x0005, "Portrait"),
	PictureStyle_Landscape((short) 0xD200, 0x0006, "Landscape"),
	PictureStyle_Flat((short) 0xD200, 0x0007, "Flat"),
	PictureStyle_Auto((short) 0xD200, 0x0008, "Auto"),
	PictureStyle_1((short) 0xD200, 0x00C9, "1"),
	PictureStyle_2((short) 0xD200, 0x00CA, "2"),
	PictureStyle_3((short) 0xD200, 0x00CB, "3"),
	PictureStyle_4((short) 0xD200, 0x00CC, "4"),
	PictureStyle_5((short) 0xD200, 0x00CD, "5"),
	PictureStyle_6((short) 0xD200, 0x00CE, "6"),
	PictureStyle_7((short) 0xD200, 0x00CF, "7"),
	PictureStyle_8((short) 0xD200, 0x00D0, "8"),
	PictureStyle_9((short) 0xD200, 0x00D1, "9"),

	/**
	 * White balance entries under 0x5005.
	 */
	WhiteBalance_Auto((short) 0x5005, 2, "Auto"),
	WhiteBalance_Sunny((short) 0x5005, 4, "Sunny"),
	WhiteBalance_Fluorescent((short) 0x5005, 5, "Fluorescent"),
	WhiteBalance_Incandescent((short) 0x5005, 6, "Incandescent"),
	WhiteBalance_Flash((short) 0x5005, 7, "Flash"),
	WhiteBalance_Cloudy((short) 0x5005, 0x8010, "Cloudy"),
	WhiteBalance_Shade((short) 0x5005, 0x8011, "Shade"),
	WhiteBalance_Kelvin((short) 0x5005, 0x8012, "Kelvin"),
	WhiteBalance_Preset((short) 0x5005, 0x8013, "Preset"),
	
	/**
	 * Image format entries under 0x5004, values 0 to 7 in one numbering.
	 */
	ImageFormat_Basic((short) 0x5004, 0x0000, "Basic"),
	ImageFormat_Normal((short) 0x5004, 0x0001, "Normal"),
	ImageFormat_Fine((short) 0x5004, 0x0002, "Fine"),
	ImageFormat_Tiff((short) 0x5004, 0x0003, "Tiff"),
	ImageFormat_Raw((short) 0x5004, 0x0004, "Raw"),
	ImageFormat_RawBasic((short) 0x5004, 0x0005, "Raw+Basic"),
	ImageFormat_RawNormal((short) 0x5004, 0x0006, "Raw+Normal"),
	ImageFormat_RawFine((short) 0x5004, 0x0007, "Raw+Fine"),
	
	/**
	 * A second numbering under the same code 0x5004, declared later, so it wins in the table where
	 * values overlap: value 4 finds ImageFormatNew_Fine, not ImageFormat_Raw.
	 * ImageFormat_RawNormal at 6 stays reachable because this group has no 6.
	 */
	ImageFormatNew_Basic((short) 0x5004, 0x0000, "Basic"),
	ImageFormatNew_BasicStar((short) 0x5004, 0x0001, "Basic*"),
	ImageFormatNew_Normal((short) 0x5004, 0x0002, "Normal"),
	ImageFormatNew_NormalStar((short) 0x5004, 0x0003, "Normal*"),
	ImageFormatNew_Fine((short) 0x5004, 0x0004, "Fine"),
	ImageFormatNew_FineStar((short) 0x5004, 0x0005, "Fine*"),
	ImageFormatNew_Raw((short) 0x5004, 0x0007, "Raw"),
	ImageFormatNew_RawBasic((short) 0x5004, 0x0008, "Raw+Basic"),
	ImageFormatNew_RawBasicStar((short) 0x5004, 0x0009, "Raw+Basic*"),
	ImageFormatNew_RawNormal((short) 0x5004, 0x000a, "Raw+Normal"),
	ImageFormatNew_RawNormalStar((short) 0x5004, 0x000b, "Raw+Normal*"),
	ImageFormatNew_RawFine((short) 0x5004, 0x000c, "Raw+Fine"),
	ImageFormatNew_RawFineStar((short) 0x5004, 0x000d, "Raw+Fine*"),
	
	/**
	 * Image size entries under 0x5003, numbered from 0.
	 */
	ImageSize_L((short) 0x5003, 0, "Size L"),
	ImageSize_M((short) 0x5003, 1, "Size M"),
	ImageSize_S((short) 0x5003, 2, "Size S"),
	
	/**
	 * The value is a step index from 0 to 0x1e and the label gives kelvin, so index 0x14 reads as
	 * 5000.
	 */
	ColorTemp_2500K((short) 0xD01E, 0x00, "2500"),
	ColorTemp_2560K((short) 0xD01E, 0x01, "2560"),
	ColorTemp_2630K((short) 0xD01E, 0x02, "2630"),
	ColorTemp_2700K((short) 0xD01E, 0x03, "2700"),
	ColorTemp_2780K((short) 0xD01E, 0x04, "2780"),
	ColorTemp_2860K((short) 0xD01E, 0x05, "2860"),
	ColorTemp_2940K((short) 0xD01E, 0x06, "2940"),
	ColorTemp_3030K((short) 0xD01E, 0x07, "3030"),
	ColorTemp_3130K((short) 0xD01E, 0x08, "3130"),
	ColorTemp_3230K((short) 0xD01E, 0x09, "3230"),
	ColorTemp_3330K((short) 0xD01E, 0x0a, "3330"),
	ColorTemp_3450K((short) 0xD01E, 0x0b, "3450"),
	ColorTemp_3570K((short) 0xD01E, 0x0c, "3570"),
	ColorTemp_3700K((short) 0xD01E, 0x0d, "3700"),
	ColorTemp_3850K((short) 0xD01E, 0x0e, "3850"),
	ColorTemp_4000K((short) 0xD01E, 0x0f, "4000"),
	ColorTemp_4170K((short) 0xD01E, 0x10, "4170"),
	ColorTemp_4350K((short) 0xD01E, 0x11, "4350"),
	ColorTemp_4550K((short) 0xD01E, 0x12, "4550"),
	ColorTemp_4760K((short) 0xD01E, 0x13, "4760"),
	ColorTemp_5000K((short) 0xD01E, 0x14, "5000"),
	ColorTemp_5260K((short) 0xD01E, 0x15, "5260"),
	ColorTemp_5560K((short) 0xD01E, 0x16, "5560"),
	ColorTemp_5880K((short) 0xD01E, 0x17, "5880"),
	ColorTemp_6250K((short) 0xD01E, 0x18, "6250"),
	ColorTemp_6670K((short) 0xD01E, 0x19, "6670"),
	ColorTemp_7140K((short) 0xD01E, 0x1a, "7140"),
	ColorTemp_7690K((short) 0xD01E, 0x1b, "7690"),
	ColorTemp_8330K((short) 0xD01E, 0x1c, "8330"),
	ColorTemp_9090K((short) 0xD01E, 0x1d, "9090"),
	ColorTemp_10000K((short) 0xD01E, 0x1e, "10000"),

	/**
	 * Flash attached state under 0xD120: 0 is off, 1 is on.
	 */
	FlashAttached_Off((short) 0xD120, 0x00, "Off"),
	FlashAttached_On((short) 0xD120, 0x01, "On"),

	/**
	 * Flash mode entries under 0xD125, with values 1, 6 and 7.
	 */
	FlashMode_TTL((short) 0xD125, 0x01, "TTL"),
	FlashMode_M((short) 0xD125, 0x06, "M"),
	FlashMode_Multi((short) 0xD125, 0x07, "Multi");

	/**
	 * Read as lookup.get(code).get(value); either level returns null for a code or value with no
	 * entry. Keys are Short, so an int code autoboxes to Integer and finds nothing.
	 */
	public static Hashtable<Short, Hashtable<Integer, CameraSetting>> lookup = new Hashtable<Short, Hashtable<Integer, CameraSetting>>();
	static {
		for (CameraSetting setting : values()) {
			// The inner table is created the first time a code appears; put on an existing value
			// replaces the earlier entry.
			Hashtable<Integer, CameraSetting> setForCode = lookup.get(setting.propertyCode);
			if (setForCode == null) {
				setForCode = new Hashtable<Integer, CameraSetting>();
				lookup.put(setting.propertyCode, setForCode);
			}
			setForCode.put(setting.value, setting);
		}
	}

	/**
	 * Held as a signed short, so compare with short casts, not int literals.
	 */
	public final short propertyCode;
	public final int value;
	public final String label;

	private CameraSetting(short propertyCode, int value, String label) {
		this.propertyCode = propertyCode;
		this.value = value;
		this.label = label;
	}
}
