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

    int getRequestCode();

    /**
     * Check if the key has already set
     *
     * @param key for check
     * @return true if the key is set
     */
    boolean dispatch(String key);

    String getKey();

    /**
     * Check if the key exists
     */
    boolean redispatch(String key);

    /**
     * Remove key from the collection
     */
    boolean hasName(String key);

    void setUuid(UUID uuid);

    UUID getUuid();

    void attachListener(CallbackController.ArgsListener listener);

    long getTime();

    CallbackController withName(String name);

    void dispatchToAll(String tag);

    Bundle getBundle();

    Bundle getArguments();

    /**
     * The bundle of the current dispatch (dialog or picker result).
     */
    Bundle getResultBundle();

    boolean getFlag();

    boolean dispatchClick(View v);

    CallbackController withValue(Object value);

    CallbackController withTime(final long id);

    CallbackController withRequestCode(int requestCode);

    CallbackController withTitle(String title);

    CallbackController withFlag(final boolean flag);

    CallbackController withBundle(Bundle bundle);

    String getTitle();

    /**
     * Has no methods; it is the type accepted by attachListener and detachListener, and ArgsCallback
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
    void detachListener(ArgsListener callback);
}
