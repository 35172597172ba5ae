// Stand-in for CameraX's ImageProxy (androidx.camera.core): one camera frame. Its media image is a
// Frame carrying the face width ratio the camera stand-in read for it (NaN: no face), which the
// ML Kit face detector stand-in turns into a face box. Frames come upright (rotation 0).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;

public class ImageProxy implements AutoCloseable {
    private final Frame image;

    ImageProxy(int width, int height, float faceRatio) {
        image = new Frame(width, height, faceRatio);
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @Override
    public void close() {
        image.close();
    }

    public static final class Frame extends Image {
        private final int width, height;
        private final float faceRatio;
        private final long timestampNs = SystemClock.elapsedRealtimeNanos();

        Frame(int width, int height, float faceRatio) {
            this.width = width;
            this.height = height;
            this.faceRatio = faceRatio;
        }

        // Face box width / frame width; NaN when the frame shows no face.
        public float getFaceRatio() { return faceRatio; }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestampNs; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[0]; } // no pixel data
        @Override public void close() { }
    }
}
