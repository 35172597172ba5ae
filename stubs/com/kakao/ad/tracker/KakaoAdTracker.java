// Stand-in for the Kakao ad tracker: remembers its init and logs what it is given.
package com.kakao.ad.tracker;

import android.content.Context;
import android.util.Log;

public class KakaoAdTracker {
    private static final KakaoAdTracker INSTANCE = new KakaoAdTracker();
    private volatile String trackId;

    public static KakaoAdTracker getInstance() { return INSTANCE; }

    public static boolean isInitialized() { return INSTANCE.trackId != null; }

    public void init(Context context, String trackId) {
        this.trackId = trackId;
        Log.d("KakaoAdTracker", "init " + trackId + " for " + context.getPackageName());
    }

    public void sendInAppPurchaseData(String purchaseJson) { Log.d("KakaoAdTracker", trackId + " purchase " + purchaseJson); }
}
