/*
 * Counts push-ups from the front camera by watching how wide the largest detected face is relative
 * to the frame: the face widens as the user comes down toward the phone and narrows on the way
 * back up. startFaceCamera checks the lifecycle owner and camera permission, creates an ML Kit
 * detector and a single-thread analyzer executor, then binds a CameraX ImageAnalysis use case once
 * the camera provider future completes on the main thread. Each frame goes through analyzeImage,
 * then updateFaceInfo (spike filter and two-frame smoothing), then updatePushupState, a small
 * state machine that opens a down phase and counts on the way up. Listeners receive the start
 * state, face position, motion events, counts and warnings. The state is held in volatile fields
 * shared by the analyzer thread, the detection callbacks and the main thread; stopFaceCamera and
 * resetAllStates clear it.
 */
package net.quadetec.devbase;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceCameraPlugin {

    /**
     * Request code passed to requestPermissions; the host activity must forward its permission
     * result to onRequestPermissionsResult, which matches this code.
     */
    public static final int REQ_CAMERA_PERMISSION = 9201;

    private static final String TAG = "pushup";
    private static final String TAG_FLOW = "pushup_flow";

    /**
     * Rise above baseRatio that opens a down phase; the threshold is then raised to at least
     * DOWN_ABSOLUTE_MIN_RATIO, so base 0.25 gives max(0.33, 0.36) = 0.36.
     */
    private static final float DOWN_TRIGGER_DELTA = 0.08f;
    /**
     * Drop from the cycle peak needed for an up; a peak of 0.45 allows an up only at 0.37 or
     * below.
     */
    private static final float UP_TRIGGER_DELTA = 0.08f;
    /**
     * A ratio at or below this counts as far enough back for an up, once the peak drop is met.
     */
    private static final float UP_ABSOLUTE_MAX_RATIO = 0.52f;
    /**
     * A down phase older than this is abandoned without a count when the next accepted frame
     * arrives.
     */
    private static final long MOTION_TIMEOUT_MS = 8000L;

    /**
     * Faces narrower than 10% of the frame width are reported at position -1, -1.
     */
    private static final float FACE_POS_MIN_WIDTH_RATIO = 0.10f;
    private static final long FACE_POS_NOTIFY_INTERVAL_MS = 50L;

    /**
     * These three constants drive the face-lost down trigger in updateFaceInfo: at least two empty
     * frames in a row, within 220 ms of the last accepted face, whose ratio was at least 0.08
     * above baseRatio.
     */
    private static final int FACE_LOST_CONFIRM_FRAMES = 2;
    private static final long FACE_LOST_GRACE_MS = 220L;
    private static final float PRE_DOWN_DELTA = 0.08f;

    /**
     * Sent to the start-state listener as its name() string.
     */
    public enum StartState {
        IDLE,
        STARTING,
        WAITING_PERMISSION,
        SUCCESS,
        FAILED_NO_PERMISSION,
        FAILED_NOT_LIFECYCLE_OWNER,
        FAILED_NO_FRONT_CAMERA,
        FAILED_BIND,
        FAILED_EXCEPTION
    }

    /**
     * The message is never null; a null message is passed on as an empty string.
     */
    public interface StartStateListener {
        void onStartStateChanged(String state, String message);
    }

    public interface PushupWarningListener {
        void onPushupWarning(String message, float ratio);
    }

    /**
     * motionEvent is "DOWN" or "UP" and is delivered only when it differs from the last one
     * delivered.
     */
    public interface PushupMotionEventListener {
        void onPushupMotionEvent(String motionEvent, float ratio);
    }

    /**
     * count restarts at zero on each successful start and on stop.
     */
    public interface PushupListener {
        void onPushupCounted(int count, float ratio);
    }

    /**
     * Percentages run from 0 to 100 with y measured from the bottom; -1, -1 means no usable face.
     */
    public interface FacePositionListener {
        void onFacePosition(int xPercent, int yPercent);
    }

    /**
     * Must also be a LifecycleOwner for the camera to bind.
     */
    private final Activity activity;

    private FacePositionListener facePositionListener;
    private StartStateListener startStateListener;
    private PushupListener pushupListener;
    private PushupMotionEventListener pushupMotionEventListener;
    private PushupWarningListener pushupWarningListener;

    /**
     * Created in startFaceCamera and released in stopFaceCamera; the provider is set only once its
     * future completes.
     */
    private ProcessCameraProvider cameraProvider;
    private FaceDetector detector;
    private ExecutorService analyzerExecutor;

    /**
     * Becomes true only after the camera is bound; while false, frames are closed unread and late
     * detection results are dropped.
     */
    private volatile boolean running = false;
    /**
     * True while one frame is inside the detector; frames that arrive meanwhile are dropped.
     */
    private volatile boolean processing = false;
    /**
     * Stops a repeated start from opening a second permission dialog while the first is pending.
     */
    private volatile boolean permissionRequested = false;

    /**
     * Latest per-frame result; set to false and 0 on frames with no usable face.
     */
    private volatile boolean faceDetected = false;
    private volatile float faceWidthRatio = 0f;

    private volatile long updatedAtMs = 0L;
    private volatile int pushupCount = 0;
    private volatile long lastPushupAtMs = 0L;
    /**
     * Start of the window in which rapid face loss counts toward the zero-toggle warning; moved by
     * each count and each start.
     */
    private volatile long lastCountOrStartAtMs = 0L;
    /**
     * Time of the last warning, compared against WARNING_COOLDOWN_MS.
     */
    private volatile long warningAtMs = 0L;

    /**
     * Ring buffer of the last accepted raw ratios, averaged to give smoothedFaceWidthRatio.
     */
    private final float[] ratioBuffer = new float[RATIO_BUFFER_SIZE];
    private int ratioBufferCount = 0;
    private int ratioBufferIndex = 0;

    /**
     * -1 means there is no previous frame, so the spike filter is skipped for the first face after
     * a reset.
     */
    private float lastRawRatio = -1f;

    /**
     * Time and ratio of the last accepted face, read by the face-lost down trigger.
     */
    private volatile long lastFaceSeenAtMs = 0L;
    private volatile float lastValidRatio = 0f;
    private volatile float smoothedFaceWidthRatio = 0f;

    private static final long FACE_LOST_RECHECK_WINDOW_MS = 400L;


    private volatile long lowHoldStartedAtMs = 0L;
    /**
     * A zero ratio must last this long before the zero-hold warning fires.
     */
    private static final long ZERO_HOLD_WARNING_MS = 3000L;

    /**
     * Raw ratio extremes within a down phase; 1 and 0 are the empty values, so the first frame
     * replaces both.
     */
    private volatile float cycleRawMin = 1f;
    private volatile float cycleRawMax = 0f;

    private static final long WARNING_COOLDOWN_MS = 1200L;
    /**
     * Number of changes from a visible face to zero within the no-count window that triggers a
     * warning.
     */
    private static final int ZERO_TOGGLE_WARNING_REQUIRED = 2;

    private volatile boolean zeroToggleLastWasZero = false;
    private volatile int zeroToggleCycleCount = 0;
    private volatile long zeroHoldStartedAtMs = 0L;
    private volatile boolean zeroHoldWarningSent = false;

    /**
     * Empty frames in a row; cleared on any frame that has a face box of positive width.
     */
    private volatile int consecutiveFaceLostFrames = 0;

    /**
     * Smoothing spans the current and previous accepted frames.
     */
    private static final int RATIO_BUFFER_SIZE = 2;
    private static final float RAW_JUMP_IGNORE_DELTA = 0.45f;

    /**
     * An up closer than this to the previous count still ends the cycle but adds no count.
     */
    private static final long PUSHUP_MIN_INTERVAL_MS = 350L;
    /**
     * A down-to-up cycle shorter than this is counted but also triggers a warning.
     */
    private static final long PUSHUP_TOO_FAST_REP_MS = 300L;
    /**
     * Outside a down phase, ratios this close to baseRatio report IDLE.
     */
    private static final float RETURN_TO_CENTER_DELTA = 0.035f;

    private static final float DOWN_ABSOLUTE_MIN_RATIO = 0.36f;
    private static final float UP_READY_TOLERANCE = 0.03f;
    /**
     * Step toward the current ratio when baseRatio adapts outside a down phase.
     */
    private static final float BASE_RATIO_LERP_IDLE = 0.07f;
    private static final float BASE_RATIO_LERP_TRACKING = 0.02f;

    /**
     * Zero toggles are tracked only within this long after the last count or start.
     */
    private static final long NO_COUNT_UNSTABLE_WINDOW_MS = 2000L;

    private static final long FACE_LOST_FAST_UP_BLOCK_MS = 110L;
    private static final long FORCED_UP_HOLD_MS = 1000L;
    private static final float FORCED_UP_HOLD_RATIO = 0.50f;

    private enum MotionState {
        IDLE,
        DOWN,
        UP
    }

    private volatile MotionState motionState = MotionState.IDLE;
    /**
     * Empty string means no event is pending, so the next DOWN or UP is delivered.
     */
    private volatile String lastDeliveredMotionEvent = "";
    /**
     * Resting face width that the thresholds are measured from; -1 until the first accepted frame
     * after a reset.
     */
    private volatile float baseRatio = -1f;
    /**
     * True between the start of a down phase and the matching up or timeout.
     */
    private volatile boolean downPhaseDetected = false;
    private volatile long cycleStartedAtMs = 0L;
    private volatile float cyclePeakRatio = 0f;
    private volatile float cycleMinRatio = 1f;

    /**
     * Marks a down phase opened by face loss; set and cleared together with the cycle.
     */
    private volatile boolean downTriggeredByFaceLost = false;
    private volatile boolean blockedFastUpAfterFaceLost = false;
    private volatile long faceLostDownStartedAtMs = 0L;
    /**
     * Throttles position reports to one per FACE_POS_NOTIFY_INTERVAL_MS.
     */
    private volatile long lastFacePosNotifyAtMs = 0L;

    public FaceCameraPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Listeners are plain fields that may be null; each call site checks before calling.
     */
    public void setFacePositionListener(FacePositionListener listener) {
        this.facePositionListener = listener;
    }

    public void setStartStateListener(StartStateListener listener) {
        this.startStateListener = listener;
    }

    public void setPushupListener(PushupListener listener) {
        this.pushupListener = listener;
    }

    public void setPushupMotionEventListener(PushupMotionEventListener listener) {
        this.pushupMotionEventListener = listener;
    }

    public void setPushupWarningListener(PushupWarningListener listener) {
        this.pushupWarningListener = listener;
    }

    /**
     * Returns true when an asynchronous start was launched or the camera is already running;
     * binding happens later, and its SUCCESS or FAILED_* result reaches only the start-state
     * listener. Returns false when the activity is not a LifecycleOwner, permission is missing, or
     * setup throws.
     */
    public boolean startFaceCamera() {
        if (running) {
            notifyStartState(StartState.SUCCESS, "already_running");
            return true;
        }
        if (!(activity instanceof LifecycleOwner)) {
            notifyStartState(StartState.FAILED_NOT_LIFECYCLE_OWNER, "fail_not_lifecycle_owner");
            return false;
        }
        // The first call without permission asks for it; later calls only report waiting, and a
        // grant arrives through onRequestPermissionsResult, which calls this method again.
        if (!hasCameraPermission()) {
            if (!permissionRequested) {
                permissionRequested = true;
                notifyStartState(StartState.WAITING_PERMISSION, "requesting_permission");
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, REQ_CAMERA_PERMISSION);
            } else {
                notifyStartState(StartState.WAITING_PERMISSION, "waiting_permission");
            }
            return false;
        }

        permissionRequested = false;
        notifyStartState(StartState.STARTING, "starting_camera");

        try {
            // Fast mode with default options; only bounding boxes are read.
            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .build();

            // A start that is still pending or has failed leaves its detector and thread behind.
            if (detector != null) detector.close();
            if (analyzerExecutor != null) analyzerExecutor.shutdownNow();
            // startDetector identifies this start attempt, so the provider listener can tell
            // whether a stop or another start has replaced it.
            final FaceDetector startDetector = detector = FaceDetection.getClient(options);
            // A single thread makes analyze calls run one at a time.
            analyzerExecutor = Executors.newSingleThreadExecutor();

            // The listener runs on the main executor because CameraX binds use cases on the main
            // thread.
            final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
            future.addListener(() -> {
                try {
                    // Stopped, or started again, before the provider was ready.
                    if (detector != startDetector) return;
                    // The listener runs after the future has completed, so get() returns at once
                    // or throws into the catch below.
                    cameraProvider = future.get();
                    CameraSelector cameraSelector = new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                            .build();

                    boolean hasFront;
                    try {
                        hasFront = cameraProvider.hasCamera(cameraSelector);
                    } catch (Exception hasCameraError) {
                        Log.e(TAG, "hasCamera check failed", hasCameraError);
                        // If the camera check itself throws, startup goes on; a real absence then
                        // fails in bindToLifecycle and is reported as FAILED_BIND.
                        hasFront = true;
                    }

                    if (!hasFront) {
                        running = false;
                        notifyStartState(StartState.FAILED_NO_FRONT_CAMERA, "fail_front_camera_not_available");
                        return;
                    }

                    // KEEP_ONLY_LATEST replaces frames that wait while the analyzer is busy, so
                    // analysis does not fall behind.
                    ImageAnalysis analysis = new ImageAnalysis.Builder()
                            .setTargetResolution(new Size(480, 360))
                            .setTargetRotation(Surface.ROTATION_0)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();

                    // These overrides fix the resolution and keep frames in original sensor
                    // coordinates; orientation is handled in analyzeImage from the frame's
                    // rotation.
                    analysis.setAnalyzer(analyzerExecutor, new ImageAnalysis.Analyzer() {
                        @Override
                        public Size getDefaultTargetResolution() {
                            return new Size(480, 360);
                        }

                        @Override
                        public int getTargetCoordinateSystem() {
                            return COORDINATE_SYSTEM_ORIGINAL;
                        }

                        @Override
                        public void updateTransform(Matrix matrix) {
                        }

                        @Override
                        public void analyze(@NonNull ImageProxy imageProxy) {
                            analyzeImage(imageProxy);
                        }
                    });

                    // Drops any use cases bound before, so only this analysis stays bound.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle((LifecycleOwner) activity, cameraSelector, analysis);

                    // State is cleared before running turns true, so the first analyzed frame
                    // starts a fresh baseline and count.
                    resetAllStates();
                    lastCountOrStartAtMs = System.currentTimeMillis();
                    running = true;

                    notifyStartState(StartState.SUCCESS, "start_camera");
                    Log.d(TAG, "startFaceCamera success");

                } catch (Exception e) {
                    // Covers a failed provider future, as well as a failure while building or
                    // binding the use case.
                    running = false;
                    Log.e(TAG, "startFaceCamera failed", e);
                    notifyStartState(StartState.FAILED_BIND, safeMessage(e));
                }
            }, ContextCompat.getMainExecutor(activity));

            // true here means only that the provider request is pending.
            return true;

        } catch (Exception e) {
            // Covers failures while creating the detector, executor or provider request.
            running = false;
            Log.e(TAG, "startFaceCamera exception", e);
            notifyStartState(StartState.FAILED_EXCEPTION, safeMessage(e));
            return false;
        }
    }

    /**
     * Flags are cleared at once so in-flight detection results are dropped; camera unbinding and
     * the state reset are posted to the UI thread, and the detector and executor are released on
     * the calling thread. Nulling the detector also makes a still-pending provider listener from
     * startFaceCamera return without binding.
     */
    public void stopFaceCamera() {
        running = false;
        // Cleared here so a restart does not inherit the busy flag of a frame that was still in
        // the detector.
        processing = false;
        permissionRequested = false;

        activity.runOnUiThread(() -> {
            resetAllStates();
            notifyStartState(StartState.IDLE, "stopped");

            try {
                if (cameraProvider != null) {
                    Log.d(TAG, "call unbindAll on main thread");
                    cameraProvider.unbindAll();
                    Log.d(TAG, "unbindAll success");
                }
            } catch (Exception e) {
                Log.e(TAG, "unbindAll failed", e);
            }

            cameraProvider = null;
        });

        try {
            // analyzeImage reads the detector once into a local, so nulling it here makes later
            // frames close at once instead of failing.
            if (detector != null) {
                detector.close();
                detector = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "detector close failed", e);
        }

        try {
            if (analyzerExecutor != null) {
                // shutdownNow also interrupts an analyze call that is running.
                analyzerExecutor.shutdownNow();
                analyzerExecutor = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "executor shutdown failed", e);
        }
    }

    /**
     * Returns false for other request codes so the host can handle them. Only the first result is
     * checked because only one permission is requested; an empty result, as from a cancelled
     * dialog, counts as denied.
     */
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_CAMERA_PERMISSION) {
            return false;
        }

        permissionRequested = false;

        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            startFaceCamera();
        } else {
            notifyStartState(StartState.FAILED_NO_PERMISSION, "camera permission denied");
        }
        return granted;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on the analyzer thread. The proxy is closed on each early return and, for frames sent
     * to the detector, in the completion listener; CameraX delivers no further frames while a
     * proxy stays open.
     */
    private void analyzeImage(@NonNull ImageProxy imageProxy) {
        // Read once so a concurrent stop that nulls the field cannot break this call.
        FaceDetector currentDetector = detector;

        if (!running || currentDetector == null) {
            imageProxy.close();
            return;
        }

        if (processing) {
            imageProxy.close();
            return;
        }

        // getImage can return null; such a frame is skipped.
        if (imageProxy.getImage() == null) {
            imageProxy.close();
            return;
        }

        // Released in the completion listener, which runs after either success or failure.
        processing = true;

        // Passing the rotation lets ML Kit return boxes in upright coordinates.
        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees()
        );

        // Boxes come upright, so a frame turned by 90 or 270 degrees has its sides swapped.
        final boolean turned = imageProxy.getImageInfo().getRotationDegrees() % 180 != 0;
        currentDetector.process(image)
                .addOnSuccessListener(faces -> {
                    if (!running) return;
                    // Upright size: a 480x360 frame rotated by 90 degrees is passed as width 360
                    // and height 480.
                    updateFaceInfo(faces, turned ? image.getHeight() : image.getWidth(), turned ? image.getWidth() : image.getHeight());
                })
                .addOnFailureListener(e -> {
                    // A detector failure clears the face values but, unlike an empty result, does
                    // not add to the lost-frame count or check the face-lost trigger.
                    if (!running) return;

                    faceDetected = false;
                    faceWidthRatio = 0f;
                    smoothedFaceWidthRatio = 0f;
                    updatedAtMs = System.currentTimeMillis();
                })
                .addOnCompleteListener(task -> {
                    processing = false;
                    imageProxy.close();
                });
    }

    /**
     * Turns one detection result into a width ratio. Three paths: no face (clears values, runs the
     * zero checks and possibly the face-lost down trigger), a spike (dropped), or an accepted
     * ratio that is smoothed and passed on to the push-up state machine.
     */
    private void updateFaceInfo(List<Face> faces, int imageWidth, int imageHeight) {
        long now = System.currentTimeMillis();

        if (faces == null || faces.isEmpty() || imageWidth <= 0) {
            faceDetected = false;
            faceWidthRatio = 0f;
            smoothedFaceWidthRatio = 0f;
            updatedAtMs = now;

            // Counted only on this path; any frame with a positive-width face box clears it.
            consecutiveFaceLostFrames++;

            // Reports -1, -1, subject to the 50 ms throttle.
            notifyFacePositionIfNeeded(null, imageWidth, imageHeight, now);

            // Passes 0 so both zero checks see this frame as zero.
            checkZeroHoldWarning(now, 0f);
            checkNoCountZeroToggleWarning(now, 0f);

            // baseRatio above 0 means a baseline exists. The trigger treats a face that disappears
            // while already well above base as a down phase. Example: base 0.28, last accepted
            // 0.37 (0.09 above), second empty frame 150 ms after the face was last seen: DOWN is
            // reported. Unlike a normal down, DOWN_ABSOLUTE_MIN_RATIO is not required.
            if (baseRatio > 0f) {
                float preDownDiff = lastValidRatio - baseRatio;

                boolean shouldTriggerDownByFaceLost =
                        preDownDiff >= PRE_DOWN_DELTA &&
                                (now - lastFaceSeenAtMs) <= FACE_LOST_GRACE_MS &&
                                !downPhaseDetected &&
                                consecutiveFaceLostFrames >= FACE_LOST_CONFIRM_FRAMES;

                if (shouldTriggerDownByFaceLost) {
                    downPhaseDetected = true;
                    cycleStartedAtMs = now;
                    // No current ratio exists, so the cycle is seeded from the last accepted
                    // ratio; the next accepted frame can then end it with an up.
                    cyclePeakRatio = lastValidRatio;
                    cycleMinRatio = lastValidRatio;
                    lowHoldStartedAtMs = 0L;
                    cycleRawMin = lastValidRatio;
                    cycleRawMax = lastValidRatio;

                    downTriggeredByFaceLost = true;
                    blockedFastUpAfterFaceLost = false;
                    faceLostDownStartedAtMs = now;

                    motionState = MotionState.DOWN;
                    fireMotionEventIfChanged("DOWN", lastValidRatio);

                    Log.d(TAG_FLOW,
                            "[DOWN_BY_FACE_LOST]" +
                                    " lastValidRatio=" + lastValidRatio +
                                    ", baseRatio=" + baseRatio +
                                    ", preDownDiff=" + preDownDiff +
                                    ", faceLostFrames=" + consecutiveFaceLostFrames +
                                    ", recentlySeenMs=" + (now - lastFaceSeenAtMs)
                    );
                }
            }
            // Empty frames never reach updatePushupState, so the 8 s timeout is checked only on
            // frames with a face.
            return;
        }

        // The face with the widest box wins; on equal widths the first stays.
        Face largestFace = null;
        int largestWidth = 0;

        for (Face face : faces) {
            int width = face.getBoundingBox().width();
            if (width > largestWidth) {
                largestWidth = width;
                largestFace = face;
            }
        }

        // Reached when every box has zero or negative width; this path neither counts a lost frame
        // nor reports a position.
        if (largestFace == null) {
            faceDetected = false;
            faceWidthRatio = 0f;
            smoothedFaceWidthRatio = 0f;
            updatedAtMs = now;

            checkZeroHoldWarning(now, 0f);
            checkNoCountZeroToggleWarning(now, 0f);
            return;
        }

        consecutiveFaceLostFrames = 0;

        // Position is reported before the spike filter, so spiked frames still move the position.
        notifyFacePositionIfNeeded(largestFace, imageWidth, imageHeight, now);

        faceDetected = true;

        // Clamped to 0..1; a 144-pixel box in a frame 360 wide gives 0.40.
        float ratio = Math.max(0f, Math.min(1f, largestWidth / (float) imageWidth));

        Rect box = largestFace.getBoundingBox();
        Log.d(TAG_FLOW,
                "[RAW_FACE]" +
                        " imageW=" + imageWidth +
                        ", imageH=" + imageHeight +
                        ", boxL=" + box.left +
                        ", boxT=" + box.top +
                        ", boxR=" + box.right +
                        ", boxB=" + box.bottom +
                        ", boxW=" + box.width() +
                        ", boxH=" + box.height() +
                        ", rawRatio=" + ratio +
                        ", lastRaw=" + lastRawRatio +
                        ", base=" + baseRatio +
                        ", smooth=" + smoothedFaceWidthRatio +
                        ", state=" + motionState +
                        ", downPhase=" + downPhaseDetected
        );

        // 순간 튐 방지
        if (lastRawRatio >= 0f) {
            // A raw ratio more than 0.45 away from the last one is dropped as a spike, for
            // example 0.30 followed by 0.80. lastRawRatio still moves to it, so a face that stays
            // at the new distance is accepted from the next frame.
            float rawDiff = Math.abs(ratio - lastRawRatio);
            if (rawDiff > RAW_JUMP_IGNORE_DELTA) {
                Log.d(TAG, "raw jump ignored: old=" + lastRawRatio + ", new=" + ratio);
                lastRawRatio = ratio;
                updatedAtMs = now;
                return;
            }
        }

        // Only frames that pass the spike filter update the last-seen time and ratio for the
        // face-lost trigger.
        lastRawRatio = ratio;
        lastFaceSeenAtMs = now;
        lastValidRatio = ratio;

        faceWidthRatio = ratio;
        // Average of this and the previous accepted ratio, e.g. 0.30 then 0.40 gives 0.35.
        smoothedFaceWidthRatio = addRatioAndGetAverage(ratio);

        // The hold check uses the smoothed value and the toggle check uses the raw one.
        checkZeroHoldWarning(now, smoothedFaceWidthRatio);
        checkNoCountZeroToggleWarning(now, ratio);
        // The state machine receives the raw ratio, not the smoothed one.
        updatePushupState(ratio);
        Log.d("DEVBASE:TEST",
                "raw=" + faceWidthRatio +
                        ", smooth=" + smoothedFaceWidthRatio +
                        ", base=" + baseRatio +
                        ", state=" + motionState +
                        ", lastEvent=" + lastDeliveredMotionEvent +
                        ", downPhase=" + downPhaseDetected +
                        ", zeroToggleLastWasZero=" + zeroToggleLastWasZero +
                        ", zeroToggleCycleCount=" + zeroToggleCycleCount +
                        ", zeroHoldStartedAtMs=" + zeroHoldStartedAtMs +
                        ", zeroHoldWarningSent=" + zeroHoldWarningSent +
                        ", count=" + pushupCount
        );
        updatedAtMs = now;
    }

    /**
     * State machine over the raw ratio. The first frame after a reset only sets baseRatio. With no
     * down phase, reaching max(base + 0.08, 0.36) opens one. Within a down phase, a drop of 0.08
     * from the peak ending at or below 0.52, or within 0.03 of base, is an up and counts if 350 ms
     * have passed since the last count. Otherwise baseRatio adapts and DOWN, UP or IDLE hints are
     * reported.
     */
    private void updatePushupState(float ratio) {
        long now = System.currentTimeMillis();

        // A negative base marks the first accepted frame after resetAllStates.
        if (baseRatio < 0f) {
            baseRatio = ratio;
            cycleMinRatio = ratio;
            cyclePeakRatio = ratio;
            lowHoldStartedAtMs = 0L;
            return;
        }

        // Abandons a down phase older than 8 s without a count, and clears the last event so the
        // next DOWN is delivered again.
        if (downPhaseDetected && cycleStartedAtMs > 0L && (now - cycleStartedAtMs) > MOTION_TIMEOUT_MS) {
            downPhaseDetected = false;
            cycleStartedAtMs = 0L;
            cyclePeakRatio = ratio;
            cycleMinRatio = ratio;
            motionState = MotionState.IDLE;
            cycleRawMin = 1f;
            cycleRawMax = 0f;
            lastDeliveredMotionEvent = "";

            downTriggeredByFaceLost = false;
            blockedFastUpAfterFaceLost = false;
            faceLostDownStartedAtMs = 0L;

            lastDeliveredMotionEvent = "";

            return;
        }

        // With base 0.30: down threshold 0.38, effective 0.38, up-ready 0.33.
        float diff = ratio - baseRatio;
        float downStartThreshold = baseRatio + DOWN_TRIGGER_DELTA;
        float downEffectiveThreshold = Math.max(downStartThreshold, DOWN_ABSOLUTE_MIN_RATIO);
        float upReadyThreshold = baseRatio + UP_READY_TOLERANCE;

        // Outside a down phase the peak and minimum keep accumulating, but opening a down phase
        // overwrites both.
        if (downPhaseDetected) {
            if (ratio > cyclePeakRatio) {
                cyclePeakRatio = ratio;
            }
            if (ratio < cycleMinRatio) {
                cycleMinRatio = ratio;
            }
        } else {
            cyclePeakRatio = Math.max(cyclePeakRatio, ratio);
            cycleMinRatio = Math.min(cycleMinRatio, ratio);
        }

        // The effective threshold is already at least 0.36, so a down phase needs the ratio to
        // reach it.
        boolean shouldStartDownCycle =
                ratio >= downEffectiveThreshold
                        && ratio >= DOWN_ABSOLUTE_MIN_RATIO;

        if (!downPhaseDetected && shouldStartDownCycle) {
            Log.d(TAG_FLOW,
                    "[DOWN_DETECTED]" +
                            " raw=" + faceWidthRatio +
                            ", smooth=" + ratio +
                            ", base=" + baseRatio +
                            ", diff=" + diff +
                            ", downStartRatio=" + downEffectiveThreshold +
                            ", storedPeak=" + cyclePeakRatio +
                            ", downByRelative=" + (ratio >= downEffectiveThreshold) +
                            ", downByAbsolute=" + (ratio >= DOWN_ABSOLUTE_MIN_RATIO)
            );

            downPhaseDetected = true;
            cycleStartedAtMs = now;
            cyclePeakRatio = ratio;
            cycleMinRatio = ratio;
            lowHoldStartedAtMs = 0L;
            // The raw extremes are seeded from faceWidthRatio, which holds this frame's raw ratio.
            cycleRawMin = faceWidthRatio;
            cycleRawMax = faceWidthRatio;

            downTriggeredByFaceLost = false;
            blockedFastUpAfterFaceLost = false;
            faceLostDownStartedAtMs = 0L;

            motionState = MotionState.DOWN;
            fireMotionEventIfChanged("DOWN", ratio);

            Log.d(TAG, "pushup state=DOWN_DETECTED, ratio=" + ratio
                    + ", baseRatio=" + baseRatio
                    + ", diff=" + diff
                    + ", count=" + pushupCount);
            // Returning here keeps the frame that opens a cycle from also closing it.
            return;
        }

        if (downPhaseDetected) {
            if (faceWidthRatio < cycleRawMin) {
                cycleRawMin = faceWidthRatio;
            }
            if (faceWidthRatio > cycleRawMax) {
                cycleRawMax = faceWidthRatio;
            }

            checkNoCountZeroToggleWarning(now, ratio);

            // How far the ratio has fallen from the highest value seen in this cycle.
            float peakDrop = cyclePeakRatio - ratio;

            boolean upReachedByPeak = peakDrop >= UP_TRIGGER_DELTA;
            boolean upReturnedNearBase = ratio <= upReadyThreshold;
            // Includes the near-base test, so the up condition comes down to the peak drop plus a
            // ratio at or below 0.52 or within 0.03 of base.
            boolean upReachedByAbsolute = ratio <= UP_ABSOLUTE_MAX_RATIO || ratio <= upReadyThreshold;


            Log.d(TAG_FLOW,
                    "[DOWN_CHECK]" +
                            " raw=" + faceWidthRatio +
                            ", smooth=" + ratio +
                            ", base=" + baseRatio +
                            ", diff=" + diff +
                            ", peak=" + cyclePeakRatio +
                            ", peakDelta=" + peakDrop +
                            ", upReachedByPeak=" + upReachedByPeak +
                            ", upReturnedNearBase=" + upReturnedNearBase +
                            ", upReadyRatio=" + upReadyThreshold +
                            ", upByAbsolute=" + upReachedByAbsolute +
                            ", lowHoldMs=" + (lowHoldStartedAtMs == 0L ? 0L : (now - lowHoldStartedAtMs)) +
                            ", downState=" + downPhaseDetected +
                            ", motionState=" + motionState +
                            ", lastEvent=" + lastDeliveredMotionEvent +
                            ", faceLostDown=" + downTriggeredByFaceLost +
                            ", fastUpBlocked=" + blockedFastUpAfterFaceLost
            );

            // Example with base 0.30: peak 0.60 then 0.55 is a drop of 0.05, no up; 0.50 is a drop
            // of 0.10 and at or below 0.52, so UP.
            if (upReachedByPeak && (upReturnedNearBase || upReachedByAbsolute)) {
                // Zero when the start time is unset, which also keeps the too-fast warning off.
                long repDurationMs = cycleStartedAtMs > 0L ? (now - cycleStartedAtMs) : 0L;

                Log.d(TAG_FLOW,
                        "[UP_TRIGGERED]" +
                                " raw=" + faceWidthRatio +
                                ", smooth=" + ratio +
                                ", base=" + baseRatio +
                                ", diff=" + diff +
                                ", peak=" + cyclePeakRatio +
                                ", peakDelta=" + peakDrop +
                                ", byPeak=" + upReachedByPeak +
                                ", byReady=" + upReturnedNearBase +
                                ", byAbsolute=" + upReachedByAbsolute +
                                ", repDurationMs=" + repDurationMs +
                                ", faceLostDown=" + downTriggeredByFaceLost +
                                ", fastUpBlocked=" + blockedFastUpAfterFaceLost
                );

                // UP is reported even when the interval check below skips the count.
                motionState = MotionState.UP;
                fireMotionEventIfChanged("UP", ratio);

                // 직전 카운트 후 최소 간격이 지나야 카운트
                if (now - lastPushupAtMs >= PUSHUP_MIN_INTERVAL_MS) {
                    // A cycle that opened 250 ms earlier is counted, and the warning fires if the
                    // cooldown allows.
                    boolean tooFastRep = repDurationMs > 0L && repDurationMs < PUSHUP_TOO_FAST_REP_MS;

                    pushupCount++;
                    lastPushupAtMs = now;
                    lastCountOrStartAtMs = now;
                    // A count reopens the no-count window and clears both zero trackers.
                    resetZeroToggleTracking(ratio <= 0f);
                    resetZeroHoldTracking(ratio <= 0f);

                    // Called synchronously from the detection callback.
                    if (pushupListener != null) {
                        pushupListener.onPushupCounted(pushupCount, ratio);
                    }

                    if (tooFastRep && now - warningAtMs >= WARNING_COOLDOWN_MS) {
                        fireWarning("너무 빠르거나 자세가 불안정합니다.", ratio);
                    }

                    Log.d(TAG, "pushup state=COUNTED"
                            + ", ratio=" + ratio
                            + ", baseRatio=" + baseRatio
                            + ", cyclePeakRatio=" + cyclePeakRatio
                            + ", repDurationMs=" + repDurationMs
                            + ", pushupCount=" + pushupCount);
                }

                // The cycle ends whether or not it counted; baseRatio is left unchanged, so the
                // next down is measured from the same base.
                downPhaseDetected = false;
                cycleStartedAtMs = 0L;
                cyclePeakRatio = ratio;
                cycleMinRatio = ratio;
                lowHoldStartedAtMs = 0L;
                cycleRawMin = 1f;
                cycleRawMax = 0f;

                downTriggeredByFaceLost = false;
                blockedFastUpAfterFaceLost = false;
                faceLostDownStartedAtMs = 0L;
            }

            // Frames within a down phase never reach the base adaptation below.
            return;
        }

        boolean reachedDownMin = ratio >= DOWN_ABSOLUTE_MIN_RATIO;
        boolean nearUpLimit = ratio <= UP_ABSOLUTE_MAX_RATIO;

        // The base moves 7% toward the ratio only when the ratio is no more than 0.03 above it, so
        // it follows a face that moves away but barely creeps up: base 0.30 and ratio 0.20 give
        // 0.293, ratio 0.32 gives 0.3014.
        if (!downPhaseDetected && ratio <= upReadyThreshold) {
            baseRatio = lerp(baseRatio, ratio, BASE_RATIO_LERP_IDLE);
        }

        // Near the base the state goes to IDLE and the last event is cleared, so the next DOWN or
        // UP is delivered.
        if (Math.abs(ratio - baseRatio) <= RETURN_TO_CENTER_DELTA) {
            motionState = MotionState.IDLE;
            lastDeliveredMotionEvent = "";
            return;
        }

        // These are hints without a counting cycle. DOWN here means at least 0.36 but still below
        // the down threshold, possible only when base is above 0.28; UP means more than 0.035
        // below base and at most 0.52.
        if (ratio > baseRatio && reachedDownMin) {
            motionState = MotionState.DOWN;
            fireMotionEventIfChanged("DOWN", ratio);
        } else if (ratio < baseRatio && nearUpLimit) {
            motionState = MotionState.UP;
            fireMotionEventIfChanged("UP", ratio);
        } else {
            motionState = MotionState.IDLE;
            lastDeliveredMotionEvent = "";
        }
    }

    /**
     * Moves current a fraction speed of the way to target; 0 keeps current and 1 returns target.
     */
    private float lerp(float current, float target, float speed) {
        return current + ((target - current) * speed);
    }

    /**
     * Drops repeats, so listeners get one event per change of direction.
     */
    private void fireMotionEventIfChanged(String motionEvent, float ratio) {
        if (motionEvent == null) return;
        if (motionEvent.equals(lastDeliveredMotionEvent)) return;

        lastDeliveredMotionEvent = motionEvent;

        if (pushupMotionEventListener != null) {
            pushupMotionEventListener.onPushupMotionEvent(motionEvent, ratio);
        }

        Log.d(TAG, "motion event=" + motionEvent + ", ratio=" + ratio);
    }

    /**
     * Counts changes from a visible face to zero within 2 s of the last count or start. Example:
     * start at 0 s, face lost at 0.5 s, seen at 0.8 s, lost again at 1.2 s makes two changes and
     * warns if 1.2 s have passed since the last warning. Outside the window the tracking resets on
     * each call.
     */
    private void checkNoCountZeroToggleWarning(long now, float ratio) {
        // Zero needs both the stored raw ratio and the passed ratio at or below 0.
        boolean zeroNow = faceWidthRatio <= 0f && ratio <= 0f;

        if ((now - lastCountOrStartAtMs) > NO_COUNT_UNSTABLE_WINDOW_MS) {
            resetZeroToggleTracking(zeroNow);
            return;
        }

        if (zeroNow != zeroToggleLastWasZero) {
            if (zeroNow) {
                zeroToggleCycleCount++;
                Log.d(TAG, "pushup unstable zero toggle"
                        + ", cycle=" + zeroToggleCycleCount
                        + ", ratio=" + ratio
                        + ", raw=" + faceWidthRatio
                        + ", count=" + pushupCount);

                // While the cooldown blocks the warning, the count keeps rising and the warning
                // fires on a later change once the cooldown has passed.
                if (zeroToggleCycleCount >= ZERO_TOGGLE_WARNING_REQUIRED
                        && now - warningAtMs >= WARNING_COOLDOWN_MS) {
                    fireWarning("너무 빠르거나 자세가 불안정합니다.", 0f);
                    zeroToggleCycleCount = 0;
                    zeroToggleLastWasZero = true;
                    return;
                }
            }

            zeroToggleLastWasZero = zeroNow;
        }
    }

    /**
     * Clears the change count and takes the current zero state as the new starting point.
     */
    private void resetZeroToggleTracking(boolean isZeroNow) {
        zeroToggleLastWasZero = isZeroNow;
        zeroToggleCycleCount = 0;
    }

    /**
     * A zero state starts the hold timer now; otherwise the timer is cleared, with no pending
     * warning either way.
     */
    private void resetZeroHoldTracking(boolean isZeroNow) {
        if (isZeroNow) {
            zeroHoldStartedAtMs = System.currentTimeMillis();
            zeroHoldWarningSent = false;
        } else {
            zeroHoldStartedAtMs = 0L;
            zeroHoldWarningSent = false;
        }
    }

    /**
     * The first zero frame starts the timer; after 3 s of continuous zero one warning is allowed
     * per hold. If the cooldown blocks it, the hold is still marked as warned and stays silent.
     * Any non-zero frame resets the hold.
     */
    private void checkZeroHoldWarning(long now, float ratio) {
        boolean zeroNow = faceWidthRatio <= 0f && ratio <= 0f;

        if (!zeroNow) {
            zeroHoldStartedAtMs = 0L;
            zeroHoldWarningSent = false;
            return;
        }

        // Zero means no hold is running.
        if (zeroHoldStartedAtMs == 0L) {
            zeroHoldStartedAtMs = now;
            zeroHoldWarningSent = false;
            return;
        }

        if (!zeroHoldWarningSent
                && now - zeroHoldStartedAtMs >= ZERO_HOLD_WARNING_MS) {
            if (now - warningAtMs >= WARNING_COOLDOWN_MS) {
                fireWarning("너무 빠르거나 자세가 불안정합니다.", 0f);
            }
            zeroHoldWarningSent = true;
        }
    }

    /**
     * The time is recorded even with no listener, so the cooldown applies either way.
     */
    private void fireWarning(String message, float ratio) {
        warningAtMs = System.currentTimeMillis();
        if (pushupWarningListener != null) {
            pushupWarningListener.onPushupWarning(message == null ? "" : message, ratio);
        }
    }

    /**
     * Writes into the ring and averages the filled slots. Example: 0.30 and 0.40 give 0.35; then
     * 0.50 overwrites the oldest slot and gives (0.50 + 0.40) / 2 = 0.45. The count is capped at
     * the buffer size, so slots 0 to count-1 are always the filled ones.
     */
    private float addRatioAndGetAverage(float ratio) {
        ratioBuffer[ratioBufferIndex] = ratio;
        ratioBufferIndex = (ratioBufferIndex + 1) % RATIO_BUFFER_SIZE;

        if (ratioBufferCount < RATIO_BUFFER_SIZE) {
            ratioBufferCount++;
        }

        float sum = 0f;
        for (int i = 0; i < ratioBufferCount; i++) {
            sum += ratioBuffer[i];
        }

        return ratioBufferCount > 0 ? (sum / ratioBufferCount) : ratio;
    }

    /**
     * Passes the enum name and the message, or an empty string for a null message.
     */
    private void notifyStartState(StartState state, String message) {
        if (startStateListener != null) {
            startStateListener.onStartStateChanged(state.name(), message != null ? message : "");
        }
        Log.d(TAG, "startState=" + state + ", message=" + message);
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private String safeMessage(Throwable t) {
        if (t == null) return "";
        String message = t.getMessage();
        return message != null ? message : t.getClass().getSimpleName();
    }

    /**
     * Runs when binding succeeds and on stop, both on the main thread; clears counts, smoothing,
     * zero tracking and the cycle, and sets baseRatio to -1 so the next accepted frame becomes the
     * new base.
     */
    private void resetAllStates() {
        faceDetected = false;
        faceWidthRatio = 0f;
        smoothedFaceWidthRatio = 0f;
        updatedAtMs = System.currentTimeMillis();

        pushupCount = 0;
        lastPushupAtMs = 0L;
        lastCountOrStartAtMs = System.currentTimeMillis();
        warningAtMs = 0L;

        consecutiveFaceLostFrames = 0;

        ratioBufferCount = 0;
        ratioBufferIndex = 0;
        for (int i = 0; i < ratioBuffer.length; i++) {
            ratioBuffer[i] = 0f;
        }

        lastRawRatio = -1f;

        lastFaceSeenAtMs = 0L;
        lastValidRatio = 0f;

        lowHoldStartedAtMs = 0L;

        cycleRawMin = 1f;
        cycleRawMax = 0f;

        resetZeroToggleTracking(false);
        resetZeroHoldTracking(false);

        motionState = MotionState.IDLE;
        lastDeliveredMotionEvent = "";
        baseRatio = -1f;
        downPhaseDetected = false;
        cycleStartedAtMs = 0L;
        cyclePeakRatio = 0f;
        cycleMinRatio = 1f;

        downTriggeredByFaceLost = false;
        blockedFastUpAfterFaceLost = false;
        faceLostDownStartedAtMs = 0L;

        lastFacePosNotifyAtMs = 0L;
    }

    /**
     * Throttled to one report per 50 ms, -1 reports included. Example: box center (240, 90) in a
     * 480x360 upright frame gives x 50 and y round((1 - 0.25) * 100) = 75; y is flipped so 100 is
     * the top, and x is not mirrored.
     */
    private void notifyFacePositionIfNeeded(Face face, int imageWidth, int imageHeight, long now) {
        if (now - lastFacePosNotifyAtMs < FACE_POS_NOTIFY_INTERVAL_MS) {
            return;
        }
        lastFacePosNotifyAtMs = now;

        int x = -1;
        int y = -1;

        if (face == null || imageWidth <= 0 || imageHeight <= 0) {
            x = -1;
            y = -1;
        } else {
            Rect box = face.getBoundingBox();
            float ratio = box.width() / (float) imageWidth;

            if (ratio < FACE_POS_MIN_WIDTH_RATIO) {
                x = -1;
                y = -1;
            } else {
                int centerX = box.centerX();
                int centerY = box.centerY();

                x = Math.round(Math.max(0f, Math.min(1f, centerX / (float) imageWidth)) * 100f);
                y = Math.round((1f - Math.max(0f, Math.min(1f, centerY / (float) imageHeight))) * 100f);
            }
        }

        if (facePositionListener != null) {
            facePositionListener.onFacePosition(x, y);
        }

        Log.d(TAG_FLOW,
                "[FACE_POS]" +
                        " x=" + x +
                        ", y=" + y +
                        ", width=" + imageWidth +
                        ", height=" + imageHeight
        );
    }
}
