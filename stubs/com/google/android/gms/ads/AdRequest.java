/*
 * Stand-in for the ad service's request, which is not rebuilt here: only the members the app
 * calls. It is built as the app builds it and is handed to the stand-in AdView, which ignores it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
