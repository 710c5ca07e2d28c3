/*
 * Declares three callbacks: two take a key string and one takes nothing.
 */
package com.eltaza.callblockerlite;

public interface OnListChanged {
    void onListsChanged(String key);
    void onBlockingMethodChanged();
    void onListChanged(String key);
}
