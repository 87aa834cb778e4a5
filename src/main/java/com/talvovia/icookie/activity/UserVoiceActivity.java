/*
 * Feedback form screen that shows the device model and OS version, the app version and the stored
 * user email, and takes a comment of up to 500 characters. Send runs SendFeedbackTask behind a
 * modal progress dialog; success closes the screen, and failure shows an error toast for the
 * returned status code. Service binding comes from ServiceAlertActivity, but initAlertViews is
 * never called, so showAlert does nothing here.
 */
package com.talvovia.icookie.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovia.icookie.R;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.CookieInfo;

public class UserVoiceActivity extends ServiceAlertActivity {

    private TextView deviceText;
    private TextView appVersionText;
    private TextView countText;
    private TextView emailText;

    private EditText commentInput;

    private ProgressDialog progressDialog;

    private TextWatcher commentWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the current length against the limit, for example "12/500"; the limit matches
            // the LengthFilter in bindViews.
            countText.setText(String.format("%d/%d", s.length(), 500));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uservoice);

        getActionBar().setTitle(R.string.qna);

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so the form stays blocked until the send result arrives.
        progressDialog.setCancelable(false);

        bindViews();

        commentInput.setText("");
        // Produces text such as the model name followed by the OS release number.
        deviceText.setText(Build.MODEL + " " + Build.VERSION.RELEASE);

        // If the package lookup fails, the version view keeps its layout text, and that text is
        // what gets sent.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionText.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        CookieDatabase database = CookieDatabase.getInstance(this);
        CookieInfo userInfo = database.getUser("");
        // With no stored user, the email view keeps its layout text, which is then sent as the
        // email.
        if (userInfo != null) {
            emailText.setText(userInfo.getEmail());
        }
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) { }

    private void bindViews() {

        deviceText = (TextView)findViewById(R.id.textview_device);
        appVersionText = (TextView)findViewById(R.id.textview_app);
        countText = (TextView)findViewById(R.id.textview_count);

        emailText = (TextView)findViewById(R.id.edittext_email);
        commentInput = (EditText)findViewById(R.id.edittext_comment);
        commentInput.addTextChangedListener(commentWatcher);

        // 텍스트 입력을 제한합니다.
        InputFilter[] filterArray = new InputFilter[1];
        // Typing or pasting stops at 500 characters, so the counter never passes 500/500.
        filterArray[0] = new InputFilter.LengthFilter(500);
        commentInput.setFilters(filterArray);
        commentInput.requestFocus();

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty comment is rejected; a comment made only of spaces is sent.
                if (commentInput.length() > 0) {
                    SendFeedbackTask feedbackTask = new SendFeedbackTask();
                    feedbackTask.execute();

                    progressDialog.show();
                } else {
                    Toast.makeText(UserVoiceActivity.this, R.string.user_voice_content_valid,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private class SendFeedbackTask extends AsyncTask<Void, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Void... params) {

            return sendFeedback(params);
        }

        @Override
        protected void onPostExecute(BaseResponse response) {

            handleFeedbackResult(response);
        }

        /**
         * Sends the email, comment and app version exactly as shown in their views.
         */
        protected BaseResponse sendFeedback(Void... params) {
            ApiClient client = new ApiClient(UserVoiceActivity.this);
            return client.sendUserVoice(emailText.getText().toString(),
                    commentInput.getText().toString(), appVersionText.getText().toString());
        }

        protected void handleFeedbackResult(BaseResponse response) {

            super.onPostExecute(response);

            // The dialog is closed before the outcome is checked, so it never stays up after a
            // failure.
            progressDialog.dismiss();

            if (response.isSuccess()) {
                finish();
            } else {
                // The toast text is chosen by ApiClient from the response status code.
                ApiClient.showErrorToast(UserVoiceActivity.this, response.statusCode);
            }
        }
    }
}
