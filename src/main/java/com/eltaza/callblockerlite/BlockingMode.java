/*
 * The five blocking modes, each carrying its own constant name as its string form; toBlockingMode
 * parses such a string back, and returns BLOCK_BLACKLIST for unknown text, or for null, where
 * valueOf throws.
 */
package com.eltaza.callblockerlite;

public enum BlockingMode {

    BLOCKING_OFF("BLOCKING_OFF"),
    BLOCK_BLACKLIST("BLOCK_BLACKLIST"),
    BLOCK_NOT_IN_CONTACTS("BLOCK_NOT_IN_CONTACTS"),
    BLOCK_ALL_BUT_WHITELIST("BLOCK_ALL_BUT_WHITELIST"),
    BLOCK_ALL("BLOCK_ALL");

    private final String name;

    private BlockingMode(String name){
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static BlockingMode toBlockingMode(String str){
        try{
            return valueOf(str);
        }
        catch (Exception e){
            return BLOCK_BLACKLIST;
        }
    }
}
