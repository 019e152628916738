/*
 * Holds three fixed int constants, grouped in one final class.
 */
package app.resources;

public final class DrawableIds {
	
	public static final int ic_complete = 2131165390;
	public static final int ic_downloading = 2131165415;
	public static final int ic_queued = 2131165549;

}
