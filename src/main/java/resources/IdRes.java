/*
 * Re-exposes the view ids of a color picker from the generated R class: a text id and a seek id
 * for each of alpha, red, green and blue, plus a hex field id.
 */
package resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class IdRes
{
	public static final int alphaText = R.id.alphaText;
	public static final int alphaSeek = R.id.alphaSeek;
	public static final int redText = R.id.redText;
	public static final int redSeek = R.id.redSeek;
	public static final int greenText = R.id.greenText;
	public static final int greenSeek = R.id.greenSeek;
	public static final int blueText = R.id.blueText;
	public static final int blueSeek = R.id.blueSeek;
	public static final int colorHex = R.id.colorHex;
}
