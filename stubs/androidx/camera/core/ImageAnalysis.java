// Stand-in for CameraX's ImageAnalysis (androidx.camera.core): a use case that hands each camera
// frame to its analyzer on the analyzer's executor. Frames are upright at the target resolution
// (else the analyzer's default, else 480x360); rotation and backpressure settings are taken as given.
package androidx.camera.core;

import android.graphics.Matrix;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private final Size targetResolution;
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    private ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    // Stand-in hook: the bound camera (ProcessCameraProvider) calls this once per frame.
    public void deliverFrame(float faceRatio) {
        Executor ex = executor;
        Analyzer an = analyzer;
        if (an == null) return;
        Size size = targetResolution != null ? targetResolution : an.getDefaultTargetResolution();
        if (size == null) size = new Size(480, 360);
        ImageProxy proxy = new ImageProxy(size.getWidth(), size.getHeight(), faceRatio);
        try {
            ex.execute(() -> an.analyze(proxy));
        } catch (RejectedExecutionException e) {
            proxy.close(); // the analyzer's executor is shut down: the frame is dropped
        }
    }

    public interface Analyzer {
        int COORDINATE_SYSTEM_ORIGINAL = 0;

        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() { return null; }

        default int getTargetCoordinateSystem() { return COORDINATE_SYSTEM_ORIGINAL; }

        default void updateTransform(Matrix matrix) { }
    }

    public static final class Builder {
        private Size targetResolution;

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this; // frames are always upright
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this; // one frame at a time; the analyzer drops what it can't take
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
