// Stand-in for com.google.ads.consent.ConsentStatus of Google's ad consent SDK
// (com.google.android.ads.consent), which is not served. Same constants as the SDK's enum.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
