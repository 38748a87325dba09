/*
 * Gives the generated ChipsInput attribute array one constant for theme lookups.
 */
package com.zensavan.shortcuthelper;

/**
 * Attribute sets read from the theme: ChipsInput index 0 is the chip background, index 8 the chip
 * label colour.
 */
public final class Styleables {
	public static final int[] ChipsInput = R.styleable.ChipsInput;
}
