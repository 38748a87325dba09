/*
 * Declares a notification's contract: priority, text, title, icon and intent setters and getters,
 * a pending intent, and two boolean-returning action methods that each take a UUID and a value.
 */
package com.zensavan.utilities.single;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.UUID;

public interface NotificationController
{
    int getPriority();

    /**
     *
     * Set new priority
     */
    public void setPriority(int priority);

    public String getText();

    /**
     * set a message
     */
    public void setText(String message);

    public void setIconRes(int resId);

    String getTitle();

    void setIntent(Intent intent);

    PendingIntent getPendingIntent();

    boolean handleAction(UUID action, Object value);

    boolean notifyAction(UUID action, Object value);
}
