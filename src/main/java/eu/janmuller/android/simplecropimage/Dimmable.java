/*
 * Declares one query, isEnabled, that implementing types answer.
 */
package eu.janmuller.android.simplecropimage;

public interface Dimmable {

    boolean isEnabled();
}
