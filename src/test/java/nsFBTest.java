/*
 * Tests the Facebook bridge as the native side would use it, with a subclass recording each native
 * callback as a list of its arguments. Outcomes come from returning results to the activities the
 * SDK starts, from reading app-event log lines, or from letting a graph request fail offline. Each
 * test launches Main afresh and opens a session with nsFBInit.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.*;
import com.facebook.login.*;
import com.galbera.juicyfruit.Main;
import com.garbevel.GarbevelMainActivityTest;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class nsFBTest {
    /** The native side; sessions stay attached: each instance records its own. */
    static class Native extends nsFB {
        /**
         * Holds one two-element list per callback, the handle it concerns and its outcome, so
         * tests compare whole lists.
         */
        List<Object> got = new ArrayList<>();
        @Override public void nativeAuthorizeCallback(Object o, boolean ok) { got.add(l(o, ok)); }
        @Override public void nativeRequestCallback(Object o, Object r) { got.add(l(o, r)); }
        @Override public void nativeGameRequestCallback(Object o, Object r) { got.add(l(o, r)); }
    }

    /**
     * P prefixes the protocol's extra keys, and E starts the error strings that game request
     * dialogs report.
     */
    static String P = "com.facebook.platform.protocol.", E = "GameRequestDialog was ";
    static String[] EMAIL = {"email"};
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> c;
    Main m;
    Native fb = new Native();
    Object s;

    @Before public void launch() {
        c = GarbevelMainActivityTest.launch();
        m = c.get();
        // The returned session handle goes back in as the first argument of later session and
        // request calls.
        s = fb.nsFBInit();
    }

    static List<Object> l(Object... o) { return Arrays.asList(o); }

    static Bundle b(String... kv) {
        Bundle b = new Bundle();
        // Reads arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    IntentForResult started(int code) {
        // Login dialogs are expected under request code 64206 and game request dialogs under
        // 64210.
        IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        return r;
    }

    String event(String name) {
        // Lines are logged only with debug mode and the app-events logging behavior on, and ""
        // comes back when none matches.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
            if (i.msg.contains("\"_eventName\":\"" + name + "\"")) return i.msg;
        return "";
    }

    @Test public void appEventsLogTheirDictAndAnUnknownCurrencyThrows() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Object d = nsFB.nsFBDictKV_Create();
        nsFB.nsFBDictKV_AddString(d, "s", "v");
        nsFB.nsFBDictKV_AddNumber(d, "n", 5);
        fb.nsFBLogCustom("ev", 0, d);
        // The number is logged as the string "5", and a value of 0 adds no _valueToSum.
        assertTrue(event("ev").contains("\"n\":\"5\",\"s\":\"v\"}"));
        assertFalse(event("ev").contains("_valueToSum"));
        fb.nsFBLogPurchased(1.5f, "EUR", d);
        assertTrue(event("fb_mobile_purchase").matches(".*\"_valueToSum\":1.5,.*\"fb_currency\":\"EUR\".*"));
        nsFB.nsFBDictKV_AddDict(d, "c", nsFB.nsFBDictKV_Create());
        // A nested dict with a value of 2 is logged without error, and nothing is asserted about
        // it.
        fb.nsFBLogCustom("nested", 2, d);
        // GOLD is no currency code, so the call is expected to throw IllegalArgumentException even
        // with a null dict.
        try { fb.nsFBLogPurchased(1, "GOLD", null); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void loginCancelReachesNativeAndTheTokenAnswers() throws Exception {
        fb.nsFBSession_Authorize(s, EMAIL, 1);
        IntentForResult r = started(64206);
        // Behavior 1 is expected to give WEB_ONLY and 7 to give NATIVE_WITH_FALLBACK, as seen in
        // the login intent's action.
        assertEquals("WEB_ONLY", r.intent.getAction());
        Object q = r.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The request's permissions field is private, so reflection reads it to check that only
        // email was asked for.
        java.lang.reflect.Field f = q.getClass().getDeclaredField("permissions");
        f.setAccessible(true);
        assertEquals(Collections.singleton("email"), f.get(q));
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // A cancelled login reaches native as the session paired with false.
        assertEquals(l(l(s, false)), fb.got);
        fb.nsFBSession_Authorize(s, EMAIL, 7);
        assertEquals("NATIVE_WITH_FALLBACK", started(64206).intent.getAction());
        fb.nsFBSession_ReauthorizeWithPublishPermissions(s, new String[] {"publish_actions"}, 10);
        // Audience value 10 is expected to set LoginManager's default audience to ONLY_ME.
        assertEquals(DefaultAudience.ONLY_ME, LoginManager.getInstance().getDefaultAudience());

        // This token expired at epoch zero, so the session counts as logged out and saves no
        // token.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "1", "u", null, null, null, new Date(0), null, null));
        assertFalse(fb.nsFBSession_LoggedIn(s));
        assertNull(fb.nsFBSession_SaveAccessToken(s));
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "1", "u", Arrays.asList(EMAIL), null, null, null, null, null));
        assertTrue(fb.nsFBSession_LoggedIn(s));
        assertArrayEquals(EMAIL, fb.nsFBSession_GetPermissions(s));
        assertEquals("tok", fb.nsFBSession_SaveAccessToken(s));
        fb.nsFBSession_Logout(s);
        assertFalse(fb.nsFBSession_LoggedIn(s));
        assertNull(fb.nsFBSession_GetPermissions(s));
    }

    @Test public void terminateFailsOnlyALoginStillInProgress() {
        fb.nsFBSession_Authorize(s, EMAIL, 1);
        IntentForResult r = started(64206);
        // Terminating fails the pending login at once; after the later cancel result and a second
        // terminate, only two callbacks exist in all.
        fb.nsFBTerminate(s);
        assertEquals(l(l(s, false)), fb.got);
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        fb.nsFBTerminate(s);
        assertEquals(2, fb.got.size());
    }

    @Test public void graphRequestOfflineReachesNativeAsAnError() throws Exception {
        Object req = fb.nsFBRequest_WithGraphPath(s, "me/feed", "POST"), res = fb.nsFBRequest_CreateResponse(req);
        fb.nsFBRequest_Send(req, b("message", "hi"));
        // Idles the main looper every 10 ms, up to 3000 times, until the request's posted callback
        // arrives.
        for (int i = 0; fb.got.isEmpty() && i < 3000; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(l(l(req, res)), fb.got);
        assertTrue(fb.nsFBResponse_Complete(res));
        assertTrue(fb.nsFBResponse_Error(res));
        assertEquals(-1, fb.nsFBResponse_ErrorCode(res));
        assertNotNull(fb.nsFBResponse_ErrorString(res));
        assertNull(fb.nsFBResponse_ResultRaw(res));
    }

    IntentForResult send(Object g, Bundle d, String params) {
        fb.nsFBGameRequest_Send(g, d);
        IntentForResult r = started(64210);
        // The dialog's params as text show how the native dict was mapped, such as recipients
        // becoming to.
        assertEquals(params, r.intent.getBundleExtra(P + "METHOD_ARGS").getBundle("params").toString());
        return r;
    }

    @Test public void gameRequestResultsReachNativeOnceAndResumeCancelsPending() {
        // The SDK checks for the INTERNET permission before it opens dialogs.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // By the expected params, action 3 adds action_type=turn, and filter 2 adds
        // filters=app_non_users only when neither recipients nor suggestions are given.
        Object g = fb.nsFBGameRequest_Create(s, 3, 2), res = fb.nsFBRequest_CreateResponse(g);
        IntentForResult r = send(g, b("title", "T", "message", "M", "recipients", "u1"),
                "Bundle[{to=u1, title=T, message=M, action_type=turn}]");
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent(r.intent).putExtra(P + "RESULT_ARGS",
                b("request", "r1", "to[0]", "u1", "to[1]", "u2")));
        assertEquals(l(l(g, res)), fb.got);
        // The result's to[0] and to[1] entries are gathered into one JSON array under "to".
        assertEquals("{\"request\":\"r1\",\"to\":[\"u1\",\"u2\"]}", fb.nsFBResponse_ResultRaw(res));
        fb.nsFBGameRequest_Delete(g);

        g = fb.nsFBGameRequest_Create(s, 0, 2);
        res = fb.nsFBRequest_CreateResponse(g);
        Bundle d = b("message", "M");
        // A nested dict of suggestions becomes one comma-separated value.
        d.putBundle("suggestions", b("a", "u3", "b", "u4"));
        r = send(g, d, "Bundle[{suggestions=u3,u4, message=M}]");
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, r.intent);
        assertEquals(l(g, res), fb.got.get(1));
        assertEquals(E + "cancelled", fb.nsFBResponse_ErrorString(res));
        assertNull(fb.nsFBResponse_ResultRaw(res));
        fb.nsFBGameRequest_Delete(g);

        g = fb.nsFBGameRequest_Create(s, 0, 2);
        res = fb.nsFBRequest_CreateResponse(g);
        send(g, b("message", "M"), "Bundle[{filters=app_non_users, message=M}]");
        // A request created and deleted without being sent is expected to report nothing.
        Object x = fb.nsFBGameRequest_Create(s, 1, 0);
        fb.nsFBGameRequest_Delete(x);
        // Resuming while the third dialog is open cancels it once: two resumes add only one
        // callback, with force cancelled.
        c.pause().resume().pause().resume();
        assertEquals(3, fb.got.size());
        assertEquals(l(g, res), fb.got.get(2));
        assertEquals(E + "force cancelled", fb.nsFBResponse_ErrorString(res));
    }
}
