// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit.vision.face): detector settings;
// the stand-in detector gives the same result in every mode, so none are kept.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;

    private FaceDetectorOptions() { }

    public static final class Builder {
        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
