/*
 * Receives phone-state broadcasts and decides for each ringing call whether to block it, then
 * either ends the call or silences the ringer and logs the call as a BlockedCall. Settings and
 * lists come from the CBLService passed in, and the end-call method is looked up once by
 * reflection at construction. The callInProgress flag ties RINGING to IDLE: only the first RINGING
 * of a call is handled, and IDLE clears the flag and restores any ringer mode saved by mute.
 */
package com.eltaza.callblockerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class IncomingCallReceiver extends BroadcastReceiver {
    Context context = null;
    Object telephonyInterface;
    private CBLService service;
    private Method methodEndCall;
    AudioManager audioManager;
    private BlockedCallsManager blockedCallsManager;
    private boolean callInProgress = false;
    /**
     * Ringer mode saved by mute, or -1 when there is nothing to restore.
     */
    private int oldRingerMode = -1;

    public IncomingCallReceiver(Context context, CBLService s) {
        super();
        service = s;
        this.context = context;
        // Must run after context is assigned, because initTelephony reads it.
        initTelephony();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        blockedCallsManager = new BlockedCallsManager(context);
        // Load failures are ignored here; handleIncomingCall loads again before each log entry.
        try {
            blockedCallsManager.load();
        } catch (Exception e) { }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A missing state extra throws here, and the catch below drops the broadcast with a
            // stack trace.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (incomingNumber != null)
                    incomingNumber = incomingNumber.trim();
                handleIncomingCall(incomingNumber);
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // we don't need to do anything here
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                handleIdleCall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls TelephonyManager's hidden getITelephony through reflection, then finds the endCall
     * method on the returned object's class. On any exception it prints the stack trace and
     * returns false, leaving telephonyInterface or methodEndCall null.
     */
    private boolean initTelephony() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            Class c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyInterface = m.invoke(telephonyManager);
            c = Class.forName(telephonyInterface.getClass().getName());
            methodEndCall = c.getDeclaredMethod("endCall");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Repeated RINGING broadcasts for the same call return at once until IDLE clears
     * callInProgress. The per-number mute and hangup lists override the global blocking method,
     * except in BLOCK_ALL mode or for a hidden number; the mute list is checked first, so a number
     * on both lists is muted.
     */
    private void handleIncomingCall(String phoneNumber) {
        if (callInProgress)
            return;
        else
            callInProgress = true;

        // Cleared before deciding, so when a call is not muted, restoreRingingMode has nothing to
        // do.
        oldRingerMode = -1;
        if (shouldBlock(phoneNumber)) {
            Boolean blockAll = service.getMode().equals(BlockingMode.BLOCK_ALL);
            if (Helper.isInList(service.getMuteList(), phoneNumber) && !blockAll && phoneNumber != null) {
                mute();
            } else if (Helper.isInList(service.getHangupList(), phoneNumber) && !blockAll && phoneNumber != null){
                hangup();
            } else {
                switch (service.getBlockingMethod()) {
                    case HANGUP:
                        hangup();
                        break;
                    case MUTE:
                        mute();
                        break;
                    default:
                        hangup();
                        break;
                }
            }
            BlockedCall blockedCall = new BlockedCall();
            blockedCall.number = phoneNumber;
            String name = null;
            String photoUri = null;
            String contactNumber = null;
            // The display name is looked up in the contacts first and, only when the number is not
            // a contact, in the blacklist; only a contact name also yields a photo URI.
            if (phoneNumber != null) {
                contactNumber =
                        Helper.getContactNumber(service.getContacts(), phoneNumber);
            }
            if (phoneNumber != null) {
                if (contactNumber != null) {
                    name = service.
                            contactsPhoneNumberToName.get(contactNumber);
                    if (name != null){
                        photoUri = service.nameToPhotoUri.get(name);
                    }
                } else {
                    contactNumber =
                            Helper.getContactNumber(service.getBlacklist(), phoneNumber);
                    if (contactNumber != null) {
                        name = service.blacklistPhoneNumberToName.get(contactNumber);
                    }
                }
            }
            if (phoneNumber != null)
                blockedCall.name = name;
            else
                blockedCall.name = "Unknown";
            blockedCall.epochTime = Long.toString(System.currentTimeMillis());
            blockedCall.photoUri = photoUri;

            // Reloads the stored log before appending, so the entry is added to what is stored
            // now.
            try {
                blockedCallsManager.load();
            } catch (Exception e) { }
            blockedCallsManager.logCall(blockedCall);
            // The new-call count is passed to the service only when the rejected-calls counter
            // setting is on.
            if (service.getRejectedCallsCounter()) {
                int counter = blockedCallsManager.getNewCount();
                service.setNewCount(counter);
            }
        }
    }

    private void handleIdleCall() {
        if (!callInProgress)
            return;
        else
            callInProgress = false;

        restoreRingingMode();
    }

    /**
     * Returns false when the reflective call throws, which includes the case where initTelephony
     * could not find endCall.
     */
    private boolean hangup() {
        try {
            methodEndCall.invoke(telephonyInterface);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Saves the current ringer mode before silencing, so handleIdleCall can restore it.
     */
    private void mute() {
        oldRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    public void restoreRingingMode() {
        if (oldRingerMode != -1) {
            audioManager.setRingerMode(oldRingerMode);
            oldRingerMode = -1;
        }
    }

    protected int getNewCount() {
        return blockedCallsManager.getNewCount();
    }

    protected void resetNewCount() {
        blockedCallsManager.resetNewCount();
    }

    /**
     * Null or empty numbers depend only on the unknown-numbers setting. BLOCK_NOT_IN_CONTACTS
     * blocks a number that is not whitelisted and is either not a contact or is blacklisted; the
     * whitelist takes priority over the blacklist in both list-based modes.
     */
    private boolean shouldBlock(String incomingNumber) {
        // we're not blocking null number unless we're blocking unknown
        if (incomingNumber == null || incomingNumber.isEmpty()){
            return service.getUnknownNumbersBlocking();
        }
        switch (service.getMode()) {
            case BLOCK_BLACKLIST:
                return !Helper.isInList(service.getWhitelist(), incomingNumber) &&
                        Helper.isInList(service.getBlacklist(), incomingNumber);

            case BLOCK_NOT_IN_CONTACTS:
                Boolean whiteListed = Helper.isInList(service.getWhitelist(), incomingNumber);
                Boolean contacted = Helper.isInList(service.getContacts(), incomingNumber);
                Boolean blacklisted = Helper.isInList(service.getBlacklist(), incomingNumber);
                return (!whiteListed  && (!contacted || blacklisted));

            case BLOCK_ALL_BUT_WHITELIST:
                return !Helper.isInList(service.getWhitelist(), incomingNumber);

            case BLOCK_ALL:
                return true;

            default:
                return false;
        }
    }
}
