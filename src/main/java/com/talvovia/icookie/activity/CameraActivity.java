/*
 * Runs a live preview from camera 0 on a SurfaceView and saves each shot as a JPEG in the app's
 * external pictures folder, announcing camera mode to the rest of the app by broadcasts. onResume
 * opens the camera, registers cookieReceiver and then sends ACTION_CAMERA_START; onPause sends
 * ACTION_CAMERA_STOP, unregisters the receiver and releases the camera. The preview starts once
 * both the camera is open and the surface exists, whichever of the two comes last, as tracked by
 * camera and surfaceReady. The shutter button and cookie events both go through takePicture, whose
 * callback restarts the preview; the set-image button broadcasts the last saved path for a chosen
 * cookie.
 */
package com.talvovia.icookie.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovia.icookie.CookieParcel;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.camera.RotateImageButton;
import com.talvovia.icookie.camera.RotateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Camera preview with a shutter. While it is in front the cookies are in camera mode: a cookie key
 * press takes a picture instead of calling the app, and their states are shown here. The last
 * picture can be set as a cookie's image.
 */
public class CameraActivity extends ServiceAlertActivity implements SurfaceHolder.Callback, RotateListener {

    /**
     * The same index is passed to open and to getCameraInfo, so the orientation math uses the
     * facing and mounting angle of the camera that was actually opened.
     */
    private static final int CAMERA_ID = 0;

    private Camera camera;
    /**
     * Filled in onResume; facing and orientation are read again in takePicture to set the JPEG
     * rotation.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private SurfaceHolder surfaceHolder;
    /**
     * Lets onResume start the preview when the surface came first; surfaceCreated covers the
     * opposite order.
     */
    private boolean surfaceReady;
    /** True while the preview runs; a picture can be taken only then. */
    private boolean previewing;

    private RotateImageButton shutterButton;
    private Button setImageButton;
    private OrientationEventListener orientationListener;
    /**
     * Last snapped device rotation, one of 0, 90, 180 or 270. It is -1 until the orientation
     * listener reports; while it is -1, takePicture leaves the JPEG rotation unset and the first
     * report turns the icon without animation.
     */
    private int rotation = -1;

    /**
     * Backing list of cookieAdapter, changed only by updateStates and matched by title; its
     * indices are also the item indices of the dialog in chooseCookieForImage.
     */
    private ArrayList<CookieParcel> cookies = new ArrayList<>();
    private ArrayAdapter<CookieParcel> cookieAdapter;

    /**
     * Null until a picture is saved; chooseCookieForImage sends whatever it holds as
     * Extra_SetImage_Path.
     */
    private String lastPicturePath;

    /**
     * Registered only between onResume and onPause, so state updates and cookie key presses are
     * handled only while this screen is in front.
     */
    private BroadcastReceiver cookieReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CookieUtils.ACTION_COOKIE_STATUS.equals(action)) {
                ArrayList<CookieParcel> states = intent.getParcelableArrayListExtra("Extra_Cookie_States");
                updateStates(states);
            } else if (CookieUtils.ACTION_COOKIE_EVENT.equals(action)) {
                // A cookie key press in camera mode; takePicture ignores it while the camera is
                // missing or a shot is in progress.
                takePicture();
            } else if (CookieUtils.ACTION_COOKIE_SETIMAGE.equals(action)) {
                // Reports the outcome of a set-image request sent from chooseCookieForImage; a
                // missing extra counts as failure.
                boolean result = intent.getBooleanExtra("Extra_SetImage_Result", false);
                Toast.makeText(CameraActivity.this, result ? R.string.camera_set_image_done
                        : R.string.camera_set_image_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera taken) {
            // The current time in milliseconds gives each shot its own file name.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "IMG_" + System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();

                // Only a successful write records the path and enables the button, so after a
                // failed save the previous picture stays the one offered.
                lastPicturePath = file.getAbsolutePath();
                setImageButton.setEnabled(true);
                Toast.makeText(CameraActivity.this, R.string.camera_saved, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(CameraActivity.this, R.string.camera_save_failed, Toast.LENGTH_SHORT).show();
            }

            // Taking a picture stops the preview.
            if (camera != null) {
                camera.startPreview();
                previewing = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        getActionBar().setTitle(R.string.camera_title);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        // From here on, surfaceCreated and surfaceDestroyed drive the start and stop of the
        // preview.
        surfaceHolder.addCallback(this);

        shutterButton = (RotateImageButton) findViewById(R.id.button_shutter);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        setImageButton = (Button) findViewById(R.id.button_set_image);
        setImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCookieForImage();
            }
        });

        cookieAdapter = new ArrayAdapter<CookieParcel>(this, android.R.layout.simple_list_item_1, cookies) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                CookieParcel cookie = getItem(position);
                // The row shows the label and a state word from getStateText, joined by the
                // camera_cookie_state format.
                row.setText(getString(R.string.camera_cookie_state, cookie.label, getStateText(cookie.type)));
                return row;
            }
        };
        ((ListView) findViewById(R.id.listview_cookies)).setAdapter(cookieAdapter);

        // The screen stays in portrait; the shutter icon turns with the phone instead.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Snaps to the nearest quarter turn: 44 gives 89 / 90 * 90 = 0, 46 gives 90, and
                // 350 gives 395 / 90 * 90 = 360, which % 360 maps back to 0.
                int newRotation = ((orientation + 45) / 90 * 90) % 360;
                if (newRotation != rotation) {
                    // Only a change is reported; animate is false for the first reading, while
                    // rotation is still -1.
                    onRotationChanged(newRotation, rotation != -1);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Camera.open throws a RuntimeException when the camera is in use or missing; the
            // catch below leaves camera null, so every later use is skipped.
            camera = Camera.open(CAMERA_ID);
            // A front camera's mounting angle is subtracted from a full turn: a front sensor at
            // 270 gives (360 - 270) % 360 = 90, while a back sensor at 90 uses 90 as it is.
            Camera.getCameraInfo(CAMERA_ID, cameraInfo);
            // The screen is fixed in portrait, whose display rotation is 0.
            camera.setDisplayOrientation(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - cameraInfo.orientation) % 360 : cameraInfo.orientation);
            // When the surface was created first, its callback saw camera as null and did not
            // start the preview, so it starts here.
            if (surfaceReady) {
                startPreview();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        }
        // Enabled even when the camera failed to open, so the shutter icon still turns.
        orientationListener.enable();

        IntentFilter filter = new IntentFilter();
        filter.addAction(CookieUtils.ACTION_COOKIE_STATUS);
        filter.addAction(CookieUtils.ACTION_COOKIE_EVENT);
        filter.addAction(CookieUtils.ACTION_COOKIE_SETIMAGE);
        registerReceiver(cookieReceiver, filter);

        // Registered first, so the state list the start answers with is received.
        sendBroadcast(new Intent(CookieUtils.ACTION_CAMERA_START).setPackage(getPackageName()));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Camera mode ends while the receiver is still registered, and only then is the receiver
        // removed.
        sendBroadcast(new Intent(CookieUtils.ACTION_CAMERA_STOP).setPackage(getPackageName()));
        unregisterReceiver(cookieReceiver);

        orientationListener.disable();
        if (camera != null) {
            // The camera is released on every pause and reopened in onResume. Clearing previewing
            // makes takePicture a no-op until the preview runs again.
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview must stop before its surface is gone; the camera itself stays open until
        // onPause.
        if (camera != null) {
            camera.stopPreview();
            previewing = false;
        }
    }

    private void startPreview() {
        try {
            // When setPreviewDisplay throws, previewing is not set, so takePicture does nothing.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        if (camera != null && previewing) {
            // Cleared before the shot, so a second press or cookie event before the callback is
            // ignored; the callback sets it again after restarting the preview.
            previewing = false;
            if (rotation != -1) {
                // Keeps the saved picture upright however the phone is held.
                Camera.Parameters parameters = camera.getParameters();
                // For example, a back sensor at 90 with the phone at rotation 90 gives (90 + 90) %
                // 360 = 180, and a front sensor at 270 at rotation 90 gives (270 - 90 + 360) % 360
                // = 180; adding 360 keeps the front result from going negative.
                parameters.setRotation(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (cameraInfo.orientation - rotation + 360) % 360
                        : (cameraInfo.orientation + rotation) % 360);
                camera.setParameters(parameters);
            }
            camera.takePicture(null, null, jpegCallback);
        }
    }

    /**
     * Turns the shutter icon against the phone's rotation; the first report turns it at once.
     */
    @Override
    public void onRotationChanged(int newRotation, boolean animate) {
        // Stored first, so the next takePicture uses it for the JPEG rotation.
        rotation = newRotation;
        if (animate) {
            shutterButton.setDegree(newRotation);
        } else {
            shutterButton.setDegreeInstant(newRotation);
        }
    }

    /**
     * The start answers with every cookie, a later change with just that one; each replaces the
     * row of the same cookie.
     */
    private void updateStates(ArrayList<CookieParcel> states) {
        // A new title appends a row and a known title replaces its row in place, so rows keep the
        // order in which titles first arrived.
        for (CookieParcel state : states) {
            int index = -1;
            for (int i = 0; i < cookies.size(); i++) {
                if (cookies.get(i).title.equals(state.title)) {
                    index = i;
                }
            }
            if (index < 0) {
                cookies.add(state);
            } else {
                cookies.set(index, state);
            }
        }
        cookieAdapter.notifyDataSetChanged();
    }

    private String getStateText(int state) {
        // Code 1 reads as connected and 2 as disconnected; any other value, 0 included, reads as
        // off.
        switch (state) {
            case 1:
                return getString(R.string.camera_state_connected);
            case 2:
                return getString(R.string.camera_state_disconnected);
            default:
                return getString(R.string.camera_state_off);
        }
    }

    private void chooseCookieForImage() {
        // Labels are in the same order as cookies, so which indexes cookies directly; with no
        // cookies the dialog has no items.
        CharSequence[] names = new CharSequence[cookies.size()];
        for (int i = 0; i < cookies.size(); i++) {
            names[i] = cookies.get(i).label;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_set_image)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CookieUtils.ACTION_CAMERA_SETIMAGE).setPackage(getPackageName());
                        // The cookie is named by its title, the same key updateStates matches rows
                        // on; any result arrives later as ACTION_COOKIE_SETIMAGE and is shown as a
                        // toast.
                        intent.putExtra("Extra_Address", cookies.get(which).title);
                        intent.putExtra("Extra_SetImage_Path", lastPicturePath);
                        sendBroadcast(intent);
                    }
                })
                .show();
    }
}
