/*
 * Stand-in for Amazon's APS bid request, an ad service that needs Amazon's servers. A slot id
 * set beforehand with setBidSlots gets a bid; any other slot fails. Answers come later on the
 * main looper.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DTBAdRequest {
    private static final Set<String> bidSlots = new HashSet<>();
    private DTBAdSize size;

    public static void setBidSlots(String... slotIds) {
        bidSlots.clear();
        bidSlots.addAll(Arrays.asList(slotIds));
    }

    public void setSizes(DTBAdSize... sizes) {
        // Only the first size is read and any others are dropped, while Amazon's DTBAdRequest
        // keeps every size it is given.
        size = sizes[0];
    }

    public void loadAd(DTBAdCallback callback) {
        String slotId = size.slotId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bidSlots.contains(slotId)) {
                callback.onSuccess(new DTBAdResponse());
            } else {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "no bid for slot " + slotId));
            }
        });
    }
}
