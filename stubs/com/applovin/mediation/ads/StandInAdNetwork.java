/*
 * Stand-in for the ad network behind AppLovin MAX (an ad service that needs its servers). The
 * caller sets beforehand with serve what a unit fills with; a unit with nothing set answers no
 * fill (code 204). Every answer comes later on the main looper, as the SDK's do.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public final class StandInAdNetwork {
    private static final Map<String, Ad> fills = new HashMap<>();
    private static int creatives;

    /**
     * What the unit fills with from now on; a null network name takes its fill away.
     */
    public static void serve(String adUnitId, String networkName, String networkPlacement, double revenue) {
        if (networkName == null) {
            fills.remove(adUnitId);
        } else {
            fills.put(adUnitId, new Ad(adUnitId, null, networkName, networkPlacement, revenue, null));
        }
    }

    static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /**
     * A new ad of the unit's fill in the given format, or null when the unit has none.
     */
    static Ad fill(String adUnitId, MaxAdFormat format) {
        Ad served = fills.get(adUnitId);
        return served == null ? null : served.as(format, null);
    }

    static MaxError error(String adUnitId, int code, String message, long startMillis) {
        long latency = SystemClock.uptimeMillis() - startMillis;
        return new MaxError() {
            public int getCode() { return code; }
            public String getMessage() { return message; }
            public int getMediatedNetworkErrorCode() { return code; }
            public String getMediatedNetworkErrorMessage() { return message + " for " + adUnitId; }
            public long getRequestLatencyMillis() { return latency; }
            public MaxAdWaterfallInfo getWaterfall() { return () -> adUnitId + " waterfall"; }
        };
    }

    static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String networkName;
        private final String networkPlacement;
        private final double revenue;
        private final String placement;
        private final String creativeId;

        Ad(String adUnitId, MaxAdFormat format, String networkName, String networkPlacement, double revenue, String placement) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.networkName = networkName;
            this.networkPlacement = networkPlacement;
            this.revenue = revenue;
            this.placement = placement;
            this.creativeId = networkName + "-" + (++creatives);
        }

        /**
         * The same fill in a format, shown at a placement.
         */
        Ad as(MaxAdFormat format, String placement) {
            return new Ad(adUnitId, format, networkName, networkPlacement, revenue, placement);
        }

        public String getAdUnitId() { return adUnitId; }
        public MaxAdFormat getFormat() { return format; }
        public String getNetworkName() { return networkName; }
        public double getRevenue() { return revenue; }
        public String getPlacement() { return placement; }
        public MaxAdWaterfallInfo getWaterfall() { return () -> adUnitId + " waterfall"; }
        public String getNetworkPlacement() { return networkPlacement; }
        public String getCreativeId() { return creativeId; }
    }
}
