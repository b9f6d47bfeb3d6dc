/* Stand-in for the phone's rear camera. It adds one back-facing camera to the CameraManager
 * (sensor orientation 90, active array 4000x3000, YUV_420_888 at 1920x1080, 1280x720 and
 * 640x480). A picture held in front of it goes, a frame at a time, to the surfaces of the current
 * repeating request: scaled evenly and centred on white, in a Y plane whose rows are padded.
 * Its two shadows are named in robolectric.properties: the capture session keeps the last
 * repeating request, and the reader's images get the planes that Robolectric leaves out. */
package com.renlera.powersafe.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class RearCamera {

    /** Bytes past the frame's width in each row of the Y plane. */
    private static final int PAD = 64;

    private static volatile byte[] picture;
    private static volatile int pictureWidth, pictureHeight;
    private static volatile CaptureRequest repeating;

    public static void install(Context ctx) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(cc);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        ((ShadowCameraManager) Shadow.extract(ctx.getSystemService(CameraManager.class)))
            .addCamera("0", cc);
        picture = null;
        repeating = null;
    }

    /** Holds a picture (luminance, a byte a pixel, rows {@code width} apart) before the lens. */
    public static void hold(byte[] luminance, int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
        picture = luminance;
    }

    /** The last repeating request of the open session, or null. */
    public static CaptureRequest repeating() { return repeating; }

    /** The camera takes a frame: each surface of the repeating request gets one. */
    public static void frame() {
        CaptureRequest r = repeating;
        if (r == null) return;
        for (Surface surface : r.getTargets()) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Override @Implementation
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            repeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Override @Implementation
        protected void close() {
            repeating = null;
            super.close();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        /** Plane 0 is the held picture's luminance; the chroma planes are grey. */
        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) {
            int w = getWidth(), h = getHeight(), stride = w + PAD;
            byte[] y = new byte[stride * h];
            Arrays.fill(y, (byte) 255);
            byte[] p = picture;
            if (p != null) {
                int pw = pictureWidth, ph = pictureHeight;
                double scale = Math.min(w / (double) pw, h / (double) ph);
                int sw = (int) (pw * scale), sh = (int) (ph * scale);
                int left = (w - sw) / 2, top = (h - sh) / 2;
                for (int r = 0; r < sh; r++) {
                    for (int c = 0; c < sw; c++) {
                        y[(top + r) * stride + left + c] =
                            p[(int) (r / scale) * pw + (int) (c / scale)];
                    }
                }
            }
            byte[] chroma = new byte[stride / 2 * h / 2];
            Arrays.fill(chroma, (byte) 128);
            Class<?> plane = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] planes = (Object[]) Array.newInstance(plane, count);
            for (int i = 0; i < count; i++) {
                planes[i] = ReflectionHelpers.callConstructor(plane,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, i == 0 ? stride : stride / 2),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(i == 0 ? y : chroma)));
            }
            return planes;
        }
    }
}
