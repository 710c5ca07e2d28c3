/*
 * Keeps the log of blocked calls and a count of new ones, and writes both to InternalStorage after
 * every change. logCall appends and trims the log, clear empties it, and resetNewCount zeroes the
 * counter. load replaces the in-memory state with what was stored under the two keys.
 */
package com.eltaza.callblockerlite;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class BlockedCallsManager {
    private ArrayList<BlockedCall> blockedCalls;
    private final int BLOCKED_CALLS_LIMIT = 100;
    private final String BLOCKED_CALLS_KEY = "blocked_calls";
    private final String NEW_BLOCKED_CALLS_COUNT_KEY = "new_blocked_calls_count";
    private Context context;
    private int newBlockedCallsCount = 0;


    public BlockedCallsManager(Context context) {
        this.context = context;
        blockedCalls = new ArrayList<>();
    }


    /**
     * Reads the list first and the count second; if the second read fails, the list has already
     * been replaced. Both catch blocks rethrow to the caller.
     */
    protected void load() throws Exception {
        try {
            blockedCalls = (ArrayList<BlockedCall>) InternalStorage.readObject(context, BLOCKED_CALLS_KEY);
            newBlockedCallsCount =  (int) InternalStorage.readObject(context, NEW_BLOCKED_CALLS_COUNT_KEY);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Write failures are swallowed, so a failed save leaves only the in-memory state changed.
     */
    private void save()  {
        try {
            InternalStorage.writeObject(context, BLOCKED_CALLS_KEY, blockedCalls);
            InternalStorage.writeObject(context, NEW_BLOCKED_CALLS_COUNT_KEY, newBlockedCallsCount);
        }
        catch (Exception e){}

    }


    public void logCall(BlockedCall blockedCall) {

        if(blockedCalls == null)
            blockedCalls = new ArrayList<>();

        blockedCalls.add(blockedCall);

        // New calls go on the end, so index 0 is the oldest; the 101st call pushes out the first
        // one.
        if (blockedCalls.size() > BLOCKED_CALLS_LIMIT)
            blockedCalls.remove(0);

        newBlockedCallsCount++;
        // The new-call counter is capped at 100 as well, so 150 blocks without a reset still read
        // 100.
        if(newBlockedCallsCount > BLOCKED_CALLS_LIMIT)
            newBlockedCallsCount = BLOCKED_CALLS_LIMIT;

        save();
    }


    public ArrayList<BlockedCall> get() {
        return blockedCalls;
    }


    protected void clear() {
        blockedCalls.clear();
        save();
    }


    public  int getNewCount(){
        return newBlockedCallsCount;
    }


    public  void resetNewCount(){
        newBlockedCallsCount = 0;
        save();
    }
}
