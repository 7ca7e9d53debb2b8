package com.quanovo.ble;

/**
 * Holds int IDs for the app's XML resources, one constant per file, to pass to Android calls that
 * take an XML resource ID.
 */
public final class R$xml {

	/**
	 * The private constructor stops instantiation, since the class holds only static constants.
	 */
	private R$xml() {}

	/**
	 * The IDs share the 0x7f13 upper half and rise by one per entry in name order, so no two are
	 * equal.
	 */
	public static final int file_paths			= 0x7f130000; //"@xml/file_paths"
	public static final int network_security_config	= 0x7f130001; //"@xml/network_security_config"
	public static final int provider_paths		= 0x7f130002; //"@xml/provider_paths"
	public static final int standalone_badge			= 0x7f130003; //"@xml/standalone_badge"
	public static final int standalone_badge_gravity_bottom_end = 0x7f130004; //"@xml/standalone_badge_gravity_bottom_end"
	public static final int standalone_badge_gravity_bottom_start = 0x7f130005; //"@xml/standalone_badge_gravity_bottom_start"
	public static final int standalone_badge_gravity_top_start	 = 0x7f130006;	// "@xml/standalone_badge_gravity_top_start"
	public static final int standalone_badge_offset				= 0x7f130007;//"@xml/standalone_badge_offset"
	public static final int util_code_provider_paths			= 0x7f130008;//"@xml/util_code_provider_paths"

}
