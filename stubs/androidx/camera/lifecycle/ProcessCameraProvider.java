// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): the device has one
// camera, a front lens. bindToLifecycle (main thread) starts it for the given ImageAnalysis use
// cases: every 50 ms (the first 50 ms after the bind), paced by the main looper, one frame goes
// to each analyzer on its executor, until the input ends, unbindAll is called or the owner is
// destroyed. A new bind replaces the previous one and replays the input from its first line.
// System property `stubs.camera.frames`: path of the frame input, one line per frame, either a
// face width ratio (0.35 = a face box centred in the frame, 35% of its width) or `none` (no face);
// blank lines are skipped. Unset: the camera runs without frames. Unreadable: bind fails.
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    static final long FRAME_INTERVAL_MS = 50L;
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private Feed feed; // the running binding, null when unbound

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector selector) {
        return selector.getLensFacing() != CameraSelector.LENS_FACING_BACK;
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, ImageAnalysis... useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera can be found");
        List<Float> frames = readFrames();
        unbindAll();
        feed = new Feed(owner, frames, useCases);
        feed.handler.postDelayed(feed, FRAME_INTERVAL_MS);
    }

    public void unbindAll() {
        if (feed != null) feed.handler.removeCallbacks(feed);
        feed = null;
    }

    // One entry per frame: the face width ratio, or NaN for `none`.
    private static List<Float> readFrames() {
        List<Float> frames = new ArrayList<>();
        String path = System.getProperty("stubs.camera.frames");
        if (path == null) return frames;
        try {
            for (String line : Files.readAllLines(Paths.get(path))) {
                line = line.trim();
                if (line.isEmpty()) continue;
                frames.add(line.equalsIgnoreCase("none") ? Float.NaN : Float.parseFloat(line));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("camera frames unreadable: " + path, e);
        }
        return frames;
    }

    private final class Feed implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final LifecycleOwner owner;
        final List<Float> frames;
        final ImageAnalysis[] useCases;
        int next;

        Feed(LifecycleOwner owner, List<Float> frames, ImageAnalysis[] useCases) {
            this.owner = owner;
            this.frames = frames;
            this.useCases = useCases;
        }

        @Override
        public void run() {
            if (feed != this || next >= frames.size()
                    || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
            float ratio = frames.get(next++);
            for (ImageAnalysis useCase : useCases) useCase.deliverFrame(ratio);
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    }
}
