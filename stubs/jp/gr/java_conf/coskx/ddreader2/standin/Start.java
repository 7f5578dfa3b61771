/*
 * The start command's launcher (see README), on the test class path only: runs MainActivity in
 * Robolectric the way a phone starts it (permissions granted, the surface created), with the
 * stand-in camera showing the picture named by -Dpicture, lets frames run and prints what the
 * screen shows.
 */
package jp.gr.java_conf.coskx.ddreader2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.gr.java_conf.coskx.ddreader2.JavaCamera2ViewExp;
import jp.gr.java_conf.coskx.ddreader2.MainActivity;
import jp.gr.java_conf.coskx.ddreader2.trial.R;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static ActivityController<MainActivity> launch(String picture, boolean planar) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandInCamera.install(application);
        StandInCamera.show(picture, planar);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createSurface(controller.get());
        return controller;
    }

    /** Robolectric fires no SurfaceHolder callbacks, so the phone's part is played here. */
    public static void createSurface(Activity activity) {
        JavaCamera2ViewExp view = activity.findViewById(R.id.camera_view);
        StandInCamera.repeating.clear();
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        ShadowLooper.idleMainLooper();
    }

    public static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        String picture = System.getProperty("picture", "samples/display.png");
        MainActivity activity = launch(picture, false).get();
        for (int i = 0; i < Integer.getInteger("frames", 60); i++) {
            StandInCamera.frame();
        }
        System.out.println("value: " + shown(activity, R.id.value));
        System.out.println("frame rate: " + shown(activity, R.id.fps));
    }
}
