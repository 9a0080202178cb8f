/*
 * Runs one shared legacy android.hardware.Camera for barcode scanning. It opens the camera, shows
 * its preview in a SurfaceView, controls torch and focus, and hands preview frames one at a time
 * to DecodeEngine in an AsyncTask. The first non-empty result goes to the registered callback,
 * after which decoding is switched off. Public DecoderLibrary methods check that the singleton is
 * still live, then delegate through the CameraManager interface to the inner Camera1. Camera1
 * opens the camera on a dedicated HandlerThread while the caller waits on a CountDownLatch, and a
 * ConditionVariable holds back new opens while a release is pending. The expected order is
 * sharedObject(context), adding getCameraPreview() to a layout, startCameraPreview(),
 * startDecoding(), and closeSharedObject() at the end; after that, every method that calls the
 * private sharedObject() throws IllegalStateException.
 */
package com.quatevia.barcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SaveMode;
import com.quatevia.barcode.SymbologyData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that opens the camera, shows its preview and hands preview frames
 * to the decode engine. Decoded results are delivered through
 * {@link DecoderLibraryCallBack}.
 */
public class DecoderLibrary {

    /**
     * Created lazily by sharedObject(Context) and set back to null by closeSharedObject(); the
     * private sharedObject() check tests exactly this field.
     */
    private static DecoderLibrary decoderLibrary = null;

    /**
     * Set to BackFacing in the constructor and read by openCameraSynchronous2 when it chooses
     * which camera index to open.
     */
    private CameraType mCameraType;

    /**
     * All camera work requested through the public methods goes through this interface to the
     * Camera1 instance created in the constructor.
     */
    private CameraManager cameraManagerInterface;

    /**
     * Which camera to open.
     */
    public enum CameraType {
        BackFacing, FrontFacing,
    }

    /**
     * Timeouts in milliseconds.
     */
    private long timeOutWaitingClose = 5000;
    /**
     * The 5000 ms above bounds how long openCamera2 blocks on mConditionVariable while a release
     * is pending; this one bounds the wait on the open latch, so one open can block its caller for
     * about ten seconds in total.
     */
    private long timeOutWaitingOpen = 5000;
    private long timeOutWaitingFor1920x1080 = 100;
    private long timeOutWaitingForOtherResolution = 50;

    /**
     * Passed as the synchronous flag to stopCameraPreview2 and closeCamera2. While it is false,
     * stopping the preview and releasing the camera are posted to the camera thread instead of
     * running on the calling thread.
     */
    private boolean syncOn;
    /**
     * Bound to the main looper because LayoutRunnable calls requestLayout on the preview view, and
     * Android view calls belong on the UI thread.
     */
    private Handler mRequestLayoutHandler;
    private Context cxt;
    /**
     * Defaults to 640x480. setDecoderResolution2 stores it even while the camera is closed, and
     * openCameraSynchronous2 applies it at every open.
     */
    private Resolution mResolution;
    /**
     * Gate between release and open. It is closed while a release is in flight and opened once the
     * release finishes or no camera exists. It is created open so that the first openCamera2 does
     * not wait.
     */
    private ConditionVariable mConditionVariable;

    /**
     * Preview resolution requested from the camera.
     */
    public enum Resolution {
        Resolution_1920x1080, Resolution_1280x720, Resolution_640x480, Resolution_352x288,
    }

    /**
     * Focus mode.
     */
    public enum Focus {
        Focus_Normal, Focus_Fix_Normal, Focus_Far, Focus_Fix_Far
    }

    /**
     * Applied by setFocus2 each time the preview starts; only Focus_Normal has a branch there, and
     * any other value makes setFocus2 return false.
     */
    private Focus mFocusMode;
    /**
     * True only between a successful camera.startPreview() in startCameraPreview2 and the next
     * stopCameraPreview2, so repeated start or stop calls return early.
     */
    private boolean mPreviewStarted;
    /**
     * Main-looper handler that stopBackgroundThread uses to post QuitThreadRunnable;
     * stopBackgroundThread also sets it to null, so later calls skip the quit.
     */
    private Handler mBackgroundHandler;

    /** Delay in milliseconds before a scheduled auto focus runs */
    private long circleAutoFocusTime = 500;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that first
     * called sharedObject(Context); scheduleAutoFocus posts to it.
     */
    private Handler autoFocusHandler;
    /**
     * Records that the app wants a preview. startCameraPreview2 sets it even when the surface is
     * not ready yet, so surfaceCreated can start the preview later through isStartCameraPreview.
     */
    private boolean cameraPreviewOn;
    /**
     * Thread on which the camera is opened; openCamera2 compares the current thread against it so
     * that it never waits on its own queue.
     */
    private HandlerThread mCameraBackgroundThread;
    /**
     * Set by the CameraPreview constructor and passed to camera.setPreviewDisplay once the surface
     * exists.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Set true and false by surfaceCreated and surfaceDestroyed; startCameraPreview2 starts the
     * preview only while it is true.
     */
    private boolean mSurfaceCreated;
    /**
     * Desired torch state, applied each time a preview starts; switchTorch changes the live camera
     * without updating this field.
     */
    private boolean torchOn;
    private Handler mCameraBackgroundHandler;
    private SaveMode saveMode;
    /**
     * Receives the decoded result from onPostExecute, which runs on the main thread.
     */
    private DecoderLibraryCallBack previewFrameCallBack;

    // Used for sharedObject()
    private DecoderLibrary(Context context) {
        cxt = context;
        syncOn = false;
        mResolution = Resolution.Resolution_640x480;
        mConditionVariable = new ConditionVariable(true);
        mCameraType = CameraType.BackFacing;
        cameraPreviewOn = false;
        mPreviewStarted = false;
        torchOn = false;
        mFocusMode = Focus.Focus_Normal;
        // Both handlers use the main looper whatever thread builds the singleton;
        // autoFocusHandler, by contrast, takes the caller's looper.
        mBackgroundHandler = new Handler(Looper.getMainLooper());
        mRequestLayoutHandler = new Handler(Looper.getMainLooper());
        autoFocusHandler = new Handler();
        // The camera thread must exist before any open is requested, because openCamera2 posts
        // OpenCameraRunnable through its handler.
        startBackgroundThread();
        // Camera1 is an inner class, so it reads and writes this instance's fields such as
        // mResolution, surfaceHolder and mPreviewStarted directly.
        cameraManagerInterface = new Camera1();
        saveMode = SaveMode.NOTSAVE;
    }

    /**
     * Sets the save mode.
     * 
     * @param mode
     */
    public void setSaveMode(SaveMode mode) {
        this.saveMode = mode;
    }

    /**
     * Posts to the main-looper handler. Once stopBackgroundThread has cleared that handler, the
     * runnable is only logged and never runs.
     */
    private void backgroundHandler(Runnable runnable) {
        if (this.mBackgroundHandler != null) {
            Log.e("DL", "this.mBackgroundHandler.post(runnable):" + runnable);
            this.mBackgroundHandler.post(runnable);
        } else {
            Log.e("DL", "mBackgroundHandler is null!");
        }
    }

    /**
     * Posts work onto the camera thread. If the handler is null, the runnable is dropped with a
     * log line; an openCamera2 waiting on it then waits out its latch timeout and returns false.
     */
    private void cameraBackgroundHandler(Runnable runnable) {
        if (this.mCameraBackgroundHandler != null) {
            Log.e("DL", "this.mCameraBackgroundHandler.post(runnable):" + runnable);
            this.mCameraBackgroundHandler.post(runnable);
        } else {
            Log.e("DL", "mCameraBackgroundHandler is null!");
        }
    }

    /**
     * Schedules an auto focus after circleAutoFocusTime milliseconds.
     */
    public void circleAutoFocus() {
        sharedObject();
        // Schedules a single delayed AutoFocusRunnable, circleAutoFocusTime (500 ms) from now.
        cameraManagerInterface.scheduleAutoFocus();
    }

    /**
     * Closes the camera, clears the shared object and stops the camera
     * background thread.
     */
    public void closeSharedObject() {
        Logger.debug("DL", "closeSharedObject()");
        sharedObject();
        // The camera is closed while decoderLibrary is still set, because closeCamera calls
        // sharedObject() itself and would throw after the null assignment below.
        closeCamera();
        decoderLibrary = null;
        // Quitting the thread is only posted to the main looper. With syncOn false, any release
        // already posted to the camera thread is queued before that quit can run.
        stopBackgroundThread();
    }

    /**
     * Quits the camera background thread.
     */
    private synchronized void stopBackgroundThread() {
        // call this when closed the camera
        Logger.debug("DL", "stopBackgroundThread()");
        // Both fields are nulled after the quit is posted, so a second call does nothing.
        if (mBackgroundHandler != null) {
            if (mCameraBackgroundThread != null) {
                mBackgroundHandler.post(new QuitThreadRunnable(this, mCameraBackgroundThread));
            }
            mBackgroundHandler = null;
            mCameraBackgroundThread = null;
        }
    }

    /**
     * Starts the thread on which the camera is opened and released.
     */
    private synchronized void startBackgroundThread() {
        Logger.debug("DL", "startBackgroundThread()");
        // Guards against a second HandlerThread, for example when this is called twice on one
        // instance.
        if (mCameraBackgroundThread != null) {
            Log.e("DL", "Background thread already started!");
            return;
        }
        mCameraBackgroundThread = new HandlerThread("CameraBackground", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mCameraBackgroundThread.start();
        // The handler is built after start() because HandlerThread.getLooper() blocks until the
        // thread has prepared its looper.
        mCameraBackgroundHandler = new Handler(mCameraBackgroundThread.getLooper());
    }

    /**
     * Returns the view that shows the camera preview; add it to a layout.
     * 
     * @return the view of camera preview
     */
    public View getCameraPreview() {
        Logger.debug("CDL", "getCameraPreview()");
        sharedObject();
        // Returns the same lazily created CameraPreview on every call, so the view should be added
        // to only one layout.
        return cameraManagerInterface.getPreview();
    }

    /**
     * Sets whether the torch is turned on when the preview starts.
     * 
     * @param flag
     */
    public void setTorch(boolean flag) {
        this.torchOn = flag;
    }

    /**
     * Control the torch
     * 
     * @param on
     *            torch mode
     */
    public void switchTorch(boolean on) {
        sharedObject();
        // Acts only on a camera that is already open and is ignored otherwise; torchOn is left
        // unchanged, so the next preview start reapplies the stored flag.
        cameraManagerInterface.switchTorch2(on);
    }

    /**
     * Called from surfaceCreated to start a preview that was requested before the surface existed,
     * and only if the preview is not already running.
     */
    private void isStartCameraPreview() {
        Logger.debug("DL", "this.cameraPreviewOn:" + cameraPreviewOn + " this.mPreviewStarted:" + mPreviewStarted);
        if (cameraPreviewOn && !mPreviewStarted) {
            startCameraPreview();
        }
    }

    /**
     * Opens the camera if needed and starts the preview.
     */
    public void startCameraPreview() {
        Logger.debug("DL", "startCameraPreview()");
        sharedObject();
        cameraManagerInterface.startCameraPreview2();
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stopCameraPreview() {
        sharedObject();
        // In this class, stopping the preview also releases the camera (stopCameraPreview2 ends in
        // closeCamera2), so the next start opens the camera again.
        cameraManagerInterface.stopCameraPreview2(syncOn);

    }

    /**
     * Stops decoding and the preview, then releases the camera.
     */
    public void closeCamera() {
        Logger.debug("DL", "closeCamera()");
        sharedObject();
        // Decoding is switched off first so that no new decode task begins while the camera is
        // torn down.
        stopDecoding();
        stopCameraPreview();
        // stopCameraPreview already releases the camera when a preview was running; this call
        // covers a camera that was opened but whose preview never started.
        cameraManagerInterface.closeCamera2(syncOn);
    }

    /**
     * 
     * @return the surface has been created.
     */
    public boolean isPreviewCreated() {
        return mSurfaceCreated;
    }

    /**
     * Throws IllegalStateException once closeSharedObject() has been called.
     */
    private void sharedObject() {
        // Any call made after closeSharedObject() lands here and throws until
        // sharedObject(Context) builds a new instance.
        if (decoderLibrary == null) {
            Log.e("DL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    /**
     * Stops decoding preview frames; the camera stays open.
     */
    public synchronized void stopDecoding() {
        // Only clears decodingEnabled. A decode task already running still finishes, and its
        // onPostExecute can still deliver a result.
        Logger.debug("CDL", "stopDecoding()");
        sharedObject();
        cameraManagerInterface.stopDecoding2();
    }

    /**
     * Starts decoding preview frames.
     */
    public void startDecoding() {
        Logger.debug("CDL", "startDecoding()");
        sharedObject();
        // Only sets decodingEnabled; frames start decoding once a preview is running and the
        // camera delivers them to onPreviewFrame.
        cameraManagerInterface.startDecoding2();
    }

    /**
     * Sets the callback that receives decoded data.
     * 
     * @param callback
     */
    public void setCallback(DecoderLibraryCallBack callback) {
        Logger.debug("DL", "setCallback(" + callback + ")");
        sharedObject();
        this.previewFrameCallBack = callback;
    }

    /**
     * Maps the enum to a target size in pixels, e.g. Resolution_1280x720 gives 1280x720; the
     * default branch yields 0x0.
     */
    private PreviewSize setResolution(Resolution res) {
        switch (res) {
            case Resolution_1920x1080:
                return new PreviewSize(1920, 1080);

            case Resolution_1280x720:
                return new PreviewSize(1280, 720);

            case Resolution_640x480:
                return new PreviewSize(640, 480);

            case Resolution_352x288:
                return new PreviewSize(352, 288);

            default:
                Log.e("CDL", "Unknown value for resolution:" + res);
                return new PreviewSize(0, 0);
        }
    }

    /**
     * The first call stores the context and starts the camera thread; later calls ignore their
     * argument and return the same instance until closeSharedObject() clears it.
     */
    public static DecoderLibrary sharedObject(Context context) {
        if (decoderLibrary == null) {
            decoderLibrary = new DecoderLibrary(context);
        }
        return decoderLibrary;
    }

    /**
     * Every camera operation the outer class needs; the constructor assigns Camera1 as the
     * implementation.
     */
    private interface CameraManager {
        View getPreview();

        void scheduleAutoFocus();

        void switchTorch2(boolean on);

        void closeCamera2(boolean croSyncOn);

        void stopCameraPreview2(boolean synchronous);

        void startCameraPreview2();

        boolean openCamera2();

        void stopDecoding2();

        void startDecoding2();

    }

    /**
     * Owns the android.hardware.Camera object and receives its preview frames through
     * onPreviewFrame.
     */
    public class Camera1 implements Camera.PreviewCallback, CameraManager {

        private Camera camera;
        private CameraPreview cameraPreview;
        /**
         * Lock held around opening, releasing, starting and stopping the preview, setting focus
         * and starting a decode, so these steps never interleave across threads on the same Camera
         * object.
         */
        private final Object cameraLock = new Object();
        /**
         * Index of the camera that openCameraSynchronous2 opened; getDisplayOrientation reads its
         * CameraInfo.
         */
        private int cameraId;
        private List supportedFlashModes = null;
        /**
         * Read from the camera parameters at open time; setFocus2 checks candidate modes against
         * it.
         */
        private List supportedFocusModes;
        Camera.AutoFocusCallback autoFocusCallback;
        /**
         * True from an autoFocus request until clearAutoFocusing or a stop of the preview;
         * onPreviewFrame drops frames while it is set.
         */
        private boolean autoFocusing;
        /**
         * Frames reach startDecode only while this is true; onPostExecute clears it through
         * stopDecoding after a successful read.
         */
        private boolean decodingEnabled;

        private Camera1() {
            // The listener gets both the outer instance and this Camera1.
            this.autoFocusCallback = new AutoFocusListener(DecoderLibrary.this, this);
            autoFocusing = false;
            decodingEnabled = false;
        }

        @Override
        public View getPreview() {
            if (cameraPreview == null) {
                // Constructing CameraPreview also registers its surface callback and sets the
                // outer surfaceHolder.
                cameraPreview = new CameraPreview(cxt);
            }
            return cameraPreview;
        }

        @Override
        public void scheduleAutoFocus() {
            autoFocusHandler.postDelayed(new AutoFocusRunnable(Camera1.this), circleAutoFocusTime);
        }

        @Override
        public void switchTorch2(boolean on) {
            applyTorch(on);
        }

        @Override
        public void closeCamera2(boolean synchronous) {
            Logger.debug("DL.Camera1", "releaseCamera(synchronous " + synchronous + ")");
            // With no camera there is nothing to release, so the gate is opened to let waiting
            // opens proceed.
            if (camera == null) {
                Logger.debug("DL.Camera1", "releaseCamera(): camera already closed");
                mConditionVariable.open();
                return;
            }
            // block(1) waits at most 1 ms and returns false only while the gate is closed, which
            // means an earlier release is still pending.
            if (!mConditionVariable.block(1)) {

                Logger.debug("DL.Camera1", "releaseCamera(): releaseCamera() already pending");
                return;
            }
            // Closing the gate here makes a concurrent openCamera2 wait, for up to
            // timeOutWaitingClose, until the release reopens it.
            mConditionVariable.close(); // closed here so that a second call sees the release as pending
            if (synchronous) {
                releaseCameraSynchronous2();
            } else {
                // The release is queued on the camera thread as a ReleaseCameraRunnable, and the
                // gate stays closed until a release opens it again.
                cameraBackgroundHandler(new ReleaseCameraRunnable(this));
            }
        }

        /**
         * Stops the preview first, then detaches the frame callback and releases the camera under
         * cameraLock. Both the already-null path and the normal path end by opening the gate.
         */
        public void releaseCameraSynchronous2() {
            Logger.debug("DL.Camera1", "releaseCameraSynchronous()");
            try {
                stopCameraPreviewSynchronous2();
                synchronized (cameraLock) { // prevent race condition
                    if (camera == null) {
                        Logger.debug("DL.Camera1", "releaseCamera(): camera already closed");
                        mConditionVariable.open();
                        return;
                    }
                    mConditionVariable.close();
                    Logger.debug("DL.Camera1", "mCamera.setPreviewCallback(null)");
                    // The frame callback is cleared before release so that no frame reaches
                    // onPreviewFrame after the camera is released.
                    camera.setPreviewCallback(null);
                    Logger.debug("DL.Camera1", "mCamera.release()");
                    camera.release();
                    // Cleared so that openCamera2 opens a fresh camera next time and
                    // onPreviewFrame's identity check rejects any late frames from the old one.
                    this.camera = null;
                    mConditionVariable.open();
                }
            } catch (Exception e) {
                Log.e("DL.Camera1", "Error in releaseCameraSynchronous(): " + e);
            }
        }

        @Override
        public void stopCameraPreview2(boolean synchronous) {
            Logger.debug("DL.Camera1", "stopCameraPreview(synchronous " + synchronous + ")");
            // Cleared first, so a later surfaceCreated will not restart the preview even when this
            // call returns early.
            cameraPreviewOn = false;
            if (camera == null || !mPreviewStarted) {
                Logger.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
                return;
            }
            // The torch is switched off while the camera is still open, because the parameters
            // cannot be set after release.
            applyTorch(false);
            mPreviewStarted = false;
            // Cancels any pending autoFocus before the preview stops.
            camera.cancelAutoFocus();
            Logger.debug("DL.Camera1", "cancelled auto focus");
            try {
                if (synchronous) {
                    stopCameraPreviewSynchronous2();
                } else {
                    cameraBackgroundHandler(new StopPreviewRunnable(this));
                }
            } catch (Exception e) {
                Log.e("DL.Camera1", "Error in stopCameraPreview(): " + e);
            }
            // The camera is always released after the preview stops, using the same synchronous
            // flag.
            closeCamera2(synchronous);
        }

        /**
         * Runs the stop on the calling thread; it also clears autoFocusing so that the next
         * preview does not start out dropping frames.
         */
        public void stopCameraPreviewSynchronous2() {
            Logger.debug("DL.Camera1", "stopCameraPreviewSynchronous()");
            try {
                synchronized (cameraLock) { // prevent race condition
                    if (camera == null) {
                        Log.e("DL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                        return;
                    }
                    Logger.debug("DL.Camera1", "mCamera.setPreviewCallback(null)");
                    camera.setPreviewCallback(null);
                    Logger.debug("DL.Camera1", "mCamera.stopPreview()");
                    camera.stopPreview();
                    autoFocusing = false;
                }
            } catch (Exception e) {
                Log.e("DL.Camera1", "Error in stopCameraPreviewSynchronous():", e);
            }
        }

        @Override
        public void startCameraPreview2() {
            Logger.debug("DL.Camera1", "startCameraPreview()");
            // The intent is recorded before any checks, so a preview blocked only by a missing
            // surface is retried from surfaceCreated.
            cameraPreviewOn = true;
            if (mPreviewStarted) {
                Logger.debug("DL.Camera1", "startCameraPreview() preview already started");
                return;
            }

            try {
                // May block the caller while an earlier release finishes and while the camera
                // thread opens the device.
                if (!openCamera2()) {
                    return;
                }
                synchronized (cameraLock) {
                    Logger.debug("DL.Camera1", "mHolder " + surfaceHolder);
                    Logger.debug("DL.Camera1", "mSurfaceCreated" + mSurfaceCreated);
                    // A preview display can be attached only once the surface exists; otherwise
                    // the display is attached on the retry from surfaceCreated.
                    if (surfaceHolder != null && mSurfaceCreated) {
                        Logger.debug("DL.Camera1", "mCamera.setPreviewDisplay(mHolder)");
                        camera.setPreviewDisplay(surfaceHolder);
                    }
                    int rotation = getDisplayOrientation();
                    Logger.debug("DL.Camera1", "mCamera.setDisplayOrientation(" + rotation + ")");
                    camera.setDisplayOrientation(rotation);

                    // Without a surface the camera stays open, but the preview is not started and
                    // mPreviewStarted remains false.
                    if (mSurfaceCreated) {
                        Logger.debug("DL.Camera1", "mCamera.startPreview()");
                        camera.startPreview();
                        mPreviewStarted = true;
                        // Torch and focus are applied after startPreview so that they act on the
                        // running preview.
                        applyTorch(torchOn);
                        setFocus2(mFocusMode);
                    }
                }
            } catch (Exception e) {
                Logger.debug("DL.Camera1", "Exception: " + e);
            }
        }

        /**
         * Returns null if reading the parameters throws, for example with a null camera, which
         * makes startAutoFocus2 skip.
         */
        private String currentFocusMode() {
            try {
                Camera.Parameters params = camera.getParameters();
                return params.getFocusMode();
            } catch (Exception e) {
                // just do return null (camera not ready)
            }
            return null;
        }

        /**
         * Only the "auto" focus mode gets an explicit autoFocus call, and only while a preview is
         * running; continuous modes are skipped here.
         */
        public void startAutoFocus2() {
            Logger.debug("DL.Camera1", "startAutoFocus() mCamera=" + camera + " mFocusMode=" + mFocusMode + " mPreviewStarted=" + mPreviewStarted);
            if (camera != null && "auto".equals(currentFocusMode()) && mPreviewStarted) {
                try {
                    Logger.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    camera.autoFocus(autoFocusCallback);
                    // Frames are dropped from now until clearAutoFocusing or a preview stop resets
                    // the flag.
                    autoFocusing = true;
                } catch (Exception e) {
                    Log.e("DL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + e);
                }
            } else {
                Logger.debug("DL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
            }
        }

        @Override
        public void startDecoding2() {
            decodingEnabled = true;
        }

        @Override
        public void stopDecoding2() {
            decodingEnabled = false;
        }

        /**
         * Applies one focus mode and starts autofocus; any exception, such as a mode the driver
         * rejects, returns false so that setFocus2 can try the next candidate.
         */
        private boolean trySetFocusMode(String focusMode) {
            try {
                synchronized (cameraLock) {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode(focusMode);
                    camera.setParameters(params);
                    startAutoFocus2();
                    return true;
                }
            } catch (Exception e) {
                // focus mode could not be applied
            }
            return false;
        }

        /**
         * Opens the camera if needed and then picks a mode. Focus_Normal tries continuous-picture,
         * auto and continuous-video in that order and stores the mode on the first that applies;
         * on a device listing only auto and continuous-video, auto is chosen. Any other Focus
         * value returns false without changing anything.
         */
        public boolean setFocus2(Focus mode) {

            Logger.debug("DL.Camera1", "setFocus(" + mode + ")");
            if (!DecoderLibrary.this.cameraManagerInterface.openCamera2()) {

                return false;

            }
            try {
                switch (mode) {

                    case Focus_Normal:
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                            if (trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                mFocusMode = mode;
                                return true;
                            }
                        }
                        Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (trySetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                mFocusMode = mode;
                                return true;
                            }
                        }
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                            if (trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                mFocusMode = mode;
                                return true;
                            }
                        }
                        return false;

                    default:
                        return false;
                }

            } catch (Exception e) {
                Log.e("DL.Camera1", "setFocus(" + e + ")");
                return false;
            }
        }

        /**
         * Does nothing while the camera is closed; a RuntimeException from the parameter calls is
         * logged, and the torch keeps its previous state.
         */
        public void applyTorch(boolean on) {
            Logger.debug("DL.Camera1", "setTorch(" + on + ")");

            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (on) { // flag=true turn on the Flash Light
                        Logger.verbose("DL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                    } else { // flag=false close the Flash Light
                        Logger.verbose("DL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(parameters);
                }
                catch (RuntimeException e) {
                    Log.e("DL.Camera1", "Could not set flash mode to " + on + ":" + e);
                }
            }
        }

        /**
         * Computes the clockwise rotation for setDisplayOrientation from the display rotation and
         * the sensor orientation. Back camera with sensor 90 and ROTATION_0: (90-0+360)%360 = 90.
         * Front camera with sensor 270 and ROTATION_0: 270, mirrored to (360-270)%360 = 90.
         */
        public int getDisplayOrientation() {
            Display reverseDisplay = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = reverseDisplay.getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Uses cameraId from the most recent open, which is 0 before any camera has been
            // opened.
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                // Adding 360 before the modulo keeps the result in 0..359 when degrees exceeds the
                // sensor orientation, e.g. sensor 90 at ROTATION_270 gives (90-270+360)%360 = 180.
                result = (info.orientation - degrees + 360) % 360;
            }
            return result;
        }

        /**
         * Synchronized on this Camera1, so concurrent callers queue here. It returns true at once
         * when a camera is already open and otherwise opens one on the camera thread.
         */
        public synchronized boolean openCamera2() {
            Logger.debug("DL.Camera1", "openCamera()");
            // A timeout is only logged and the open still goes ahead.
            if (!mConditionVariable.block(timeOutWaitingClose)) {
                Log.e("DL.Camera1", "openCamera():Timeout waiting camera to close!");
            }
            if (camera != null)
                return true;
            // On the camera thread itself, posting and then waiting would block the thread on its
            // own queue, so the open runs directly.
            if (Thread.currentThread() == mCameraBackgroundThread) {
                Log.w("DL.Camera1", "openCamera() called on background thread!");
                return openCameraSynchronous2();
            }
            CountDownLatch latch = new CountDownLatch(1);
            // One-element array that OpenCameraRunnable writes its outcome into for this waiting
            // thread to read.
            boolean[] result = new boolean[1];
            cameraBackgroundHandler(new OpenCameraRunnable(this, result, latch));
            Logger.debug("DL.Camera1", "Waiting for camera to open...");
            try {
                // The boolean from await is not checked; after a timeout result[0] is normally
                // still false, so the method returns false.
                latch.await(timeOutWaitingOpen, TimeUnit.MILLISECONDS);

                Log.e("DL.Camera1", "b[0]: " + result[0] + " this.mCamera:" + camera);

                // Both must hold: the runnable reported success and the camera field is set.
                return result[0] && camera != null;
            } catch (InterruptedException ex) {
                Log.e("DL.Camera1", "Timeout waiting for camera to open");
            }
            return false;
        }

        /**
         * Opens the camera on the background thread, stores whether it succeeded
         * and releases the latch.
         */
        public class OpenCameraRunnable implements Runnable {
            private boolean[] result;
            private CountDownLatch latch;
            private Camera1 owner;

            OpenCameraRunnable(Camera1 owner, boolean[] result, CountDownLatch latch) {
                this.owner = owner;
                this.result = result;
                this.latch = latch;
            }

            @Override
            public void run() {

                Log.e("DL.Camera1", "into run() method to open  Camera");
                long start = System.currentTimeMillis();
                result[0] = openCameraSynchronous2();
                Log.e("DL", "open camera cost " + (System.currentTimeMillis() - start) + " ms");
                Log.e("DL", "this.b[0]: " + result[0] + " Camera1.this.mcamera:" + Camera1.this.camera);
                // Counted down after result[0] is written, so the waiting thread sees the result
                // once await returns.
                latch.countDown();
            }
        }

        // Do the actual blocking work of openCamera(), must be called
        // within background thread
        private boolean openCameraSynchronous2() {
            // Walks the camera indices in order and keeps the first one that matches mCameraType
            // and opens; all of this runs under cameraLock.
            Logger.debug("DL.Camera1", "openCameraSynchronous()");
            synchronized (cameraLock) { // prevent race condition
                int numberOfCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    // With BackFacing, a CAMERA_FACING_FRONT index fails the second clause and is
                    // skipped; with FrontFacing, a back-facing index fails the first.
                    if ((info.facing != Camera.CameraInfo.CAMERA_FACING_BACK || mCameraType == CameraType.BackFacing)
                            && (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT || mCameraType == CameraType.FrontFacing)) {
                        Logger.debug("DL.Camera1", "mCamera = Camera.open(" + i + ")");
                        Log.e("camera", "===============" + i);
                        try {
                            // Camera.open throws when the device is in use; the catch below logs
                            // it, and the loop moves on to the next matching index.
                            camera = Camera.open(i);
                            if (camera != null) {
                                cameraId = i;
                                Camera.Parameters p = camera.getParameters();
                                supportedFlashModes = p.getSupportedFlashModes();
                                supportedFocusModes = p.getSupportedFocusModes();
                                Logger.debug("DL.Camera1", "mCamera.setPreviewCallBack(this)");
                                // Registers this object so that frames reach onPreviewFrame and
                                // the decode path.
                                camera.setPreviewCallback(this);
                                // Applies the stored resolution as part of every open.
                                setDecoderResolution2(mResolution);
                                // onMeasure sizes the view from the open camera's preview size, so
                                // a layout pass is requested on the main thread.
                                mRequestLayoutHandler.post(new LayoutRunnable(this));
                                break;
                            } else {
                                Log.e("DL.Camera1", "Could not open camera!");
                                // A null from Camera.open ends the search without trying the
                                // remaining indices.
                                return false;
                            }
                        } catch (Exception e) {
                            Log.e("DL.Camera1", "Camera.open(): " + e);
                        }
                    }
                }
                return camera != null;
            }
        }

        /**
         * Requests a new layout of the camera preview once the camera is open.
         */
        public class LayoutRunnable implements Runnable {
            private Camera1 camera;

            public LayoutRunnable(Camera1 camera) {
                this.camera = camera;
            }

            @Override
            public void run() {
                // Triggers onMeasure, which reads the preview size from the newly opened camera.
                camera.getPreviewView().requestLayout();
            }
        }

        public View getPreviewView() {
            if (cameraPreview == null)

                cameraPreview = new CameraPreview(cxt);

            return cameraPreview;
        }

        /**
         * Subclass of SurfaceView used for viewing camera preview.
         */
        public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

            private CameraPreview(Context context) {
                // Super SurfaceView
                super(context);

                // Stores the holder in the outer field that startCameraPreview2 passes to
                // setPreviewDisplay.
                surfaceHolder = getHolder();
                surfaceHolder.addCallback(this);
                // Push-buffer type is what the legacy camera preview needs on old Android
                // versions; newer versions set it on their own.
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                Logger.debug("DL.CameraPreview", "CameraPreview()");
            }

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
                int width = getMeasuredWidth(), height = getMeasuredHeight();
                // getPreviewSize2 opens the camera if needed, so measuring can block; when it
                // returns null, the size from super.onMeasure stays.
                PreviewSize previewSize = getPreviewSize2();
                if (previewSize != null) {
                    int previewWidth = previewSize.width;
                    int previewHeight = previewSize.height;

                    int orientation = getDisplayOrientation();
                    // At 90 or 270 degrees the preview is shown sideways, so its width and height
                    // are swapped before scaling.
                    if (orientation == 90 || orientation == 270) {
                        int tmp = previewWidth;
                        previewWidth = previewHeight;
                        previewHeight = tmp;
                    }

                    // scale the preview to cover the measured area, keeping its aspect ratio
                    int scaledWidth;
                    int scaledHeight;
                    // Compares aspect ratios by cross-multiplying, then scales the preview to
                    // cover the area. For 1080x1920 and a rotated 480x640 preview: 691200 <
                    // 921600, so the size becomes 480*1920/640 = 1440 by 1920.
                    if (width * previewHeight < height * previewWidth) {
                        scaledWidth = previewWidth * height / previewHeight;
                        scaledHeight = height;
                    } else {
                        scaledHeight = previewHeight * width / previewWidth;
                        scaledWidth = width;
                    }
                    setMeasuredDimension(scaledWidth, scaledHeight);
                    // Centers the oversized view by shifting it; in the example above tx =
                    // (1080-1440)/2 = -180 and ty = 0, so both sides are cropped equally.
                    float tx = (width - scaledWidth) / 2.0F;
                    float ty = (height - scaledHeight) / 2.0F;
                    this.setTranslationX(tx);
                    this.setTranslationY(ty);
                }
            }

            /**
             * Called when the surface is created; starts the preview if it was
             * requested.
             * 
             * @param holder
             *            SurfaceHolder used for camera preview.
             */
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.debug("DL.CameraPreview", "surfaceCreated()");
                mSurfaceCreated = true;
                // Starts a preview that was requested before the surface existed.
                isStartCameraPreview();
            }

            /**
             * Called when the surface format or size changes.
             */
            public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
                Logger.debug("DL.CameraPreview", "surfaceChanged(" + w + ", " + h + ")");
            }

            /**
             * Called when SurfaceHolder is destroyed.
             */
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.debug("DL.CameraPreview", "surfaceDestroyed");
                mSurfaceCreated = false;
                // Stopping here also releases the camera, so the camera is freed whenever the
                // preview surface goes away.
                stopCameraPreview2(syncOn);
            }
        }

        /**
         * 
         * @param res
         *            Set up the resolution of camera decoder
         */
        public void setDecoderResolution2(Resolution res) {
            Logger.debug("DL.Camera1", "setDecoderResolution(" + res + ")");
            // Stored even while the camera is closed, so the next open applies it.
            mResolution = res;
            if (camera != null) {
                try {
                    PreviewSize size = setResolution(res);
                    // The size set on the camera comes from SizeSelector.selectPreviewSize; the
                    // requested size is only logged.
                    PreviewSize best = SizeSelector.selectPreviewSize(camera, size.width, size.height);
                    Camera.Parameters p = camera.getParameters();
                    Logger.debug("DL.Camera1", "p.setPreviewSize(" + size.width + ", " + size.height + ")");
                    p.setPreviewSize(best.width, best.height);
                    camera.setParameters(p);
                    try {
                        // The picture size has its own try block, so a rejection there keeps the
                        // preview size already applied.
                        p.setPictureSize(best.width, best.height);
                        camera.setParameters(p);
                    } catch (Exception e) {
                        Log.e("DL.Camera1", "Could not set picture size to match preview size: " + e);
                    }
                } catch (Exception ex) {
                    Log.e("DL.Camera1", "setDecoderResolution(" + res + "):" + ex);
                }
            }
        }

        /**
         * Lets onPreviewFrame resume handing frames to the decoder.
         */
        public void clearAutoFocusing() {
            autoFocusing = false;
        }

        /**
         * Non-null while a decode is in flight; it is cleared in onPostExecute or onCancelled, so
         * at most one decode runs at a time.
         */
        private AsyncTask<FrameData, Void, SymbologyData> decodeTask;

        private boolean isDecodeRunning() {
            return decodeTask != null;
        }

        public void onPreviewFrame(byte[] data, Camera camera_) {
            // Frames from any other Camera object than the current one are ignored.
            if (camera == camera_) {
                if (decodingEnabled && !isDecodeRunning()) {
                    if (autoFocusing) {
                        Logger.verbose("DL.Camera1", "onPreviewFrame(): Dropping frame while auto focusing");
                    } else {
                        try {
                            // Holding cameraLock means the camera cannot be released between
                            // reading its preview size and starting the task.
                            synchronized (cameraLock) { // prevent race condition
                                startDecode(data);
                            }
                        } catch (Exception e) {
                            Logger.verbose("DL.Camera1", "onPreviewFrame.startDecode():" + e);
                        }
                    }
                } else {
                    Logger.verbose("DL.Camera1", "startDecoding:" + decodingEnabled);
                }
            }
        }

        public void startDecode(byte[] data) {
            if (decodingEnabled && !isDecodeRunning()) {
                // The frame dimensions are read from the live camera parameters for each frame, so
                // they match the preview size in use.
                Camera.Size size = camera.getParameters().getPreviewSize();
                FrameData frameData = new FrameData();
                frameData.data = data;
                frameData.width = size.width;
                frameData.height = size.height;
                // doInBackground runs on an AsyncTask worker thread; onPostExecute and onCancelled
                // run on the main thread.
                decodeTask = new AsyncTask<FrameData, Void, SymbologyData>() {
                    @Override
                    protected SymbologyData doInBackground(FrameData... params) {
                        if (params.length > 0) {
                            FrameData mFrameData = params[0];
                            return DecodeEngine.startDecode(mFrameData.data, mFrameData.width, mFrameData.height);
                        }
                        return null;
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        decodeTask = null;
                    }

                    @Override
                    protected void onPostExecute(SymbologyData symbologyData) {
                        super.onPostExecute(symbologyData);
                        // Cleared first, so after a null or empty result the next frame starts a
                        // new decode.
                        decodeTask = null;

                        if (symbologyData != null && !TextUtils.isEmpty(symbologyData.getData())) {
                            Log.e("result====", Arrays.toString(symbologyData.getBytes()));
                            // Decoding stops before the callback, so each startDecoding delivers
                            // one result; calling startDecoding again scans for the next code.
                            stopDecoding();
                            previewFrameCallBack.receivedDecodedData(symbologyData);
                        }
                    }
                };
                decodeTask.execute(frameData);
            }
        }

        /**
         * Returns null when the camera cannot be opened or its parameters throw, and otherwise the
         * preview size in use.
         */
        public PreviewSize getPreviewSize2() {
            if (!openCamera2()) {
                return null;
            }
            try {
                Camera.Size result = camera.getParameters().getPreviewSize();
                return new PreviewSize(result.width, result.height);
            } catch (Exception e) {
                // just fall through
            }
            return null;
        }

    }

    /**
     * Preview frame handed to the decode task.
     */
    public class FrameData {
        /**
         * Private fields are readable from the enclosing DecoderLibrary code, which fills them in
         * startDecode and reads them in doInBackground.
         */
        private byte[] data;
        private int width;
        private int height;
    }

    /**
     * Immutable width and height pair used for target and chosen preview sizes.
     */
    public static class PreviewSize {
        public final int width;
        public final int height;

        public PreviewSize(int w, int h) {
            width = w;
            height = h;
        }

        public String toString() {
            return width + "x" + height;
        }

        /**
         * Two sizes are equal when both width and height match, e.g. 640x480 equals a separately
         * built 640x480.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof PreviewSize)) {
                return false;
            }
            PreviewSize that = (PreviewSize) o;
            return that != null && this.width == that.width && this.height == that.height;
        }
    }

    /**
     * Receives the decoded data.
     */
    public interface DecoderLibraryCallBack {
        /**
         * Called on the main thread with a non-empty result, after decoding has already been
         * stopped.
         */
        public void receivedDecodedData(SymbologyData object);

        public void receivedDecodedData(String data);
    }

}
