/*
 * Collects an email and password, checks them locally, then signs in through two chained
 * background tasks. The first task logs in, fetches the profile image and stores the account in
 * the local database; the second sends the device language and messaging token to the server and
 * records them locally. A loading dialog stays up from the button press until either task reports
 * failure or the second one finishes, after which this screen returns RESULT_OK and closes. The
 * email, password and instanceToken fields are shared by the click handler and both tasks, so both
 * tasks use the values read at the last press.
 */
package com.talvovia.icookie.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AccountAction;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.UserInfoResponse;
import com.talvovia.icookie.widget.LoadingDialog;

public class LoginActivity extends ServiceAlertActivity {

	/**
	 * Only results for this request code are forwarded: such a result with RESULT_OK closes this
	 * screen with RESULT_OK as well.
	 */
	private final int loginRequestCode = 1000;

	private EditText emailEdit, passwordEdit;
	private TextView resetView;

	private String email, password, instanceToken;

	private LoadingDialog loadingDialog;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_login:
				email = emailEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// The && short-circuits, so an invalid email shows only its own toast and the
				// password is not checked until the email passes.
				if (validateEmail(email) && validatePassword(password)) {
					new PreLoginTask().execute();
					// The dialog created here is dismissed by PreLoginTask on failure or by
					// LoginTask when it finishes, whatever its outcome.
					loadingDialog = LoadingDialog.showProgress(v.getContext(), "");
				}
				break;
			case R.id.textview_reset:
				Intent intent = new Intent(LoginActivity.this, AccountEditActivity.class);
				intent.putExtra("Extra_Account_EditType", AccountAction.RESET);
				startActivityForResult(intent, 9103);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getActionBar().setTitle(R.string.login);

		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == loginRequestCode && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void initViews() {
		// The token is read once here and reused by LoginTask for both the server update and the
		// local record.
		instanceToken = FirebaseInstanceId.getInstance().getToken();
		CookieLogger.debug(CookieLogger.LogTag.UPDATE, "InstanceID token: " + instanceToken);

		emailEdit = (EditText) findViewById(R.id.editview_email);
		passwordEdit = (EditText) findViewById(R.id.editview_password);
		resetView = (TextView) findViewById(R.id.textview_reset);
		resetView.setText(MediaUtils.underlineText(getString(R.string.pass_forget)));
		resetView.setOnClickListener(clickListener);
		findViewById(R.id.button_login).setOnClickListener(clickListener);
	}

	private boolean validateEmail(String email) {
		if (email == null || email.equalsIgnoreCase("")) {
			Toast.makeText(this, R.string.input_email, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Toast.makeText(this, R.string.please_enter_valid_email, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only emptiness is checked, so any non-empty password, even one made of spaces, passes.
	 */
	private boolean validatePassword(String password) {
		if (password == null || password.equalsIgnoreCase("")) {
			Toast.makeText(this, R.string.input_password, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The account is written to the database before doInBackground returns, so LoginTask only
	 * starts once the user is stored.
	 */
	private class PreLoginTask extends AsyncTask<Void, Void, UserInfoResponse> {

		@Override
		protected UserInfoResponse doInBackground(Void... params) {
			ApiClient apiClient = new ApiClient(LoginActivity.this);
			UserInfoResponse userInfo = apiClient.login(email, password);
			// The image fetch and the insert happen only on success, and the password stored is
			// the one typed here, not a value from the server.
			if (userInfo.isSuccess()) {
				byte[] image = apiClient.fetchImage(email, password, userInfo.imageUrl);

				CookieInfo account = new CookieInfo(userInfo.email, userInfo.userName, password, image);
				CookieDatabase.getInstance(LoginActivity.this).insertUser(account);
			}
			return userInfo;
		}

		@Override
		protected void onPostExecute(UserInfoResponse result) {
			super.onPostExecute(result);
			onAuthFinished(result);
		}

		protected void onAuthFinished(UserInfoResponse result) {
			// On success the dialog stays up and LoginTask continues the sign-in.
			if (result.isSuccess()) {
				new LoginTask().execute();
			} else {
				loadingDialog.dismiss();
				ApiClient.showErrorToast(LoginActivity.this, result.statusCode);
			}
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, BaseResponse> {

		private String language;

		@Override
		protected BaseResponse doInBackground(Void... params) {
			ApiClient apiClient = new ApiClient(LoginActivity.this);
			// language is kept on the task so that onLoginFinished stores the same value that was
			// sent.
			language = MediaUtils.getLanguage(LoginActivity.this);
			return apiClient.updateUserInfo(email, password, language, instanceToken);
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);
			onLoginFinished(result);
		}

		protected void onLoginFinished(BaseResponse result) {
			// The dialog is dismissed in both branches; only on success are the language and token
			// saved against the email.
			loadingDialog.dismiss();
			if (result.isSuccess()) {
				CookieDatabase.getInstance(LoginActivity.this).setNetLangAndRegId(email, language, instanceToken);
				setResult(RESULT_OK);
				finish();
			} else {
				ApiClient.showErrorToast(LoginActivity.this, result.statusCode);
			}
		}
	}

	@Override
	public void onTxPower(String deviceAddress, int txPower) {

	}
}
