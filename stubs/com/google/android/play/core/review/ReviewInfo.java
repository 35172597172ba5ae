// Stand-in for Play In-App Review's ReviewInfo: a token for one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {}
}
