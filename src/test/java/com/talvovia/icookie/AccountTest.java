/*
 * Drives the account screens (intro, login, account edit, account info and splash) through
 * Robolectric against ApiServer, and checks both the server's in-memory records and the local user
 * row in CookieDatabase. Each test empties ApiServer's collections first. Most tests also make
 * CookieService unbindable. A test builds each next screen itself from the intent the previous
 * screen started, because Robolectric records started activities without launching them. Results
 * going back to a calling screen are fed in with receiveResult on that screen's shadow. waitFor
 * keeps the main looper running until the background network calls have visibly finished.
 */
package com.talvovia.icookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talvovia.icookie.activity.AccountEditActivity;
import com.talvovia.icookie.activity.AccountInfoActivity;
import com.talvovia.icookie.activity.CookieRegisterActivity;
import com.talvovia.icookie.activity.IntroActivity;
import com.talvovia.icookie.activity.LoginActivity;
import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.activity.SplashActivity;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AccountAction;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

/** Jobs 1 (account sync), 2, 3, 4, 5 and 6: the account screens against the API server stand-in. */
public class AccountTest extends AppTestBase {

    /** Form values with + and &, which reach the server only when the body is encoded. */
    private static final String EMAIL = "kim+tag@mail.example";
    private static final String PASSWORD = "Tom&Jerry+1";

    @Before
    public void clearServer() throws Exception {
        // The server is started once per JVM, so its accounts, reset requests and images from
        // earlier tests must be cleared here or they would leak into this one.
        startServer();
        ApiServer.accounts.clear();
        ApiServer.resetRequests.clear();
        ApiServer.images.clear();
    }

    /** The account screens need no BLE service. */
    private void noService() {
        // bindService for CookieService then fails, so these screens run with no service connected
        // and start no BLE work.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CookieService.class));
    }

    /**
     * Creates the account through the app's real ApiClient, so the server's own register handling
     * builds the record. The 200 check makes a setup failure show here rather than later. The name
     * is then written straight onto the record; null leaves it unset for tests that ignore it.
     */
    private ApiServer.Account serverAccount(String name) {
        assertEquals(200, new ApiClient(app).register(EMAIL, PASSWORD).statusCode);
        ApiServer.Account account = ApiServer.accounts.get(EMAIL);
        account.name = name;
        return account;
    }

    private void storeUser(String name) {
        // Writes the local user row the screens read, with the same email and password as the
        // server account and no fourth value.
        CookieDatabase.getInstance(app).insertUser(new CookieInfo(EMAIL, name, PASSWORD, null));
    }

    /** Stores a registered cookie as CookieRegisterActivity does. */
    private void storeCookie() {
        CookieDevice cookie = new CookieDevice("AA:BB:CC:DD:EE:01", "cookie1", null);
        // Stored already CONNECTED, the state CookieRegisterActivity leaves a cookie in.
        cookie.setState(ConnectionState.CONNECTED);
        CookieDatabase.getInstance(app).insertCookie(cookie);
    }

    private CookieInfo user() {
        // Gives null when no user row exists; the refusal, logout and withdraw tests depend on
        // that.
        return CookieDatabase.getInstance(app).getUser("");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the click listener at once on the test thread, so local input checks
        // and their toasts are done when it returns.
        activity.findViewById(id).performClick();
    }

    private void assertToast(int resId) {
        // Only the latest toast is compared. A step that shows no toast of its own would be judged
        // by the previous one, so each case must raise its own message.
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // listeners are ready.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private IntroActivity startIntro() {
        // Starts the intro with Extra_Show_Intro set to true. The login test instead starts it
        // with an empty intent, the account mode that passes its result back.
        return start(IntroActivity.class, new Intent().putExtra("Extra_Show_Intro", true));
    }

    // job 2
    @Test
    public void startWithoutAccountStoresPreferenceAndOpensRegistration() {
        // Blocks CookieService binding because this path needs no BLE.
        noService();
        IntroActivity intro = startIntro();
        click(intro, R.id.textview_start);
        // The start button asks for confirmation before going on. Only the dialog's positive
        // button leads to registration.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog button run before the assertions.
        ShadowLooper.idleMainLooper();

        // The preference is set, so later starts skip the intro.
        assertTrue(new PrefsHelper(app).getBoolean("Extra_Show_Intro"));
        assertEquals(CookieRegisterActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    // job 3
    @Test
    public void createAccountStoresItOnServerAndLocally() throws Exception {
        noService();
        IntroActivity intro = startIntro();
        click(intro, R.id.button_createaccount);
        // The intro starts the edit screen for a result. Its recorded intent is reused both to
        // build that screen and to send the result back below.
        Intent editIntent = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(AccountAction.CREATE, editIntent.getSerializableExtra("Extra_Account_EditType"));

        AccountEditActivity edit = start(AccountEditActivity.class, editIntent);
        type(edit, R.id.edittext_email, EMAIL);
        type(edit, R.id.edittext_password, PASSWORD);
        type(edit, R.id.edittext_password_confirm, PASSWORD);
        click(edit, R.id.button_action);
        // Registration runs off the main thread. Finishing is the screen's signal that both the
        // server call and the local insert are done.
        waitFor(edit::isFinishing);

        // The password arrives intact only if + and & were encoded in the request body.
        assertEquals(PASSWORD, ApiServer.accounts.get(EMAIL).password);
        assertEquals(EMAIL, user().getEmail());
        assertEquals(PASSWORD, user().getPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Returning RESULT_OK to the intro takes the same path as the start button: the preference
        // is stored and the cookie registration screen opens.
        shadowOf(intro).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(new PrefsHelper(app).getBoolean("Extra_Show_Intro"));
        assertEquals(CookieRegisterActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAccountRefusesBadInputAndTakenEmail() throws Exception {
        noService();
        // Pre-registers EMAIL, so the last case meets a taken address and the count check below
        // starts from 1.
        serverAccount(null);
        AccountEditActivity edit = start(AccountEditActivity.class,
                new Intent().putExtra("Extra_Account_EditType", AccountAction.CREATE));
        // Each row fails exactly one local check, in order: empty email, malformed email, empty
        // password, and a confirmation that differs. toasts[i] is the message expected for
        // cases[i].
        String[][] cases = {
                {"", PASSWORD, PASSWORD}, {"kim@", PASSWORD, PASSWORD},
                {"lee@mail.example", "", ""}, {"lee@mail.example", PASSWORD, "other"}};
        int[] toasts = {R.string.input_email, R.string.please_enter_valid_email,
                R.string.input_password, R.string.pass_wrong_input};
        for (int i = 0; i < cases.length; i++) {
            type(edit, R.id.edittext_email, cases[i][0]);
            type(edit, R.id.edittext_password, cases[i][1]);
            type(edit, R.id.edittext_password_confirm, cases[i][2]);
            click(edit, R.id.button_action);
            assertToast(toasts[i]);
        }
        // Still only the pre-registered account, so none of the refused inputs created one.
        assertEquals(1, ApiServer.accounts.size());

        // an email the server already holds: its 409 toast, nothing stored
        type(edit, R.id.edittext_email, EMAIL);
        // A password different from the stored one: if the server record had been overwritten, the
        // check below would see "other".
        type(edit, R.id.edittext_password, "other");
        type(edit, R.id.edittext_password_confirm, "other");
        click(edit, R.id.button_action);
        // The 409 answer comes back on a background call, so the test waits for its toast instead
        // of reading it at once.
        waitFor(() -> app.getString(R.string.error_code_409).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PASSWORD, ApiServer.accounts.get(EMAIL).password);
        // A refused registration leaves no local user row.
        assertNull(user());
        // The screen stays open so the user can correct the input.
        assertFalse(edit.isFinishing());
    }

    // job 4
    @Test
    public void loginStoresUserWithImageAndSyncsLanguageAndToken() throws Exception {
        noService();
        ApiServer.Account account = serverAccount("Kim");
        // Arbitrary bytes served at imageUrl. assertArrayEquals below shows the login step
        // downloads them and stores them unchanged as the user's image.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        account.imageUrl = "/images/login.jpg";
        ApiServer.images.put(account.imageUrl, image);

        // An intent with no extra puts the intro in its account mode, checked at the end of this
        // test.
        IntroActivity intro = start(IntroActivity.class, new Intent());
        click(intro, R.id.button_login);
        Intent loginIntent = shadowOf(intro).getNextStartedActivityForResult().intent;
        LoginActivity login = start(LoginActivity.class, loginIntent);
        type(login, R.id.editview_email, EMAIL);
        type(login, R.id.editview_password, PASSWORD);
        click(login, R.id.button_login);
        waitFor(login::isFinishing);

        // The login must send this same token to the server as the account's device and store it
        // locally as the regId.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(account.loggedIn);
        // The language reported is the test environment's, sent at login and kept locally as
        // netLang.
        assertEquals("en", account.lang);
        assertEquals(token, account.device);
        CookieInfo user = user();
        assertEquals(EMAIL, user.getEmail());
        assertEquals("Kim", user.getUserName());
        assertEquals(PASSWORD, user.getPassword());
        assertArrayEquals(image, user.getImage());
        assertEquals("en", user.getNetLang());
        assertEquals(token, user.getRegId());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // account mode of the intro screen hands the result back and closes
        shadowOf(intro).receiveResult(loginIntent, Activity.RESULT_OK, null);
        // In account mode the intro passes RESULT_OK on to its own caller instead of opening
        // registration.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void loginRefusesBadInputAndWrongPassword() throws Exception {
        // Covers three local refusals and then a wrong password the server rejects.
        noService();
        ApiServer.Account account = serverAccount("Kim");
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Each row fails one check, in order: empty email, malformed email, empty password.
        // toasts[i] is the message expected for cases[i].
        String[][] cases = {{"", PASSWORD}, {"kim@", PASSWORD}, {EMAIL, ""}};
        int[] toasts = {R.string.input_email, R.string.please_enter_valid_email, R.string.input_password};
        for (int i = 0; i < cases.length; i++) {
            type(login, R.id.editview_email, cases[i][0]);
            type(login, R.id.editview_password, cases[i][1]);
            click(login, R.id.button_login);
            assertToast(toasts[i]);
        }

        type(login, R.id.editview_email, EMAIL);
        type(login, R.id.editview_password, "wrong");
        click(login, R.id.button_login);
        // The server's 401 arrives asynchronously, so the test waits for its toast.
        waitFor(() -> app.getString(R.string.error_code_401).equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login neither marks the server account logged in nor stores a local user.
        assertFalse(account.loggedIn);
        assertNull(user());
        assertFalse(login.isFinishing());
    }

    // job 5
    @Test
    public void resetPasswordIsRecordedByServer() throws Exception {
        noService();
        // The reset needs an existing server account, or the server answers 404 as in the next
        // test.
        serverAccount(null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.textview_reset);
        Intent resetIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        // The reset link reuses AccountEditActivity, opened in RESET mode.
        assertEquals(AccountAction.RESET, resetIntent.getSerializableExtra("Extra_Account_EditType"));

        AccountEditActivity edit = start(AccountEditActivity.class, resetIntent);
        type(edit, R.id.edittext_email, EMAIL);
        click(edit, R.id.button_action);
        waitFor(edit::isFinishing);

        // Exactly one request is recorded, so the screen sent the email once.
        assertEquals(1, ApiServer.resetRequests.size());
        assertEquals(EMAIL, ApiServer.resetRequests.get(0));
        assertToast(R.string.password_email_send);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void resetPasswordRefusesInvalidAndUnknownEmail() throws Exception {
        // No server account is created here, so EMAIL is unknown to the server.
        noService();
        AccountEditActivity edit = start(AccountEditActivity.class,
                new Intent().putExtra("Extra_Account_EditType", AccountAction.RESET));
        type(edit, R.id.edittext_email, "kim@");
        click(edit, R.id.button_action);
        // A malformed email is refused locally, before any request is sent.
        assertToast(R.string.please_enter_valid_email);

        type(edit, R.id.edittext_email, EMAIL);
        click(edit, R.id.button_action);
        // The unknown address gets the server's 404, shown as its toast once the background call
        // returns.
        waitFor(() -> app.getString(R.string.error_code_404).equals(ShadowToast.getTextOfLatestToast()));
        // A refused reset records nothing and leaves the screen open.
        assertTrue(ApiServer.resetRequests.isEmpty());
        assertFalse(edit.isFinishing());
    }

    // job 6: the drawer's user row opens the account screen
    @Test
    public void drawerUserRowOpensAccountInfo() throws Exception {
        // MainActivity binds CookieService, so this test binds a real one instead of calling
        // noService.
        startCookieService();
        serverAccount("Kim");
        storeUser("Kim");
        // The main screen opens with one stored cookie and a matching local user.
        storeCookie();
        MainActivity main = start(MainActivity.class, new Intent());
        View userRow = main.findViewById(R.id.layout_user);
        // The user row shows because a local user exists. Without one the drawer shows the login
        // row instead.
        assertEquals(View.VISIBLE, userRow.getVisibility());
        userRow.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());

        // Built from the drawer's intent, the account screen shows the local user's email and
        // name.
        AccountInfoActivity info = start(AccountInfoActivity.class, next);
        assertEquals(EMAIL, ((TextView) info.findViewById(R.id.textview_email)).getText().toString());
        assertEquals("Kim", ((TextView) info.findViewById(R.id.textview_name)).getText().toString());
    }

    /** The server account behind AccountInfoActivity's tests. */
    private ApiServer.Account account;

    /**
     * Sets the account field used by the tests below. JUnit builds a new test instance for each
     * test, so the field never carries over between tests.
     */
    private AccountInfoActivity startAccountInfo() {
        noService();
        account = serverAccount("Kim");
        storeUser("Kim");
        return start(AccountInfoActivity.class, new Intent());
    }

    @Test
    public void changeNameOnServerAndLocally() throws Exception {
        AccountInfoActivity info = startAccountInfo();
        // The name row opens the edit screen for a result, and that intent is reused to build it.
        click(info, R.id.layout_name);
        Intent editIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        AccountEditActivity edit = start(AccountEditActivity.class, editIntent);
        // The edit screen opens prefilled with the current name.
        assertEquals("Kim", ((EditText) edit.findViewById(R.id.edittext_name)).getText().toString());
        // The & checks that the name reaches the server whole, which needs an encoded body.
        type(edit, R.id.edittext_name, "Kim & Lee");
        click(edit, R.id.button_action);
        waitFor(edit::isFinishing);

        assertEquals("Kim & Lee", account.name);
        assertEquals("Kim & Lee", user().getUserName());
        // Returning RESULT_OK makes the account screen show the new name.
        shadowOf(info).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("Kim & Lee", ((TextView) info.findViewById(R.id.textview_name)).getText().toString());
    }

    @Test
    public void changePasswordChecksOldOneFirst() throws Exception {
        AccountInfoActivity info = startAccountInfo();
        // The password row opens the same edit screen with an old-password field.
        click(info, R.id.layout_password);
        AccountEditActivity edit = start(AccountEditActivity.class,
                shadowOf(info).getNextStartedActivityForResult().intent);
        type(edit, R.id.edittext_password_old, "wrong");
        type(edit, R.id.edittext_password, "new+pw");
        type(edit, R.id.edittext_password_confirm, "new+pw");
        // The wrong old password is refused before any server change, as the unchanged server
        // password shows.
        click(edit, R.id.button_action);
        assertToast(R.string.old_pass_same_error);
        assertEquals(PASSWORD, account.password);

        // Only the old password is corrected; the new and confirm fields keep "new+pw", whose +
        // must survive encoding.
        type(edit, R.id.edittext_password_old, PASSWORD);
        click(edit, R.id.button_action);
        waitFor(edit::isFinishing);
        assertEquals("new+pw", account.password);
        assertEquals("new+pw", user().getPassword());
    }

    /**
     * Item indexes as this test uses them: 0 opens the camera, 1 the gallery, and 2 deletes the
     * picture, as the intents and effects checked below show.
     */
    private void chooseImageItem(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
    }

    @Test
    public void profilePictureFromGalleryAndCameraThenDeleted() throws Exception {
        AccountInfoActivity info = startAccountInfo();
        // A real 300 by 300 JPEG in the cache directory gives the gallery result a file the screen
        // can decode and upload.
        File file = new File(app.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent picked = new Intent().setData(Uri.fromFile(file));

        click(info, R.id.layout_image);
        chooseImageItem(1);
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Feeds the picked file's URI back as the gallery's result.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, picked);
        // Upload and local save run in the background; the test waits until the local image is
        // set.
        waitFor(() -> user().getImage() != null);
        // Kept so the camera step can be detected as changing the server's image URL.
        String galleryUrl = account.imageUrl;
        assertNotNull(ApiServer.images.get(galleryUrl));

        click(info, R.id.layout_image);
        chooseImageItem(0);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // a camera given no output location returns a small picture as its "data" extra
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        // The camera picture is uploaded under a new URL, which replaces the gallery one on the
        // account.
        waitFor(() -> !galleryUrl.equals(account.imageUrl));
        assertNotNull(ApiServer.images.get(account.imageUrl));

        click(info, R.id.layout_image);
        chooseImageItem(2);
        // Deleting clears both the server's URL and the local image; the test waits until both are
        // gone.
        waitFor(() -> account.imageUrl == null && user().getImage() == null);
        assertTrue(ApiServer.images.isEmpty());
        // Runs up to 100 ms of posted main-looper work, so the screen has drawn its default
        // picture before it is checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ImageView picture = (ImageView) info.findViewById(R.id.imageview_user);
        assertFalse("the default picture can still be drawn",
                ((BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void logoutEndsSessionAndDropsLocalUser() throws Exception {
        AccountInfoActivity info = startAccountInfo();
        // Marked logged in here, so a successful logout shows as the flag turning false.
        account.loggedIn = true;
        click(info, R.id.button_logout);
        waitFor(info::isFinishing);
        assertFalse(account.loggedIn);
        assertNull(user());
    }

    @Test
    public void withdrawRemovesServerAccountAndLocalUser() throws Exception {
        AccountInfoActivity info = startAccountInfo();
        click(info, R.id.textview_remove);
        // Withdrawal asks for confirmation. Only the positive button removes the account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(info::isFinishing);
        assertFalse(ApiServer.accounts.containsKey(EMAIL));
        assertNull(user());
        // The success toast comes after the account has been removed from the server and the local
        // user dropped.
        assertToast(R.string.member_leave_success);
    }

    // job 1, sync part
    @Test
    public void splashSyncsChangedLanguageAndTokenThenOpensMain() throws Exception {
        ApiServer.Account account = serverAccount("Kim");
        // Marks the intro as already shown, so the splash goes on toward MainActivity.
        new PrefsHelper(app).setBoolean("Extra_Show_Intro", true);
        storeCookie();
        storeUser("Kim");
        // A stored language and token that differ from the current ones, so the splash must send
        // both to the server.
        CookieDatabase.getInstance(app).setNetLangAndRegId(EMAIL, "ko", "old-token");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock 1500 ms so the splash's delayed work runs.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent[] next = new Intent[1];
        // An array is used because the lambda can only assign to an effectively final local; it
        // holds the started intent once one appears.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("en", account.lang);
        assertEquals(token, account.device);
        assertEquals("en", user().getNetLang());
        assertEquals(token, user().getRegId());

        // values now match: the next start opens MainActivity at once, without a server call
        account.lang = "unchanged";
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("unchanged", account.lang);
    }
}
