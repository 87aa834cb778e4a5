/*
 * Checks that CameraActivity lists each stored cookie with its state and takes a picture when the
 * service reports a key press. It also checks that a disconnect updates a row in place, and that
 * pausing the screen leaves camera mode. openCamera calls the preview surface's callbacks itself,
 * as the system would when the surface appears. Pictures are counted as IMG_*.jpg files in the
 * app's external pictures directory. CookieUtils.isCameraOn shows whether camera mode is active.
 */
package com.talvovia.icookie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CameraTest extends AppTestBase {

    private static final String MAC_ON = "D0:5F:B8:AA:00:01";
    private static final String MAC_OFF = "D0:5F:B8:AA:00:02";

    private CookieService service;

    @Before
    public void setUp() {
        // Robolectric's camera list is given one back-facing camera, id 0, rotated 90 degrees,
        // before any screen opens.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        addCookie(MAC_ON, "iCookie2_on");
        addCookie(MAC_OFF, "iCookie2_off");
        // The second cookie is set to disconnected after being added, giving one row in each
        // state.
        CookieDatabase.getInstance(app).setConnectState(MAC_OFF, ConnectionState.DISCONNECTED);

        service = startCookieService();
    }

    /** Opens the screen and lets the system create its preview surface. */
    private ActivityController<CameraActivity> openCamera() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.surfaceview);
        // Each callback registered on the fake holder gets surfaceCreated; the idle afterwards
        // runs what they posted.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Builds a fresh row view, assuming each row is itself a TextView.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private File[] pictures(CameraActivity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // listFiles returns null when the directory can't be listed, so an empty array is returned
        // instead.
        File[] files = dir.listFiles((d, name) -> name.startsWith("IMG_") && name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void keyPressTakesPictureAndCookieStatesShown() {
        CameraActivity activity = openCamera().get();
        assertTrue(CookieUtils.isCameraOn.get());

        ListView list = (ListView) activity.findViewById(R.id.listview_cookies);
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow the order the cookies were added, each shown as name and state.
        assertEquals("iCookie2_on: Connected", rowText(list, 0));
        assertEquals("iCookie2_off: Disconnected", rowText(list, 1));

        // The cookie's key press reaches the service as a found device.
        service.onImmediateAlertChange(MAC_ON);
        ShadowLooper.idleMainLooper();

        // One key press leaves exactly one saved picture.
        assertEquals(1, pictures(activity).length);
        assertEquals(app.getString(R.string.camera_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button_set_image).isEnabled());
    }

    @Test
    public void stateChangeReplacesRowAndLeavingEndsCameraMode() {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.listview_cookies);

        // The connected cookie drops while the camera runs: its row changes, no row is added.
        service.onDisconnected(MAC_ON, 0);
        ShadowLooper.idleMainLooper();
        // The count stays at 2, so the dropped cookie's row was replaced, not appended.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("iCookie2_on: Disconnected", rowText(list, 0));

        controller.pause();
        ShadowLooper.idleMainLooper();
        // Pausing the screen clears the camera flag. The key press that follows then saves no
        // picture.
        assertFalse(CookieUtils.isCameraOn.get());
        service.onImmediateAlertChange(MAC_OFF);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pictures(activity).length);
    }
}
