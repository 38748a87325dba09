package com.zensavan.utilities.single;

/**
 * Storage to save and load values for some key. */
public interface ValueStore {
	/** Save the value for the key.*/
	void putValue(String what, Object value);

	/** Load the value
	 * @param what The store key.
	 * */
	<T> T getValue(String what, Class<?> clz);

	/** Store the class for the particular key. */
	void remove(String key, Class<?> declarer);
}
