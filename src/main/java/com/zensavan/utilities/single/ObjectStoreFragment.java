/*
 * Keeps objects in a Hashtable inside a headless Fragment that is retained across activity
 * recreation through setRetainInstance, and is found again by the tag StoreObjectFragment. Keys
 * are prefixed with a class name and a colon, so equal keys stored under different classes do not
 * collide.
 */
package com.zensavan.utilities.single;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.util.Hashtable;

public class ObjectStoreFragment extends Fragment implements ValueStore {
    private Hashtable<String, Object> store = new Hashtable<>();
    public ObjectStoreFragment() {
        setRetainInstance(true);
    }

    /**
     * Returns the fragment already registered under the tag, or adds a new one and commits the
     * transaction.
     */
    static ValueStore getOrCreate(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag("StoreObjectFragment");
        if (fragment != null) {
            return (ValueStore) fragment;
        }
        ObjectStoreFragment ret = new ObjectStoreFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(ret, "StoreObjectFragment");
        ft.commit();
        return ret;
    }

    @Override
    public <T> T getValue(String key, Class<?> declarer) {
        // Example: key title with String.class looks up java.lang.String:title.
        key = declarer.getName() + ":" + key;
        //noinspection unchecked
        return (T) store.get(key);
    }

    @Override
    public void remove(String key, Class<?> declarer) {
        key = declarer.getName() + ":" + key;
        store.remove(key);
    }

    @Override
    public void putValue(String key, Object data) {
        // The prefix is the value's runtime class, so getValue and remove must pass that exact
        // class; a superclass will not match.
        key = data.getClass().getName() + ":" + key;
        store.put(key, data);
    }
}
