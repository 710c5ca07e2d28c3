/*
 * Maps each BlockingMode to a display name at index 0 and a description at index 1. getName and
 * getDescription read these two entries.
 */
package com.eltaza.callblockerlite;

import java.util.ArrayList;
import java.util.HashMap;

public final class BlockingModeInfo {


    /**
     * Static and public, and filled by the constructor, so it is only populated once getInstance
     * has run at least once.
     */
    public static HashMap<BlockingMode, ArrayList<String>> infoMap = new HashMap<>();


    //singleton
    private static BlockingModeInfo instance = null;

    /**
     * Lazily creates the single instance on first call; there is no synchronization.
     */
    public static BlockingModeInfo getInstance() {
        if(instance == null) {
            instance = new BlockingModeInfo();
        }
        return instance;
    }


    private  BlockingModeInfo(){

        populate();
    }

    /**
     * All five modes are added here; a mode left out would make getName and getDescription throw a
     * NullPointerException.
     */
    private void populate() {
        ArrayList<String> info;

        info = new ArrayList<>();
        info.add("Blocking OFF");
        info.add("Blocking is turned off - All calls pass through");
        infoMap.put(BlockingMode.BLOCKING_OFF, info);

        info = new ArrayList<>();
        info.add("Default");
        info.add("Block only calls from blacklist");
        infoMap.put(BlockingMode.BLOCK_BLACKLIST, info);

        info = new ArrayList<>();
        info.add("Block NOT Contacts");
        info.add("Block blacklist and calls not in contact or whitelist");
        infoMap.put(BlockingMode.BLOCK_NOT_IN_CONTACTS, info);

        info = new ArrayList<>();
        info.add("Block NOT Whitelist");
        info.add("Block all calls except from whitelist");
        infoMap.put(BlockingMode.BLOCK_ALL_BUT_WHITELIST, info);

        info = new ArrayList<>();
        info.add("Do Not Disturb");
        info.add("Block all calls.");
        infoMap.put(BlockingMode.BLOCK_ALL, info);
    }


    public String getName(BlockingMode mode){
        return infoMap.get(mode).get(0);
    }

    public String getDescription(BlockingMode mode){
        return infoMap.get(mode).get(1);
    }
}
