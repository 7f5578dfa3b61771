/*
 * Runs MainActivity under Robolectric against a camera that replays a picture, and checks the
 * value on screen. It covers semi-planar, planar and padded frames, the light-digits mode, pause
 * and resume, camera choice, the frame-rate read-out and the permission paths. The static helpers
 * launch, restart and leaveAndComeBack are shared with ControlsTest, and each of them leaves
 * frames to run before a value can be shown.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import jp.gr.java_conf.coskx.ddreader2.standin.StandInCamera;
import jp.gr.java_conf.coskx.ddreader2.standin.Start;
import jp.gr.java_conf.coskx.ddreader2.trial.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted or reported by the tests; the refusal test shows one denied entry is enough for the
     * quit screen.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static ActivityController<MainActivity> launch(boolean planar, int frames) {
        // Start.launch shows the picture in the planar or semi-planar format; the loop then runs
        // the requested number of frames.
        ActivityController<MainActivity> controller = Start.launch("samples/display.png", planar);
        for (int i = 0; i < frames; i++) {
            StandInCamera.frame();
        }
        return controller;
    }

    /** The app closed and started again, as a user does, with the camera showing the same picture. */
    static MainActivity restart(ActivityController<MainActivity> controller) {
        // Full teardown runs onPause, which saves the settings the new activity then reads in
        // onCreate.
        controller.pause().stop().destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view connects only once its surface exists, so the new activity needs one.
        Start.createSurface(activity);
        return activity;
    }

    /** The app left and brought back, as a user does; two frames run once it is back. */
    static void leaveAndComeBack(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        // Cleared so that every request seen afterwards belongs to the new connection.
        StandInCamera.repeating.clear();
        controller.start().resume();
        StandInCamera.frame();
        StandInCamera.frame();
    }

    static MainActivity start(boolean planar, int frames) {
        return launch(planar, frames).get();
    }

    @Test
    public void readsTheDisplayFromSemiPlanarFrames() {
        assertEquals("-12.34", Start.shown(start(false, 3), R.id.value));
    }

    @Test
    public void readsTheDisplayFromPlanarFrames() {
        assertEquals("-12.34", Start.shown(start(true, 3), R.id.value));
    }

    @Test
    public void readsTheDisplayFromPlanarFramesWithPaddedRows() {
        MainActivity activity = Start.launch("samples/display.png", true).get();
        // Set after launch and before the first frame, so every frame read has 64 bytes of padding
        // per row.
        StandInCamera.rowPadding = 64;
        StandInCamera.frame();
        StandInCamera.frame();
        assertEquals("-12.34", Start.shown(activity, R.id.value));
    }

    @Test
    public void readsLightDigitsOnDarkInTheLightDigitsMode() throws IOException {
        nu.pattern.OpenCV.loadLocally();
        Mat picture = Imgcodecs.imread("samples/display.png");
        // Inverting makes the digits light on a dark background.
        Core.bitwise_not(picture, picture);
        File inverted = File.createTempFile("inverted", ".png");
        Imgcodecs.imwrite(inverted.getPath(), picture);
        MainActivity activity = Start.launch(inverted.getPath(), false).get();
        StandInCamera.frame();
        StandInCamera.frame();
        // In the default mode the inverted picture does not read as the display's value.
        assertNotEquals("-12.34", Start.shown(activity, R.id.value));
        Button colorMode = activity.findViewById(R.id.colorMode);
        colorMode.performClick();
        assertEquals("Light digits", colorMode.getText().toString());
        StandInCamera.frame();
        assertEquals("-12.34", Start.shown(activity, R.id.value));
    }

    @Test
    public void pausingClosesTheCameraAndResumingOpensItAgain() throws IOException {
        ActivityController<MainActivity> controller = launch(false, 1);
        JavaCamera2ViewExp view = controller.get().findViewById(R.id.camera_view);
        controller.pause();
        // Pausing leaves none of the three camera fields set.
        for (String part : new String[]{"cameraDevice", "captureSession", "imageReader"}) {
            assertNull(part, ReflectionHelpers.getField(view, part));
        }

        // Resumed without a stop, the camera reads what it shows now: a blank picture.
        File blank = File.createTempFile("blank", ".png");
        Imgcodecs.imwrite(blank.getPath(), new Mat(960, 720, CvType.CV_8UC3, Scalar.all(255)));
        StandInCamera.show(blank.getPath(), false);
        StandInCamera.repeating.clear();
        controller.resume();
        StandInCamera.frame();
        assertEquals("", Start.shown(controller.get(), R.id.value));
    }

    @Test
    public void leavingAsTheCameraOpensAndComingBackShowsTheDisplay() {
        // Stopped while the camera thread may still be building the session from onOpened.
        ActivityController<MainActivity> controller = Start.launch("samples/display.png", false);
        leaveAndComeBack(controller);
        assertEquals("-12.34", Start.shown(controller.get(), R.id.value));
    }

    @Test
    public void connectsTheCameraSetByIndexAndTakesEachCamerasOwnSizes() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(PERMISSIONS);
        StandInCamera.install(application);
        StandInCamera.show("samples/display.png", false);
        // A front camera, "1", that offers only 640x480.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(front);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, StandInCamera.ACTIVE_ARRAY);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf(application.getSystemService(CameraManager.class)).addCamera("1", front);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JavaCamera2ViewExp view = controller.get().findViewById(R.id.camera_view);
        // Chosen before the surface exists, so the first connection opens camera "1".
        view.setCameraIndex(1);
        Start.createSurface(controller.get());
        // A frame width of 480 shows that the front camera's own sizes were taken rather than the
        // back camera's.
        assertEquals(480, (int) ReflectionHelpers.getField(view, "mFrameWidth"));
        StandInCamera.target();

        // After switching back, leaving and returning reconnects to the back camera, and its
        // display is read again.
        view.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        leaveAndComeBack(controller);
        assertEquals("-12.34", Start.shown(controller.get(), R.id.value));
    }

    @Test
    public void showsTheFrameRateOnceTwoWindowsHavePassed() {
        // After 25 frames no rate is shown yet; one more frame makes it appear with two decimals.
        MainActivity activity = start(false, 25);
        assertEquals("", Start.shown(activity, R.id.fps));
        StandInCamera.frame();
        assertTrue(Start.shown(activity, R.id.fps).matches("\\d+\\.\\d\\d fps"));
    }

    /**
     * Permissions are not granted here; rationale decides whether the CAMERA rationale is due.
     */
    private static MainActivity startWithoutPermissions(boolean rationale) {
        StandInCamera.install(org.robolectric.RuntimeEnvironment.getApplication());
        StandInCamera.show("samples/display.png", false);
        PackageManager packageManager = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void grantingTheRequestStartsTheCamera() {
        MainActivity activity = startWithoutPermissions(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asked for the permissions as soon as it started.
        assertEquals(200, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(200, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant, a surface and two frames are enough to read the display.
        Start.createSurface(activity);
        StandInCamera.frame();
        StandInCamera.frame();
        assertEquals("-12.34", Start.shown(activity, R.id.value));
    }

    @Test
    public void aRationaleExplainsAndAsksAgainOnOk() {
        MainActivity activity = startWithoutPermissions(true);
        // With a rationale due, the app explains first and asks nothing yet.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_Title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Refused again while a rationale is still due: explained once more.
        dialog.dismiss();
        activity.onRequestPermissionsResult(200, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A new dialog is shown, not the one dismissed above.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    }

    @Test
    public void refusedForGoodShowsTheQuitScreen() {
        MainActivity activity = startWithoutPermissions(false);
        // CAMERA refused with no rationale due leads to the quit screen even though storage was
        // granted.
        activity.onRequestPermissionsResult(200, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.findViewById(R.id.needquit_text));
    }
}
