/*
 * Holds a single fixed int constant inside one final class.
 */
package app.resources;

public final class MakerNoteIds {

	public final static int makernote = 2131886083;

}
