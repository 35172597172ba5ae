// Stand-in for ML Kit's FaceDetector (com.google.mlkit.vision.face): for a frame of the CameraX
// stand-in it reports the one face the frame carries: a box centred in the image, its width the
// frame's face width ratio times the image width, square (capped at the image height). A `none`
// frame, or any other image, gives no faces. Results come as a real play-services Task.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector implements Closeable {
    private volatile boolean closed;

    FaceDetector() { }

    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        List<Face> faces = new ArrayList<>();
        float ratio = image.getMediaImage() instanceof ImageProxy.Frame frame ? frame.getFaceRatio() : Float.NaN;
        if (!Float.isNaN(ratio)) {
            int w = image.getWidth(), h = image.getHeight();
            int boxW = Math.max(0, Math.min(w, Math.round(ratio * w)));
            int boxH = Math.min(boxW, h);
            int left = (w - boxW) / 2, top = (h - boxH) / 2;
            faces.add(new Face(new Rect(left, top, left + boxW, top + boxH)));
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
        closed = true;
    }
}
