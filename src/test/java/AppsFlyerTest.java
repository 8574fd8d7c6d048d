/*
 * Tests the AppsFlyer bridge offline by subclassing it so each native callback is recorded as
 * text. Results are checked inside the SDK. Sent events are read back from its request cache and
 * emails from AppsFlyerProperties. Its stored listeners are fetched from private static fields and
 * invoked by hand to play the server's answers.
 */
import static com.garbevel.GarbevelMainActivityTest.launch;
import static org.junit.Assert.*;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.cache.CacheManager;
import com.appsflyer.cache.RequestCacheData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * A Vector, since the SDK may call back on its own threads while the test thread reads the
     * list.
     */
    final List<String> calls = new Vector<>();
    final AppsFlyer af = new AppsFlyer() {
        @Override public void CallbackBegin() { calls.add("begin"); }
        @Override public void CallbackPush(String key, String val) { calls.add(key + "=" + val); }
        @Override public void CallbackEnd(int type) { calls.add("end " + type); }
        @Override public void CallbackValidator() { calls.add("valid"); }
        @Override public void CallbackFailure(int type, String message) { calls.add("fail " + type + " " + message); }
    };

    /** AppsFlyerLib keeps its listeners in static fields with obfuscated names. */
    static <T> T sdkListener(String field, Class<T> type) throws Throwable {
        // A private lookup into AppsFlyerLib lets findStaticGetter read a private static field; a
        // wrong name or type throws.
        Lookup sdk = (Lookup) MethodHandles.class.getMethod("privateLookupIn", Class.class, Lookup.class)
                .invoke(null, AppsFlyerLib.class, MethodHandles.lookup());
        return type.cast(sdk.findStaticGetter(AppsFlyerLib.class, field, type).invoke());
    }

    /** What the SDK sent of the named event: offline, it keeps each event request in its cache. */
    static String sent(Activity main, String event) throws Exception {
        // The SDK writes requests asynchronously, so this polls up to 400 times at 50 ms, about 20
        // seconds, and returns null if the event never shows.
        for (int i = 0; i < 400; i++) {
            for (RequestCacheData r : CacheManager.getInstance().getCachedRequests(main)) {
                if (r.getPostData() == null) continue; // the SDK is still writing that file
                JSONObject j = new JSONObject(r.getPostData());
                if (event.equals(j.optString("eventName"))) {
                    // Key, uid and the event's value JSON are joined with single spaces, matching
                    // the form asserted below.
                    return j.getString("appsflyerKey") + " " + j.getString("uid") + " " + j.optString("eventValue");
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void eventsGoOutWithKeyIdAndOnlyTheirOwnParameters() throws Exception {
        Activity main = launch().get();
        af.AF_setAppsFlyerKey("KEY");
        String uid = af.AF_getAppsFlyerUID();
        af.AF_newEventMap();
        af.AF_pushEventParam("a", "1");
        af.AF_trackEvent("first");
        assertEquals("KEY " + uid + " {\"a\":\"1\"}", sent(main, "first"));
        // A new map is made per event; the second assertion shows the first event's "a" is not
        // carried over.
        af.AF_newEventMap();
        af.AF_pushEventParam("b", "2");
        af.AF_trackEvent("second");
        assertEquals("KEY " + uid + " {\"b\":\"2\"}", sent(main, "second"));
    }

    @Test
    public void userEmailsAreAllKeptWithTheModesCryptType() throws Exception {
        launch();
        af.AF_setUserEmails(1, Arrays.asList("a@example.com", "b@example.com"));
        AppsFlyerProperties p = AppsFlyerProperties.getInstance();
        assertEquals(1, p.getInt(AppsFlyerProperties.EMAIL_CRYPT_TYPE, -1));
        // Two entries in the stored array show both emails were kept, not only the first.
        assertEquals(2, new JSONObject(p.getString(AppsFlyerProperties.USER_EMAILS)).getJSONArray("sha1_el_arr").length());
    }

    @Test
    public void conversionDataAndFailuresReachTheNativeSide() throws Throwable {
        launch();
        af.AF_setAppsFlyerKey("KEY");
        AppsFlyerConversionListener l = sdkListener("\u02cf\u0971", AppsFlyerConversionListener.class);
        // A TreeMap gives a fixed key order, so the pushes arrive as a=1 then b=2.
        Map<String, String> data = new TreeMap<>();
        data.put("a", "1");
        data.put("b", "2");
        l.onInstallConversionDataLoaded(data);
        l.onAppOpenAttribution(Collections.singletonMap("c", "3"));
        l.onInstallConversionFailure("no install");
        l.onAttributionFailure("no open");
        // Each map becomes begin, one push per entry and end, with type 0 for install data and 1
        // for app-open attribution; the two failures use types 1 and 2.
        assertEquals(Arrays.asList("begin", "a=1", "b=2", "end 0", "begin", "c=3", "end 1",
                "fail 1 no install", "fail 2 no open"), calls);
        af.AF_terminate();
        assertNull(sdkListener("\u02cf\u0971", AppsFlyerConversionListener.class));
    }

    @Test
    public void validatorListenerReportsOnlyTheSdksAnswers() throws Throwable {
        launch();
        af.AF_setAppsFlyerKey("KEY");
        af.AF_registerValidatorListener();
        assertTrue(calls.isEmpty());
        af.AF_validateAndTrackInAppPurchase("key", "signature", "purchase", "1.00", "USD", new HashMap<>());
        // Waits up to about 20 seconds for the SDK's own validation attempt to answer.
        for (int i = 0; i < 400 && calls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        sdkListener("\u0971", AppsFlyerInAppPurchaseValidatorListener.class).onValidateInApp();
        // Exactly one failure of type 0 with some message is expected, followed by the valid
        // callback from the hand-made call.
        assertTrue(calls.toString(), calls.toString().matches("\\[fail 0 .+, valid]"));
    }
}
