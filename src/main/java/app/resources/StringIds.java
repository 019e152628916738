/*
 * Holds eleven fixed int constants in one final class; as compile-time constants, their values are
 * copied into any code that reads them.
 */
package app.resources;

public final class StringIds {
	
	public final static int bulk_complete = 2131689530;
	public final static int bulk_complete_1 = 2131689531;
	public final static int bulk_download = 2131689532;
	public final static int bulk_download_1 = 2131689533;
	public final static int bulk_queued = 2131689534;
	public final static int channelname_download = 2131689535;
	public final static int channelname_downloadfinished = 2131689536;
	public final static int channelname_queued = 2131689537;
	public final static int channelname_service = 2131689538;
	/**
	 * The values jump here, so the constants do not form one unbroken run.
	 */
	public final static int complete_download = 2131689566;
	public final static int downloading = 2131689591;

}
