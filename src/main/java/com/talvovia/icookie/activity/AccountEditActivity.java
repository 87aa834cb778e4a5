/*
 * Runs one account form in one of the four modes the switches handle, chosen by the AccountAction
 * in the launching intent: create an account, change the display name, change the password, or
 * request a password-reset email. setupByEditType reads the mode and the stored user, then shows
 * only the fields that mode needs. The action button's listener validates those fields and starts
 * the matching AsyncTask. Each task calls ApiClient in the background, then on the main thread
 * dismisses the loading dialog. On server success the create, name and password tasks copy the
 * change into CookieDatabase, and every task then finishes with RESULT_OK so the caller can
 * reload; on failure the screen stays open.
 */
package com.talvovia.icookie.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovia.icookie.R;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AccountAction;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.widget.LoadingDialog;

public class AccountEditActivity extends ServiceAlertActivity {

    /**
     * Mode read from the intent in setupByEditType; the click listener switches on it, so it must
     * be set before any click can be handled.
     */
    private AccountAction editType;

    private TextView titleView;
    private Button actionButton;
    private TextView resetView;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText oldPasswordEdit;
    private EditText passwordEdit;
    private EditText passwordConfirmEdit;

    /**
     * Shared by all four tasks: the click listener assigns it right after starting a task, and the
     * task's handleResponse dismisses it. Assigning after execute() is still in time, because
     * onPostExecute is delivered on the main thread and cannot run until the click handler has
     * returned.
     */
    private LoadingDialog loadingDialog;

    /**
     * Stored user loaded in setupByEditType; the name and password tasks send its email and
     * current password as credentials, and validateOldPassword compares the typed text against its
     * password.
     */
    private CookieInfo account;

    /**
     * Left empty: this screen takes no action on transmit-power callbacks.
     */
    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }

    /**
     * Sends a password-reset request for the address passed to execute(); it makes no local
     * database change.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(String... email) {
            return requestReset(email);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        protected BaseResponse requestReset(String... email) {
            ApiClient apiClient = new ApiClient(AccountEditActivity.this);
            // Only the first argument is read; the click listener passes exactly one, the email
            // text that validateEmail has just accepted.
            return apiClient.resetPassword(email[0]);
        }

        /**
         * Runs on the main thread because onPostExecute calls it, so dismissing the dialog,
         * showing toasts and finishing the activity are allowed here; the other tasks'
         * handleResponse methods follow the same rule.
         */
        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            if (response.isSuccess()) {
                Toast.makeText(AccountEditActivity.this, R.string.password_email_send, Toast.LENGTH_SHORT).show();
                AccountEditActivity.this.setResult(RESULT_OK);
                AccountEditActivity.this.finish();
            } else {
                // On failure the screen stays open so the user can correct the address and send
                // again.
                ApiClient.showErrorToast(AccountEditActivity.this, response.statusCode);
            }
        }

    }

    /**
     * Changes the password on the server. The old password sent is the one in the stored record,
     * which validateOldPassword has already checked equals what the user typed.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Void... empty) {
            return changePassword(empty);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        protected BaseResponse changePassword(Void... empty) {
            ApiClient apiClient = new ApiClient(AccountEditActivity.this);
            return apiClient.updatePassword(account.getEmail(), account.getPassword(),
                    passwordEdit.getText().toString());
        }


        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(AccountEditActivity.this);
                // Saving the new password locally keeps later calls, which authenticate with the
                // stored password, in step with the server.
                database.setUserPassword(account.getEmail(), passwordEdit.getText().toString());
                AccountEditActivity.this.setResult(RESULT_OK);
                AccountEditActivity.this.finish();
            } else {
                ApiClient.showErrorToast(AccountEditActivity.this, response.statusCode);
            }
        }

    }

    /**
     * Sends the name field as typed; the click listener runs no validation for this mode, so an
     * empty name also reaches the server.
     */
    private class ChangeNameTask extends AsyncTask<Void, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Void... empty) {
            return changeName(empty);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        protected BaseResponse changeName(Void... empty) {
            ApiClient apiClient = new ApiClient(AccountEditActivity.this);
            return apiClient.updateName(account.getEmail(), account.getPassword(),
                    nameEdit.getText().toString());
        }


        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            // Called with the status code whatever the outcome, before the success check; what it
            // shows for each code is decided inside ApiClient.
            ApiClient.showErrorToast(AccountEditActivity.this, response.statusCode);

            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(AccountEditActivity.this);
                database.setUserName(account.getEmail(), nameEdit.getText().toString());
                AccountEditActivity.this.setResult(RESULT_OK);
                AccountEditActivity.this.finish();
            }
        }

    }

    /**
     * Registers the email and password fields on the server; on success it inserts a local user
     * record built from those two values, with the other two constructor arguments null.
     */
    private class CreateAccountTask extends AsyncTask<Void, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(Void... empty) {
            return createAccount(empty);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResponse(result);
        }

        protected BaseResponse createAccount(Void... empty) {
            ApiClient apiClient = new ApiClient(AccountEditActivity.this);
            return apiClient.register(emailEdit.getText().toString(),
                    passwordEdit.getText().toString());
        }

        protected void handleResponse(BaseResponse response) {
            super.onPostExecute(response);

            loadingDialog.dismiss();
            ApiClient.showErrorToast(AccountEditActivity.this, response.statusCode);

            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(AccountEditActivity.this);
                database.insertUser(new CookieInfo(emailEdit.getText().toString(), null,
                        passwordEdit.getText().toString(), null));
                AccountEditActivity.this.setResult(RESULT_OK);
                AccountEditActivity.this.finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        // The action-bar title is set before the mode is known and is not changed later;
        // setupByEditType sets only the in-layout titleView.
        getActionBar().setTitle(R.string.new_account);

        // initViews must run first, because setupByEditType writes into the views it looks up.
        initViews();
        setupByEditType();
    }

    private void initViews() {
        actionButton = (Button) findViewById(R.id.button_action);
        titleView = (TextView) findViewById(R.id.textview_title);
        resetView = (TextView) findViewById(R.id.textview_reset);
        nameEdit = (EditText) findViewById(R.id.edittext_name);
        emailEdit = (EditText) findViewById(R.id.edittext_email);
        oldPasswordEdit = (EditText) findViewById(R.id.edittext_password_old);
        passwordEdit = (EditText) findViewById(R.id.edittext_password);
        passwordConfirmEdit = (EditText) findViewById(R.id.edittext_password_confirm);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each branch stops at the first failing check and moves focus to that field (the
                // validator has already shown a toast). It starts a task and shows the progress
                // dialog only when every check for that mode passes.
                switch (editType) {
                    case CREATE:
                        if (!validateEmail(emailEdit.getText().toString())) {
                            emailEdit.requestFocus();
                            break;
                        }
                        if (!validateNewPassword(passwordEdit.getText().toString(), passwordConfirmEdit.getText().toString())) {
                            passwordEdit.requestFocus();
                            break;
                        }
                        new CreateAccountTask().execute();
                        loadingDialog = LoadingDialog.showProgress(v.getContext(), "");
                        break;
                    case NAME:
                        new ChangeNameTask().execute();
                        loadingDialog = LoadingDialog.showProgress(v.getContext(), "");
                        break;
                    case PASSWORD:
                        // The old password is checked before the new pair, so at most one error
                        // toast appears per click.
                        if (!validateOldPassword(oldPasswordEdit.getText().toString())) {
                            oldPasswordEdit.requestFocus();
                            break;
                        }
                        if (!validateNewPassword(passwordEdit.getText().toString(), passwordConfirmEdit.getText().toString())) {
                            passwordEdit.requestFocus();
                            break;
                        }
                        new ChangePasswordTask().execute();
                        loadingDialog = LoadingDialog.showProgress(v.getContext(), "");
                        break;
                    case RESET:
                        if (!validateEmail(emailEdit.getText().toString())) {
                            emailEdit.requestFocus();
                            break;
                        }
                        // The email is passed as the task parameter, so the background thread
                        // reads no view.
                        new ResetPasswordTask().execute(emailEdit.getText().toString());
                        loadingDialog = LoadingDialog.showProgress(v.getContext(), "");
                        break;
                }
            }
        });
    }

    private void setupByEditType() {
        CookieDatabase database = CookieDatabase.getInstance(this);
        // The result is kept in account for the validators and the tasks.
        account = database.getUser("");

        // The launching activity must put this extra; switching on a null value throws
        // NullPointerException.
        editType = (AccountAction) getIntent().getSerializableExtra("Extra_Account_EditType");
        switch (editType) {
            case CREATE:
                // Create mode shows the email field plus the two new-password fields. Each case
                // below follows the same pattern, showing exactly the fields its branch in the
                // click listener reads.
                titleView.setText(R.string.new_account);
                actionButton.setText(R.string.new_account);
                nameEdit.setVisibility(View.GONE);
                emailEdit.setVisibility(View.VISIBLE);
                oldPasswordEdit.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.VISIBLE);
                passwordConfirmEdit.setVisibility(View.VISIBLE);
                resetView.setVisibility(View.GONE);
                break;
            case NAME:
                titleView.setText(R.string.name_change);
                actionButton.setText(R.string.save);
                // Name mode pre-fills the field with the current name passed by the caller.
                nameEdit.setText(getIntent().getStringExtra("Extra_Account_Name"));
                nameEdit.setVisibility(View.VISIBLE);
                emailEdit.setVisibility(View.GONE);
                oldPasswordEdit.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                passwordConfirmEdit.setVisibility(View.GONE);
                resetView.setVisibility(View.GONE);
                break;
            case PASSWORD:
                titleView.setText(R.string.pass_change);
                actionButton.setText(R.string.save);
                nameEdit.setVisibility(View.GONE);
                emailEdit.setVisibility(View.GONE);
                oldPasswordEdit.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.VISIBLE);
                passwordConfirmEdit.setVisibility(View.VISIBLE);
                resetView.setVisibility(View.GONE);
                break;
            case RESET:
                // Reset mode reuses the password-change title but shows only the email field and
                // the reset text view.
                titleView.setText(R.string.pass_change);
                actionButton.setText(R.string.sender);
                nameEdit.setVisibility(View.GONE);
                emailEdit.setVisibility(View.VISIBLE);
                oldPasswordEdit.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                passwordConfirmEdit.setVisibility(View.GONE);
                resetView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns false with a toast in two cases. Null or empty input asks for an email, and text
     * that Patterns.EMAIL_ADDRESS does not match in full (for example "user@", with no domain)
     * gets the invalid-email message.
     */
    private boolean validateEmail(String email) {
        if (email == null || email.equalsIgnoreCase("")) {
            Toast.makeText(AccountEditActivity.this, R.string.input_email, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(AccountEditActivity.this, R.string.please_enter_valid_email, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks the typed old password against the stored account password locally, with no server
     * call. The match is case-sensitive; only the emptiness test uses equalsIgnoreCase.
     */
    private boolean validateOldPassword(String oldPassword) {
        boolean validate = false;

        if (oldPassword == null || oldPassword.equalsIgnoreCase("")) {
            Toast.makeText(AccountEditActivity.this, R.string.input_password, Toast.LENGTH_SHORT).show();
        } else if (account.getPassword().equals(oldPassword)) {
            validate = true;
        } else {
            Toast.makeText(AccountEditActivity.this, R.string.old_pass_same_error, Toast.LENGTH_SHORT).show();
        }

        return validate;
    }

    /**
     * Requires both fields non-empty and exactly equal. "abc" with "abc" passes, but "abc" with
     * "abC" fails with pass_wrong_input because equals is case-sensitive. An empty confirmation
     * gets the same input_password toast as an empty password.
     */
    private boolean validateNewPassword(String password, String passwordConfirm) {
        boolean validate = false;

        if (password == null || password.equalsIgnoreCase("")) {
            Toast.makeText(AccountEditActivity.this, R.string.input_password, Toast.LENGTH_SHORT).show();
        } else if (passwordConfirm == null || passwordConfirm.equalsIgnoreCase("")) {
            Toast.makeText(AccountEditActivity.this, R.string.input_password, Toast.LENGTH_SHORT).show();
        } else if (password.equals(passwordConfirm)) {
            validate = true;
        } else {
            Toast.makeText(AccountEditActivity.this, R.string.pass_wrong_input, Toast.LENGTH_SHORT).show();
        }

        return validate;
    }

}
