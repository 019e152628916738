package camera.settings;

import java.util.Hashtable;

/**
 * Known values of Canon EOS device properties, each with a display label.
 */
public enum CameraProperty {
	Mode_P((short) 0xD105, 0x0, "P"),
	Mode_Tv((short) 0xD105, 0x1, "Tv"),
	Mode_Av((short) 0xD105, 0x2, "Av"),
	Mode_M((short) 0xD105, 0x3, "M"),
	Mode_B((short) 0xD105, 0x4, "B"),
	Mode_Bulb((short) 0xD105, 0x4, "Bulb"),
	Mode_ADEP((short) 0xD105, 0x5, "A-DEP"),
	Mode_MDEP((short) 0xD105, 0x6, "DEP"),
	Mode_Night((short) 0xD105, 0xA, "Night portrait"),
	Mode_Sport((short) 0xD105, 0xB, "Sports"),
	Mode_Landscape((short) 0xD105, 0xD, "Landscape"),
	Mode_Macro((short) 0xD105, 0xE, "Close-up"),
	Mode_FlashOff((short) 0xD105, 0xF, "Flash off"),
	Mode_CA((short) 0xD105, 0x13, "Creative auto"),
	Mode_Video((short) 0xD105, 0x14, "Movie"),
	Mode_Aplus((short) 0xD105, 0x16, "Scene intelligent auto"),
	Mode_SCN((short) 0xD105, 0x19, "SCN"),
	Mode_Food((short) 0xD105, 0x1B, "Food"),

	Tv_BULB((short) 0xD102, 0xC, "Bulb"),

	DriveMode_SingleFrame((short) 0xD106, 0x0, "Single"),
	DriveMode_Continuous((short) 0xD106, 0x1, "Continuous"),
	DriveMode_HighSpeedContinuous((short) 0xD106, 0x4, "High speed continuous"),
	DriveMode_LowSpeedContinuous((short) 0xD106, 0x5, "Low speed continuous"),
	DriveMode_10SecSelfTimerWithContinuous((short) 0xD106, 0x7, "Self-timer 10s + continuous"),
	DriveMode_10SecSelfTimer((short) 0xD106, 0x10, "Self-timer 10s"),
	DriveMode_2SecSelfTimer((short) 0xD106, 0x11, "Self-timer 2s"),
	DriveMode_SilentSingleFrame((short) 0xD106, 0x13, "Silent single"),
	DriveMode_SilentContinuous((short) 0xD106, 0x14, "Silent continuous"),

	Metering_Spot((short) 0xD107, 0x1, "Spot"),
	Metering_Evaluative((short) 0xD107, 0x3, "Evaluative"),
	Metering_Partial((short) 0xD107, 0x4, "Partial"),
	Metering_CenterWeighted((short) 0xD107, 0x5, "Center weighted"),

	AFMode_Manual((short) 0xD108, 0x3, "Manual focus"),

	WhiteBalance_Auto((short) 0xD109, 0x0, "Auto"),
	WhiteBalance_Sunny((short) 0xD109, 0x1, "Daylight"),
	WhiteBalance_Cloudy((short) 0xD109, 0x2, "Cloudy"),
	WhiteBalance_Tungsten((short) 0xD109, 0x3, "Tungsten"),
	WhiteBalance_Fluorescent((short) 0xD109, 0x4, "Fluorescent"),
	WhiteBalance_Flash((short) 0xD109, 0x5, "Flash"),
	WhiteBalance_WhitePaper((short) 0xD109, 0x6, "Custom"),
	WhiteBalance_Shade((short) 0xD109, 0x8, "Shade"),
	WhiteBalance_ColorTemp((short) 0xD109, 0x9, "Color temperature"),
	WhiteBalance_AWBW((short) 0xD109, 0x17, "Auto (white priority)"),

	PictureStyle_User1((short) 0xD110, 0x21, "User 1"),
	PictureStyle_User2((short) 0xD110, 0x22, "User 2"),
	PictureStyle_User3((short) 0xD110, 0x23, "User 3"),
	PictureStyle_Standard((short) 0xD110, 0x81, "Standard"),
	PictureStyle_Portrait((short) 0xD110, 0x82, "Portrait"),
	PictureStyle_Landscape((short) 0xD110, 0x83, "Landscape"),
	PictureStyle_Neutral((short) 0xD110, 0x84, "Neutral"),
	PictureStyle_Faithful((short) 0xD110, 0x85, "Faithful"),
	PictureStyle_Monochrome((short) 0xD110, 0x86, "Monochrome"),
	PictureStyle_Auto((short) 0xD110, 0x87, "Auto"),
	PictureStyle_FineDetail((short) 0xD110, 0x88, "Fine detail"),

	ImageFormat_Raw((short) 0xD120, 0x10060004, "RAW"),
	ImageFormat_RawM((short) 0xD120, 0x10060104, "M-RAW"),
	ImageFormat_RawS((short) 0xD120, 0x10060204, "S-RAW"),
	ImageFormat_LFine((short) 0xD120, 0x10010003, "L fine"),
	ImageFormat_LNormal((short) 0xD120, 0x10010002, "L normal"),
	ImageFormat_MFine((short) 0xD120, 0x10010103, "M fine"),
	ImageFormat_MNormal((short) 0xD120, 0x10010102, "M normal"),
	ImageFormat_SFine((short) 0xD120, 0x10010203, "S fine"),
	ImageFormat_SNormal((short) 0xD120, 0x10010202, "S normal"),
	ImageFormat_S1Fine((short) 0xD120, 0x10010E03, "S1 fine"),
	ImageFormat_S1Normal((short) 0xD120, 0x10010E02, "S1 normal"),
	ImageFormat_S2Fine((short) 0xD120, 0x10010F03, "S2 fine"),
	ImageFormat_S2Normal((short) 0xD120, 0x10010F02, "S2 normal"),
	ImageFormat_S3Fine((short) 0xD120, 0x10011003, "S3 fine"),
	ImageFormat_S3Normal((short) 0xD120, 0x10011002, "S3 normal"),

	ExpComp_n5((short) 0xD104, 0xD8, "-5"),
	ExpComp_n4_2by3((short) 0xD104, 0xDB, "-4 2/3"),
	ExpComp_n4_1by3((short) 0xD104, 0xDD, "-4 1/3"),
	ExpComp_n4((short) 0xD104, 0xE0, "-4"),
	ExpComp_n3_2by3((short) 0xD104, 0xE3, "-3 2/3"),
	ExpComp_n3_1by3((short) 0xD104, 0xE5, "-3 1/3"),
	ExpComp_n3((short) 0xD104, 0xE8, "-3"),
	ExpComp_n2_2by3((short) 0xD104, 0xEB, "-2 2/3"),
	ExpComp_n2_1by3((short) 0xD104, 0xED, "-2 1/3"),
	ExpComp_n2((short) 0xD104, 0xF0, "-2"),
	ExpComp_n1_2by3((short) 0xD104, 0xF3, "-1 2/3"),
	ExpComp_n1_1by3((short) 0xD104, 0xF5, "-1 1/3"),
	ExpComp_n1((short) 0xD104, 0xF8, "-1"),
	ExpComp_n2by3((short) 0xD104, 0xFB, "-2/3"),
	ExpComp_n1by3((short) 0xD104, 0xFD, "-1/3"),
	ExpComp_0((short) 0xD104, 0x0, "0"),
	ExpComp_1by3((short) 0xD104, 0x3, "+1/3"),
	ExpComp_2by3((short) 0xD104, 0x5, "+2/3"),
	ExpComp_1((short) 0xD104, 0x8, "+1"),
	ExpComp_1_1by3((short) 0xD104, 0xB, "+1 1/3"),
	ExpComp_1_2by3((short) 0xD104, 0xD, "+1 2/3"),
	ExpComp_2((short) 0xD104, 0x10, "+2"),
	ExpComp_2_1by3((short) 0xD104, 0x13, "+2 1/3"),
	ExpComp_2_2by3((short) 0xD104, 0x15, "+2 2/3"),
	ExpComp_3((short) 0xD104, 0x18, "+3"),
	ExpComp_3_1by3((short) 0xD104, 0x1B, "+3 1/3"),
	ExpComp_3_2by3((short) 0xD104, 0x1D, "+3 2/3"),
	ExpComp_4((short) 0xD104, 0x20, "+4"),
	ExpComp_4_1by3((short) 0xD104, 0x23, "+4 1/3"),
	ExpComp_4_2by3((short) 0xD104, 0x25, "+4 2/3"),
	ExpComp_5((short) 0xD104, 0x28, "+5"),

	FlashComp_n3((short) 0xD1CB, 0xE8, "-3"),
	FlashComp_n2_2by3((short) 0xD1CB, 0xEB, "-2 2/3"),
	FlashComp_n2_1by3((short) 0xD1CB, 0xED, "-2 1/3"),
	FlashComp_n2((short) 0xD1CB, 0xF0, "-2"),
	FlashComp_n1_2by3((short) 0xD1CB, 0xF3, "-1 2/3"),
	FlashComp_n1_1by3((short) 0xD1CB, 0xF5, "-1 1/3"),
	FlashComp_n1((short) 0xD1CB, 0xF8, "-1"),
	FlashComp_n2by3((short) 0xD1CB, 0xFB, "-2/3"),
	FlashComp_n1by3((short) 0xD1CB, 0xFD, "-1/3"),
	FlashComp_0((short) 0xD1CB, 0x0, "0"),
	FlashComp_1by3((short) 0xD1CB, 0x3, "+1/3"),
	FlashComp_2by3((short) 0xD1CB, 0x5, "+2/3"),
	FlashComp_1((short) 0xD1CB, 0x8, "+1"),
	FlashComp_1_1by3((short) 0xD1CB, 0xB, "+1 1/3"),
	FlashComp_1_2by3((short) 0xD1CB, 0xD, "+1 2/3"),
	FlashComp_2((short) 0xD1CB, 0x10, "+2"),
	FlashComp_2_1by3((short) 0xD1CB, 0x13, "+2 1/3"),
	FlashComp_2_2by3((short) 0xD1CB, 0x15, "+2 2/3"),
	FlashComp_3((short) 0xD1CB, 0x18, "+3"),

	EvfOutput_Off((short) 0xD1B0, 0x0, "Off"),
	EvfOutput_HighRes((short) 0xD1B0, 0x2, "PC"),
	EvfOutput_LowRes((short) 0xD1B0, 0x8, "PC small"),

	LvAfMode_Live((short) 0xD1BA, 0x1, "Live"),

	ExpSim_Off((short) 0xD1BC, 0x0, "Off"),
	ExpSim_On((short) 0xD1BC, 0x1, "On"),

	Mirror_Down((short) 0xD1BF, 0x0, "Down"),
	Mirror_Up((short) 0xD1BF, 0x1, "Up"),

	DepthOfField_Off((short) 0xD1D4, 0x0, "Off"),
	DepthOfField_On((short) 0xD1D4, 0x1, "On");

	public static Hashtable<Short, Hashtable<Integer, CameraProperty>> byProperty = new Hashtable<Short, Hashtable<Integer, CameraProperty>>();
	static {
		for (CameraProperty property : values()) {
			Hashtable<Integer, CameraProperty> setForCode = byProperty.get(property.propertyCode);
			if (setForCode == null) {
				setForCode = new Hashtable<Integer, CameraProperty>();
				byProperty.put(property.propertyCode, setForCode);
			}
			setForCode.put(property.value, property);
		}
	}

	public final short propertyCode;
	public final int value;
	public final String name;

	private CameraProperty(short propertyCode, int value, String name) {
		this.propertyCode = propertyCode;
		this.value = value;
		this.name = name;
	}
}
