// Stand-in for Play In-App Review's ReviewManager: the review flow completes (the user's rating is
// never reported, as with the real API). Tasks are real play-services Tasks.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private final String packageName;

    ReviewManager(Context context) { packageName = context.getPackageName(); }

    public Task<ReviewInfo> requestReviewFlow() { return Tasks.forResult(new ReviewInfo()); }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.d("ReviewManager", "review flow shown for " + packageName);
        return Tasks.forResult(null);
    }
}
