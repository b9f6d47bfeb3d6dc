package com.renlera.powersafe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class QRCamera {

    private static CameraDevice device;
    private static CameraCaptureSession session;
    private static CaptureRequest.Builder repeating;
    private static Rect activeArray;
    private static HandlerThread thread;
    private static Handler handler;
    private static ImageReader reader;
    private static View shown;
    private static byte[] buf;
    /**
     * Written by start and stop and read from posted runnables and camera callbacks. Clearing it
     * stops the permission polling and a late onOpened.
     */
    private static volatile boolean wanted;
    private static long lastFrame;

    /**
     * Upper bound for the frame size, replaced by each start.
     */
    private static int width = 1280;
    private static int height = 720;

    private static final int REQUEST = 20819;

    public static void start(final View view, int w, int h) {
        wanted = true;
        width = w;
        height = h;
        shown = view;
        final Context ctx = view.getContext();
        view.post(new Runnable() { public void run() {
            if (granted(ctx)) {
                open(ctx);
            } else {
                if (ctx instanceof Activity) {
                    ((Activity) ctx).requestPermissions(
                        new String[] {Manifest.permission.CAMERA}, REQUEST);
                }
                // Polling also runs when no dialog could be requested, so a missing grant still
                // ends in an error message.
                waitForPermission(view, ctx, 0);
            }
        }});
    }

    private static boolean granted(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    private static void waitForPermission(final View view, final Context ctx,
                                          final int tries) {
        view.postDelayed(new Runnable() { public void run() {
            if (!wanted) return;
            if (granted(ctx)) {
                open(ctx);
            } else if (tries > 60) {
                onError("PowerSafe needs the camera to scan the code. Allow it in "
                    + "Settings, or paste the link instead.");
            } else {
                waitForPermission(view, ctx, tries + 1);
            }
        }}, 500);
    }

    private static synchronized void open(Context ctx) {
        // Both start and the permission poll can reach here. The reader stands from here until
        // stop, so the guard keeps this to a single open while the camera is still opening.
        if (!wanted || device != null || reader != null) return;
        try {
            // The handler thread is created once and reused by later starts.
            if (thread == null) {
                thread = new HandlerThread("qrcamera");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            final CameraManager mgr = (CameraManager)
                ctx.getSystemService(Context.CAMERA_SERVICE);
            String chosen = null;
            // Used when the camera reports no orientation.
            int sensor = 90;
            for (String id : mgr.getCameraIdList()) {
                CameraCharacteristics cc = mgr.getCameraCharacteristics(id);
                Integer lens = cc.get(CameraCharacteristics.LENS_FACING);
                // The first back-facing camera in id order is taken.
                if (lens == null || lens != CameraCharacteristics.LENS_FACING_BACK) continue;
                activeArray = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Integer o = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (o != null) sensor = o;
                chosen = id;
                break;
            }
            if (chosen == null) {
                onError("This device has no rear camera. Paste the link instead.");
                return;
            }
            CameraCharacteristics cc = mgr.getCameraCharacteristics(chosen);
            Size size = largestWithin(cc, width, height);
            // Throttle large frames harder so decoding keeps up.
            final long minGap = size.getWidth() * (long) size.getHeight() > 3000000 ? 200 : 80;
            final int sensorOrientation = sensor;
            // Two buffers let a new frame queue while one is still being read.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) {
                    Image image = null;
                    try {
                        // Older queued frames are dropped so decoding always sees the newest one.
                        image = r.acquireLatestImage();
                        if (image == null) return;
                        long now = System.currentTimeMillis();
                        if (now - lastFrame < minGap) return;
                        lastFrame = now;
                        // Only the Y (luminance) plane is passed on. Rows can be wider than the
                        // image, so the stride goes with it.
                        Image.Plane p = image.getPlanes()[0];
                        ByteBuffer bb = p.getBuffer();
                        int n = bb.remaining();
                        // The buffer is reused across frames, so onFrame must not keep it after
                        // returning.
                        if (buf == null || buf.length != n) buf = new byte[n];
                        bb.get(buf);
                        onFrame(buf, image.getWidth(), image.getHeight(),
                            p.getRowStride(), upright(sensorOrientation));
                    } catch (Exception e) {
                        // A bad frame is simply skipped.
                    } finally {
                        // Unclosed images fill the reader's two slots and frame delivery stops.
                        if (image != null) image.close();
                    }
                }
            }, handler);
            mgr.openCamera(chosen, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice d) {
                    synchronized (QRCamera.class) {
                        // If stop ran while the camera was opening, the late device is closed
                        // instead of kept.
                        if (!wanted) { d.close(); return; }
                        device = d;
                    }
                    startSession();
                }
                public void onDisconnected(CameraDevice d) {
                    d.close();
                    stop();
                }
                public void onError(CameraDevice d, int code) {
                    d.close();
                    stop();
                    QRCamera.onError("The camera could not be opened (error " + code + ").");
                }
            }, handler);
        } catch (SecurityException e) {
            stop();
            onError("PowerSafe is not allowed to use the camera.");
        } catch (Exception e) {
            stop();
            onError("The camera could not be opened: " + e.getMessage());
        }
    }

    private static Size largestWithin(CameraCharacteristics cc, int maxW, int maxH) {
        StreamConfigurationMap map = cc.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Fallback when there is no map or no size fits. It is returned even if it exceeds the
        // bound. With a 1280x720 bound and sizes 1920x1080, 1280x720 and 640x480, 1280x720 wins.
        Size best = new Size(1280, 720);
        long bestPixels = 0;
        if (map == null) return best;
        for (Size s : map.getOutputSizes(ImageFormat.YUV_420_888)) {
            long pixels = s.getWidth() * (long) s.getHeight();
            if (pixels > bestPixels && s.getWidth() <= maxW && s.getHeight() <= maxH) {
                best = s;
                bestPixels = pixels;
            }
        }
        return best;
    }

    /** Rotation that turns the sensor image upright for the current display rotation. */
    private static int upright(int sensorOrientation) {
        int display = 0;
        View v = shown;
        if (v != null && v.getDisplay() != null) {
            display = v.getDisplay().getRotation();
        }
        // Display rotation 0–3 becomes degrees. With sensor 90 and rotation 3: 90 − 270 = −180,
        // which normalizes to 180.
        display = display * 90;
        int rotation = sensorOrientation - display;
        return ((rotation % 360) + 360) % 360;
    }

    private static synchronized void startSession() {
        if (device == null || reader == null) return;
        try {
            final CaptureRequest.Builder rb = device.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW);
            rb.addTarget(reader.getSurface());
            rb.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            device.createCaptureSession(Arrays.asList(reader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession s) {
                    synchronized (QRCamera.class) {
                        // If stop cleared the device during configuration, the session is closed
                        // and not kept.
                        if (device == null) { s.close(); return; }
                        session = s;
                        repeating = rb;
                    }
                    try {
                        s.setRepeatingRequest(rb.build(), null, handler);
                    } catch (Exception e) {
                        onError("The camera would not start: " + e.getMessage());
                    }
                }
                public void onConfigureFailed(CameraCaptureSession s) {
                    onError("The camera would not start.");
                }
            }, handler);
        } catch (Exception e) {
            onError("The camera would not start: " + e.getMessage());
        }
    }

    public static void focusAt(final float nx, final float ny) {
        // Taps before the first open are ignored.
        if (handler == null) return;
        handler.post(new Runnable() { public void run() {
            synchronized (QRCamera.class) {
                if (session == null || repeating == null || activeArray == null) return;
                try {
                    int w = activeArray.width();
                    int h = activeArray.height();
                    // The region is a square whose side is 20% of the shorter sensor side. On
                    // 4000x3000, half is 300 and the side is 600.
                    int half = Math.min(w, h) / 10;
                    int cx = activeArray.left + (int) (nx * w);
                    int cy = activeArray.top + (int) (ny * h);
                    // nx and ny are 0..1 fractions of the active array, used as is. The square is
                    // clamped so it stays inside the array.
                    int left = Math.max(activeArray.left, Math.min(cx - half, activeArray.right - half * 2));
                    int top = Math.max(activeArray.top, Math.min(cy - half, activeArray.bottom - half * 2));
                    MeteringRectangle[] region = new MeteringRectangle[] {
                        new MeteringRectangle(left, top, half * 2, half * 2,
                            MeteringRectangle.METERING_WEIGHT_MAX - 1)};
                    // Switching from continuous to single AF keeps focus at the tapped spot after
                    // the scan.
                    repeating.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                    repeating.set(CaptureRequest.CONTROL_AF_REGIONS, region);
                    repeating.set(CaptureRequest.CONTROL_AE_REGIONS, region);
                    // Cancel, then start, then IDLE for the repeating request, so the trigger is
                    // sent once and not with every frame.
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                    session.capture(repeating.build(), null, handler);
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                    session.capture(repeating.build(), null, handler);
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    session.setRepeatingRequest(repeating.build(), null, handler);
                } catch (Exception e) {
                }
            }
        }});
    }

    public static synchronized void stop() {
        // Clearing this first makes a camera open that is still in flight close itself when it
        // arrives.
        wanted = false;
        repeating = null;
        if (session != null) { session.close(); session = null; }
        if (device != null) { device.close(); device = null; }
        if (reader != null) { reader.close(); reader = null; }
    }

    static native void onFrame(byte[] y, int width, int height, int rowStride, int rotation);

    static native void onError(String message);
}
