/*
 * Shows the stored user's email, name and profile picture, and routes each account action through
 * one shared click listener. Name and password edits open AccountEditActivity in the matching
 * mode; when it returns RESULT_OK the record is reloaded from CookieDatabase. Picture changes go
 * through the camera or a content picker and then an upload task. Logout, withdrawal, picture
 * upload and picture deletion each run an AsyncTask that calls ApiClient in the background and
 * updates CookieDatabase there on success. Afterwards, on the main thread, each task dismisses the
 * shared loading dialog and reports errors; logout and withdrawal clear all local users and finish
 * the screen on success.
 */
package com.talvovia.icookie.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AccountAction;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.widget.CircleImageView;
import com.talvovia.icookie.widget.LoadingDialog;

public class AccountInfoActivity extends ServiceAlertActivity {

    /**
     * Loaded by loadAccountInfo and reloaded after an edit returns RESULT_OK. Its email and
     * password authenticate every server call here, and the image tasks also update its image
     * field.
     */
    private CookieInfo account;

    private TextView nameView;
    private TextView emailView;
    private CircleImageView profileImage;

    private TextView removeView;

    /**
     * Shared by all four tasks: each starter shows it, and that task's handleResponse dismisses it
     * on the main thread.
     */
    private LoadingDialog loadingDialog;
    /**
     * Kept in a field so the item and cancel callbacks can dismiss the dialog they belong to.
     */
    private AlertDialog photoDialog;

    /**
     * One listener for every clickable row and button, registered in initViews and dispatched on
     * the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.button_logout:
                    loadingDialog = LoadingDialog.showProgress(v.getContext(), "");
                    // The credentials are captured into the task now, so the background call does
                    // not read account.
                    new LogoutTask(account.getEmail(),account.getPassword()).execute();
                    break;

                case R.id.layout_image:
                    // The order matters: the item callback below maps index 0 to the camera, 1 to
                    // the content picker and 2 to deletion.
                    CharSequence[] items = {getApplicationContext().getResources().getString(R.string.photo_change_new),
                            getApplicationContext().getResources().getString(R.string.gallery),
                            getApplicationContext().getResources().getString(R.string.profile_img_delete)};

                    photoDialog = new AlertDialog.Builder(AccountInfoActivity.this).setTitle(R.string.load_library)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = null;
                                    switch (which) {
                                        case 0:
                                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // The camera result comes back to onActivityResult
                                            // under request code 9202.
                                            startActivityForResult(intent, 9202);
                                            photoDialog.dismiss();
                                            break;
                                        case 1:
                                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.setType("image/*");
                                            startActivityForResult(intent, 9201);
                                            photoDialog.dismiss();
                                            break;
                                        case 2:
                                            // Deletion needs no other screen, so the progress
                                            // dialog and task start here directly.
                                            loadingDialog = LoadingDialog.showProgress(AccountInfoActivity.this, "");
                                            new DeleteProfileImageTask().execute();
                                            photoDialog.dismiss();
                                            break;
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    photoDialog.dismiss();
                                }
                            }).create();
                    photoDialog.show();
                    break;

                case R.id.textview_remove:
                    confirmWithdraw();
                    break;

                case R.id.layout_name:
                    intent = new Intent(AccountInfoActivity.this, AccountEditActivity.class);
                    // Both edit rows use request code 9103, so onActivityResult reloads the
                    // account after either returns RESULT_OK. Name mode also passes the current
                    // name so the edit field starts filled.
                    intent.putExtra("Extra_Account_EditType", AccountAction.NAME);
                    intent.putExtra("Extra_Account_Name", account.getUserName());
                    startActivityForResult(intent, 9103);
                    break;

                case R.id.layout_password:
                    intent = new Intent(AccountInfoActivity.this, AccountEditActivity.class);
                    intent.putExtra("Extra_Account_EditType", AccountAction.PASSWORD);
                    startActivityForResult(intent, 9103);
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Left empty: this screen takes no action on transmit-power callbacks.
     */
    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }


    /**
     * Removes the picture on the server. On success it clears the image in the database and in
     * account, then has the main thread show the default drawable.
     */
    private class DeleteProfileImageTask extends AsyncTask<Void, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Void... empty) {
            return deleteProfileImage(empty);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            resetProfileImageView(values);
        }

        protected BaseResponse deleteProfileImage(Void... empty) {
            ApiClient apiClient = new ApiClient(AccountInfoActivity.this);
            BaseResponse response = apiClient.removeImage(account.getEmail(), account.getPassword());

            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(AccountInfoActivity.this);
                database.setUserImage(account.getEmail(), null);
                account.setImage(null);

                // publishProgress hands the view reset to onProgressUpdate, which runs on the main
                // thread; views must not be touched from doInBackground.
                publishProgress();
            }

            return response;
        }

        protected void resetProfileImageView(Void... empty) {
            super.onProgressUpdate(empty);

            // Resets the picture to the bundled default drawable.
            profileImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.icookie_default));
        }


        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            // Called whatever the outcome; what is shown for each status code is decided inside
            // ApiClient.
            ApiClient.showErrorToast(AccountInfoActivity.this, response.statusCode);
        }

    }


    /**
     * The progress type is Bitmap so the uploaded image can be handed back to the main thread for
     * display.
     */
    private class UploadProfileImageTask extends AsyncTask<Bitmap, Bitmap, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Bitmap... bitmap) {
            return uploadProfileImage(bitmap);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            showUploadedImage(values);
        }

        protected BaseResponse uploadProfileImage(Bitmap... bitmap) {
            BaseResponse response;

            // With no bitmap argument nothing is sent and a new BaseResponse is returned; its
            // status is whatever its constructor sets.
            if (bitmap != null && bitmap.length > 0) {
                Bitmap current = bitmap[0];

                ApiClient apiClient = new ApiClient(AccountInfoActivity.this);
                response = apiClient.uploadImage(account.getEmail(),account.getPassword(), current);

                if (response.isSuccess()) {
                    // The local copy is stored as PNG bytes, the form loadAccountInfo decodes with
                    // pngBytesToBitmap.
                    byte[] png = MediaUtils.bitmapToPngBytes(current);

                    CookieDatabase database = CookieDatabase.getInstance(AccountInfoActivity.this);
                    database.setUserImage(account.getEmail(), png);
                    account.setImage(png);

                    // The view is updated only after the server and database have both taken the
                    // new picture.
                    publishProgress(current);
                }
            } else {
                response = new BaseResponse();
            }

            return response;
        }

        protected void showUploadedImage(Bitmap... bitmap) {
            super.onProgressUpdate(bitmap);

            // The guard repeats the one in uploadProfileImage, so an empty progress call changes
            // nothing.
            if (bitmap != null && bitmap.length > 0) {
                Bitmap current = bitmap[0];
                profileImage.setImageBitmap(current);
            }

        }


        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            ApiClient.showErrorToast(AccountInfoActivity.this, response.statusCode);

        }

    }


    /**
     * Deletes the account on the server. On success it clears every local user in the background,
     * then shows a success toast and finishes.
     */
    private class WithdrawTask extends AsyncTask<Void, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Void... empty) {
            return withdraw(empty);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        protected BaseResponse withdraw(Void... empty) {
            ApiClient apiClient = new ApiClient(AccountInfoActivity.this);
            BaseResponse response = apiClient.removeAccount(account.getEmail(),account.getPassword());

            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(AccountInfoActivity.this);
                database.clearUsers();
            }

            return response;
        }


        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            if (response.isSuccess()) {
                Toast.makeText(AccountInfoActivity.this, R.string.member_leave_success, Toast.LENGTH_SHORT).show();
                AccountInfoActivity.this.finish();
            } else {
                ApiClient.showErrorToast(AccountInfoActivity.this, response.statusCode);
            }
        }

    }

    /**
     * Holds the credentials given at construction, so the logout call uses the values current when
     * the button was pressed.
     */
    private class LogoutTask extends AsyncTask<Void, Void, BaseResponse> {
        String email;
        String password=null;

        @Override
        protected BaseResponse doInBackground(Void... empty) {
            return logout(empty);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        public LogoutTask(String email, String password){
            this.email=email;
            this.password=password;
        }

        protected BaseResponse logout(Void... empty) {
            ApiClient apiClient = new ApiClient(AccountInfoActivity.this);
            BaseResponse response = apiClient.logout(email,password);

            // Local users are cleared only after the server accepts the logout; on failure the
            // stored record stays and the screen remains open.
            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(AccountInfoActivity.this);
                database.clearUsers();
            }

            return response;
        }

        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            if (response.isSuccess()) {
                AccountInfoActivity.this.finish();
            } else {
                ApiClient.showErrorToast(AccountInfoActivity.this, response.statusCode);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        getActionBar().setTitle(R.string.account_info);

        // initViews must run before loadAccountInfo, which writes into the views it looks up.
        initViews();
        loadAccountInfo();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch acts only on RESULT_OK, so a cancelled edit, picker or camera leaves the
        // account unchanged.
        switch (requestCode) {
            case 9103:
                if (resultCode == RESULT_OK) {
                    loadAccountInfo();
                }
                break;
            case 9201:
                if (resultCode == RESULT_OK && data != null) {
                    Bitmap bitmap = null;

                    // The picker's URI is resolved to a file path. When that path contains the
                    // googleusercontent.com host the bitmap is decoded from the URI; otherwise
                    // loadCookieIcon decodes it from the path.
                    if (MediaUtils.getFilePath(this,data.getData()).contains("googleusercontent.com")) {
                        bitmap = MediaUtils.loadBitmapFromUri(this, data.getData());
                    } else {
                        bitmap = MediaUtils.loadCookieIcon(this, MediaUtils.getFilePath(this,data.getData()));
                    }

                    // A null bitmap means decoding failed; no dialog or upload is started in that
                    // case.
                    if (bitmap != null) {
                        loadingDialog = LoadingDialog.showProgress(AccountInfoActivity.this, "");
                        new UploadProfileImageTask().execute(bitmap);
                    }
                }
                break;
            case 9202:
                if (resultCode == RESULT_OK && data != null) {
                    // The camera result is decoded from the returned intent, and the same upload
                    // path follows.
                    Bitmap bitmap = MediaUtils.loadCameraPicture(this, data);
                    if (bitmap != null) {
                        loadingDialog = LoadingDialog.showProgress(AccountInfoActivity.this, "");
                        new UploadProfileImageTask().execute(bitmap);
                    }
                }
                break;

        }
    }


    /**
     * Looks up the views and sends every clickable one to clickListener; setEditView(true) is
     * applied to the profile picture before any image is loaded.
     */
    private void initViews() {
        profileImage = (CircleImageView) findViewById(R.id.imageview_user);
        profileImage.setEditView(true);

        nameView = (TextView) findViewById(R.id.textview_name);
        emailView = (TextView) findViewById(R.id.textview_email);
        removeView = (TextView) findViewById(R.id.textview_remove);
        // The withdraw link text is passed through MediaUtils.underlineText before display.
        removeView.setText(MediaUtils.underlineText(getString(R.string.member_withdraw)));
        removeView.setOnClickListener(clickListener);

        findViewById(R.id.layout_image).setOnClickListener(clickListener);
        findViewById(R.id.layout_name).setOnClickListener(clickListener);
        findViewById(R.id.layout_password).setOnClickListener(clickListener);
        findViewById(R.id.button_logout).setOnClickListener(clickListener);
    }

    /**
     * Re-reads the stored user and refreshes the text views. The picture is replaced only when
     * stored image bytes exist, so a reload after a name or password edit keeps the current
     * picture.
     */
    private void loadAccountInfo() {
        CookieDatabase database = CookieDatabase.getInstance(this);
        account = database.getUser("");

        emailView.setText(account.getEmail());
        nameView.setText(account.getUserName());
        if (account.getImage() != null) {
            profileImage.setImageBitmap(MediaUtils.pngBytesToBitmap(account.getImage()));
        }
    }

    private void confirmWithdraw() {
        // Withdrawal needs an explicit confirmation. setCancelable(false) stops the back key or an
        // outside tap from dismissing the dialog, so only the two buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AccountInfoActivity.this, R.style.ProgressDialog));
        builder.setTitle(R.string.member_withdraw);
        builder.setMessage(R.string.again_member_withdraw).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress dialog is shown before the task starts, so the
                        // WithdrawTask's handleResponse always finds it set.
                        loadingDialog = LoadingDialog.showProgress(AccountInfoActivity.this, "");
                        new WithdrawTask().execute();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


}
