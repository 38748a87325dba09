package com.zensavan.utilities.single;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import java.util.UUID;

/**
 * An interface to manipulate callbacks.
 */
public interface CallbackController
{
    /**
     * @param key associated with the value
     */
    CallbackController withKey(String key);

     /**
      * The with* methods return a CallbackController, which allows calls to be chained.
      */
     <T> T getValue();

    /**
     * Get the context associated with the object
     */
     Activity getActivity();

    /**
     * @return instance of {@link FragmentManager}
     */
    FragmentManager getFragmentManager();

    int getCount();

    /**
     * Check if the key has already set
     *
     * @param key for check
     * @return true if the key is set
     */
    boolean isSet(String key);

    String getKey();

    /**
     * Check if the key exists
     */
    boolean hasKey(String key);

    /**
     * Remove key from the collection
     */
    boolean removeKey(String key);

    void setUuid(UUID uuid);

    UUID getUuid();

    void attachListener(CallbackController.ArgsListener listener);

    long getTimeout();

    CallbackController withName(String name);

    void setTag(String tag);

    Bundle getBundle();

    Bundle getArguments();

    /**
     * The bundle of the current dispatch (dialog or picker result).
     */
    Bundle getResultBundle();

    boolean isReady();

    boolean isViewVisible(View v);

    CallbackController withValue(Object value);

    CallbackController withId(final long id);

    CallbackController withRequestCode(int requestCode);

    CallbackController withTitle(String title);

    CallbackController withFlag(final boolean flag);

    CallbackController withBundle(Bundle bundle);

    String getTitle();

    /**
     * Has no methods; it is the type accepted by attachListener and setCallback, and ArgsCallback
     * can be passed to either.
     */
    public interface ArgsListener
    {
    }

    public interface ArgsCallback extends ArgsListener
    {
    }

    /**
     * Set the callback listener
     */
    void setCallback(ArgsListener callback);
}
