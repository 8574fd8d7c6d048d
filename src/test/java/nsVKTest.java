/*
 * Robolectric tests of the nsVK bridge to the VK SDK, driven through the opaque objects its nsVK*
 * methods hand out. Before each test, Main is launched, a session is created and logged out, and
 * the recorded calls are cleared. Login goes through VKServiceActivity started for a result, and
 * the result fed back is reported to AuthorizeCallback. Tokens round-trip as text. Requests and
 * the share dialog answer through their callbacks once the main looper runs.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import com.galbera.juicyfruit.Main;
import com.garbevel.GarbevelMainActivityTest;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class nsVKTest {
    /** The native side; sessions of earlier tests stay slaves, so each instance records its own calls. */
    static class Native extends nsVK {
        /**
         * Callback arguments in arrival order: session then flag for logins, dialog then flag for
         * sharing, the response for requests.
         */
        final List<Object> calls = new ArrayList<Object>();
        @Override public void RequestCallback(Object request, Object response) { calls.add(response); }
        @Override public void ShareDialogCallback(Object dialog, boolean done) { calls.add(dialog); calls.add(done); }
        @Override public void AuthorizeCallback(Object session, boolean active) { calls.add(session); calls.add(active); }
        @Override public void ReceiveKeyCallback(Object session, String keys) {}
    }

    Main main;
    Native vk = new Native();
    /**
     * Opaque handle from nsVKInit; every nsVKSession_* call takes it.
     */
    Object session;

    @Before
    public void start() {
        main = GarbevelMainActivityTest.launch().get();
        session = vk.nsVKInit("123");
        vk.nsVKSession_Logout(session); // SDK state outlives a test
        // Logging out can itself report AuthorizeCallback(session, false), as the token test
        // shows, so the list is cleared only after it.
        vk.calls.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent login() {
        // Scope bits 2 and 4 (6 together) are expected to become "friends" and "photos" in the
        // login intent.
        vk.nsVKSession_Authorize(session, 2 | 4, false, false);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult later routes the login result back to this request code.
        assertEquals(10485, started.requestCode);
        return started.intent;
    }

    @Test
    public void authorizeLogsInThroughVkActivityAndReportsItsResult() {
        Intent login = login();
        assertTrue(login.getStringArrayListExtra("arg2").containsAll(Arrays.asList("friends", "photos")));
        // registerObject gives an id from which the SDK finds this cancel error through the
        // "vk_extra_error_id" extra.
        long cancel = new VKError(VKError.VK_CANCELED).registerObject();
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("vk_extra_error_id", cancel));
        login = login();
        // The OK result carries no data; the token saved here is what leaves the session logged in
        // afterwards.
        VKAccessToken.tokenFromUrlString("access_token=abc&expires_in=0&user_id=42").save();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        // First the cancel reports false, then the successful login reports true.
        assertEquals(Arrays.asList(session, false, session, true), vk.calls);
        assertTrue(vk.nsVKSession_LoggedIn(session));
    }

    @Test
    public void authorizeWakingASavedSessionOpensNoLoginScreen() {
        // A token loaded from its saved text logs the session in with no login screen.
        vk.nsVKSession_SetAccessToken(session, vk.nsVKAccessToken_Load("42:abc"));
        assertTrue(vk.nsVKSession_LoggedIn(session));
        vk.nsVKSession_Authorize(session, 2, false, false);
        // Idling runs any work the authorize call posted before checking that no login activity
        // was started.
        idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void savedTokenLoadsAndBecomesCurrentUntilLogout() {
        Object token = vk.nsVKAccessToken_Load("42:abc");
        // Saving gives back the exact text the token was loaded from.
        assertEquals("42:abc", vk.nsVKAccessToken_Save(token));
        vk.nsVKSession_SetAccessToken(session, token);
        assertTrue(vk.nsVKSession_LoggedIn(session));
        assertEquals("42:abc", vk.nsVKAccessToken_Save(vk.nsVKSession_GetAccessToken(session)));

        // Logout returns true and reports AuthorizeCallback(session, false), the only call
        // recorded here.
        assertTrue(vk.nsVKSession_Logout(session));
        assertFalse(vk.nsVKSession_LoggedIn(session));
        assertEquals(Arrays.asList(session, false), vk.calls);
    }

    @Test
    public void offlineRequestReportsErrorResponse() throws Exception {
        Object request = vk.nsVKRequest_Create(session, "users.get", "GET");
        vk.nsVKRequest_AddString(request, "fields", "photo");
        vk.nsVKRequest_AddNumber(request, "user_ids", 42);
        // Send only queues the request; the response comes later through RequestCallback.
        assertTrue(vk.nsVKRequest_Send(request));
        // Polls for up to 100 rounds of 20 ms, about two seconds, running the main looper each
        // time so a callback posted to it can arrive.
        for (int i = 0; i < 100 && vk.calls.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        Object response = vk.calls.get(0);
        // With no network the response carries error code -105 and an error text, but no JSON.
        assertEquals(-105, vk.nsVKResponse_ErrorCode(response));
        assertNotNull(vk.nsVKResponse_ErrorString(response));
        assertNull(vk.nsVKResponse_GetJson(response));
    }

    @Test
    public void shareDialogShowsAndReportsCancel() {
        Object dialog = vk.nsVKShareDialog_Create(session, "Juicy", "Play with me", "http://example.com", "http://example.com/p.png");
        assertEquals(0, vk.nsVKShareDialog_Show(dialog));
        // After idling, the dialog fragment is found under the tag "VK_SHARE_DIALOG" and cancelled
        // as a user would.
        idle();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG")).getDialog().cancel();
        idle();
        // Cancelling reports ShareDialogCallback(dialog, false); the dialog then reads as not
        // complete, with error 0.
        assertEquals(Arrays.asList(dialog, false), vk.calls);
        assertFalse(vk.nsVKShareDialog_Complete(dialog));
        assertEquals(0, vk.nsVKShareDialog_Error(dialog));
    }
}
