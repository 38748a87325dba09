/*
 * Declares two callbacks: one passes an entry's numeric and text details, the other an old and new
 * title.
 */
package com.zensavan.shortcuthelper.mpq.collection;

public interface CollectionCallback
{
    void onEntryUpdated(int what, int what_id, String what_legend, String what_context);
    
    void onEntryRenamed(String oldTitle, String newTitle);
}
