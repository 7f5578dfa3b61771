/*
 * Stand-in for the phone's back camera, on the test class path only (Robolectric plays the phone).
 * install() registers a back camera (sensor orientation 90, output sizes, active array, AE/AF
 * regions, FPS ranges) with Robolectric's camera manager; show() turns a picture into the
 * YUV_420_888 planes of a 960x720 sensor frame, semi-planar NV21 (pixel stride 2) or planar I420
 * (pixel stride 1), with rowPadding bytes after each row but the last; frame() posts one frame on the app's own ImageReader surface and waits until the
 * app's listener has handled it. The shadows open the camera the way a camera does, after the call
 * that asked for it has returned (Robolectric's opens at once on the caller's handler), hand the
 * planes to the app's Image and complete a single capture.
 */
package jp.gr.java_conf.coskx.ddreader2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class StandInCamera {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 720;
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);

    private static byte[] yuv;
    private static boolean planar;
    public static int rowPadding;
    /** Every request the app sent with setRepeatingRequest, and the single captures, in order. */
    public static final List<CaptureRequest> repeating = new ArrayList<>();
    public static final List<CaptureRequest> captures = new ArrayList<>();

    private StandInCamera() {
    }

    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 24)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(WIDTH, HEIGHT))
                .addOutputSize(new Size(640, 480))
                .build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        repeating.clear();
        captures.clear();
        rowPadding = 0;
    }

    /**
     * The picture, as the user would see it on the portrait screen, is scaled to the 720x960
     * preview and turned to the sensor's orientation.
     */
    public static void show(String pictureFile, boolean planarLayout) {
        nu.pattern.OpenCV.loadLocally();
        Mat picture = Imgcodecs.imread(pictureFile);
        if (picture.empty()) {
            throw new IllegalArgumentException("cannot read picture " + pictureFile);
        }
        Imgproc.resize(picture, picture, new org.opencv.core.Size(HEIGHT, WIDTH));
        Core.rotate(picture, picture, Core.ROTATE_90_COUNTERCLOCKWISE);
        Mat i420 = new Mat();
        Imgproc.cvtColor(picture, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] bytes = new byte[(int) i420.total()];
        i420.get(0, 0, bytes);
        picture.release();
        i420.release();
        yuv = bytes;
        planar = planarLayout;
    }

    /** The surface the app asked the camera to fill, once its capture session is running. */
    public static Surface target() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (repeating) {
                if (!repeating.isEmpty()) {
                    return repeating.get(repeating.size() - 1).getTargets().iterator().next();
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        throw new IllegalStateException("the app started no capture session");
    }

    public static void frame() {
        Surface surface = target();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        idleCameraThread();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the app's camera thread has handled everything posted to it. */
    public static void idleCameraThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** A direct buffer holding rows of width bytes, stride bytes apart, with no padding after the last. */
    private static ByteBuffer rows(byte[] bytes, int offset, int width, int rows, int stride) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(stride * (rows - 1) + width);
        for (int row = 0; row < rows; row++) {
            buffer.position(row * stride);
            buffer.put(bytes, offset + row * width, width);
        }
        return buffer.position(0);
    }

    static Image.Plane[] planes() {
        int ySize = WIDTH * HEIGHT;
        int cSize = ySize / 4;
        Image.Plane y = plane(rows(yuv, 0, WIDTH, HEIGHT, WIDTH + rowPadding), WIDTH + rowPadding, 1);
        if (planar) {
            int stride = WIDTH / 2 + rowPadding;
            return new Image.Plane[]{y, plane(rows(yuv, ySize, WIDTH / 2, HEIGHT / 2, stride), stride, 1),
                    plane(rows(yuv, ySize + cSize, WIDTH / 2, HEIGHT / 2, stride), stride, 1)};
        }
        // NV21: V and U interleaved in one buffer, V first; the U plane starts one byte later.
        byte[] vu = new byte[2 * cSize];
        for (int i = 0; i < cSize; i++) {
            vu[2 * i] = yuv[ySize + cSize + i];
            vu[2 * i + 1] = yuv[ySize + i];
        }
        ByteBuffer both = rows(vu, 0, WIDTH, HEIGHT / 2, WIDTH + rowPadding);
        ByteBuffer v = both.duplicate().limit(both.capacity() - 1).slice();
        ByteBuffer u = both.duplicate().position(1).slice();
        return new Image.Plane[]{y, plane(u, WIDTH + rowPadding, 2), plane(v, WIDTH + rowPadding, 2)};
    }

    @Implements(CameraManager.class)
    public static class ShadowOpeningCameraManager extends ShadowCameraManager {
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                                                         Executor executor, int clientUid, int oomScoreOffset) {
            Handler main = new Handler(Looper.getMainLooper());
            return super.openCameraDeviceUserAsync(cameraId, callback,
                    command -> main.post(() -> executor.execute(command)), clientUid, oomScoreOffset);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return planes();
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            synchronized (repeating) {
                repeating.add(request);
            }
            return 1;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            synchronized (repeating) {
                captures.add(request);
            }
            handler.post(() -> callback.onCaptureCompleted(session, request, null));
            return 1;
        }
    }
}
