// Stand-in for com.google.ads.consent.ConsentInformation of Google's ad consent SDK
// (com.google.android.ads.consent), which is not served. It keeps the status it is given, one
// instance per process, and talks to no server.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Memory only; the SDK persists it to preferences.
     */
    public synchronized void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public synchronized ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
