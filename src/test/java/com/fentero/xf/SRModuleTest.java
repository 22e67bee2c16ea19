/*
 * Drives SRModule on a Robolectric Activity, collecting what each callback receives into a list
 * and advancing the main looper by hand, so that each assertion sees exactly the engine steps, 100
 * ms apart, that have fallen due. The tests fix the expected JSON sequences for creating engines,
 * speaking with pause, resume and stop, dictating the microphone property's phrases, stopping a
 * capture, asking for permissions and destroying.
 */
package com.fentero.xf;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class SRModuleTest {
    /**
     * Speaking asks for storage alone, dictating for both, as the permission test checks.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};

    /**
     * created gets engine init results, tts speaking results, iat dictation results.
     */
    private final List<Object> created = new ArrayList<>();
    private final List<Object> tts = new ArrayList<>();
    private final List<Object> iat = new ArrayList<>();
    private Activity activity;
    private SRModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front so actions start at once; the permission test denies them again.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        module = new SRModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // Three two-character phrases, heard one step apart.
        System.setProperty("microphone", "今天 天气 不错");
    }

    @After
    public void tearDown() {
        // System properties are global to the JVM, so this keeps the phrases out of other tests.
        System.clearProperty("microphone");
    }

    private void start() {
        module.init();
        module.createIat(created::add);
        module.createTts(created::add);
        run(0);
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    @Test
    public void enginesReportZeroAfterInitAndAnErrorWithout() {
        module.createIat(created::add);
        module.createTts(created::add);
        run(0);
        // createIat and createTts together give three results, none of them code 0 without init.
        assertEquals(3, created.size());
        for (Object code : created) {
            assertNotEquals(code(0), code);
        }
        created.clear();
        start();
        assertEquals(asList(code(0), code(0), code(0)), created);
        // Passes only if neither this null callback nor the looper run after it throws.
        module.createTts(null);
        run(0);
    }

    @Test
    public void textToVoiceSpeaksWithTheChosenSpeaker() {
        start();
        module.setSpeaker("xiaofeng");
        module.textToVoice("你好", tts::add);
        run(10_000);
        // 你好 is two characters: endPos 2 in the buffer entry, then one 1005 entry per character, 0
        // to 1 and 1 to 2. The leading 0 comes before any engine step.
        assertEquals(asList(0,
                "{\"code\":1004,\"beginPos\":0,\"endPos\":2,\"info\":\"voice_name=xiaofeng\"}",
                code(1001),
                "{\"code\":1005,\"beginPos\":0,\"endPos\":1}",
                "{\"code\":1005,\"beginPos\":1,\"endPos\":2}",
                code(1006)), tts);

        tts.clear();
        module.textToVoice("", tts::add);
        run(10_000);
        // Empty text gets one non-zero result and nothing more.
        assertEquals(1, tts.size());
        assertNotEquals(0, tts.get(0));
    }

    @Test
    public void pauseHaltsResumeGoesOnAndStopEnds() {
        module.pauseSpeaking();
        module.resumeSpeaking();
        module.stopSpeaking();
        start();
        module.textToVoice("abcd", tts::add);
        // 250 ms covers two 100 ms steps: after the 0 come the buffer entry, compared with itself,
        // and code 1001.
        run(250);
        assertEquals(asList(0, tts.get(1), code(1001)), tts);
        module.pauseSpeaking();
        // While paused no step runs, so 10 s adds only the 1002 entry; removing it keeps later
        // indexes fixed.
        run(10_000);
        assertEquals(code(1002), tts.remove(3));
        assertEquals(3, tts.size());
        module.resumeSpeaking();
        run(150);
        // Within 150 ms come the 1003 entry and then the first character's progress, 0 to 1.
        assertEquals(asList(code(1003), "{\"code\":1005,\"beginPos\":0,\"endPos\":1}"), tts.subList(3, 5));
        module.stopSpeaking();
        run(10_000);
        // After the stop only 1007 arrives; the characters of "abcd" not yet spoken are dropped.
        assertEquals(code(1007), tts.remove(5));
        assertEquals(5, tts.size());
    }

    @Test
    public void voiceToTextJoinsThePartialResults() {
        start();
        List<Object> ignored = new ArrayList<>();
        module.voiceToText(iat::add);
        run(150);
        // A second call during a capture must deliver nothing to its own callback.
        module.voiceToText(ignored::add);
        run(10_000);
        assertEquals(Collections.emptyList(), ignored);
        // Each two-character phrase gives volume min(30, 2 × 5) = 10; the results accumulate, 今天,
        // then 今天天气, then 今天天气不错.
        assertEquals(asList(code(1001),
                "{\"code\":1008,\"volume\":10}", "{\"code\":1008,\"volume\":10}", "{\"code\":1008,\"volume\":10}",
                code(1006),
                "{\"code\":1009,\"result\":\"今天\"}",
                "{\"code\":1009,\"result\":\"今天天气\"}",
                "{\"code\":1009,\"result\":\"今天天气不错\"}"), iat);

        iat.clear();
        // An empty property splits into one empty phrase, which is skipped, so nothing is heard
        // and error 10118 follows.
        System.setProperty("microphone", "");
        module.voiceToText(iat::add);
        run(10_000);
        assertEquals(asList(code(1001), code(1006), "{\"code\":1011,\"error\":10118}"), iat);
    }

    @Test
    public void stopListeningEndsTheCaptureAndLetsTheNextStart() {
        start();
        module.voiceToText(iat::add);
        // 250 ms runs the begin step and the first phrase; the stop drops 天气 and 不错, so only 今天 is
        // reported.
        run(250);
        module.stopListening();
        run(10_000);
        assertEquals(asList(code(1001), "{\"code\":1008,\"volume\":10}", code(1007), code(1006),
                "{\"code\":1009,\"result\":\"今天\"}"), iat);
        iat.clear();
        module.voiceToText(iat::add);
        run(150);
        module.stopListening();
        // Checked before the looper runs, so only what the calls deliver at once is here.
        assertEquals(asList(code(1001), code(1007)), iat);
        module.voiceToText(iat::add);
        run(150);
        assertEquals(code(1001), iat.get(2));
    }

    @Test
    public void missingPermissionsAreAskedForAndTheGrantResumesTheAction() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        start();
        module.textToVoice("好", tts::add);
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        // Only the last request is visible, so each is checked right after the call that makes it.
        assertRequested(SRModule.REQUEST_CODE1, storage);
        module.voiceToText(iat::add);
        assertRequested(SRModule.REQUEST_CODE2, PERMISSIONS);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        module.onRequestPermissionsResult(SRModule.REQUEST_CODE1, storage, denied);
        module.onRequestPermissionsResult(SRModule.REQUEST_CODE2, PERMISSIONS, denied);
        run(10_000);
        assertEquals(Collections.emptyList(), tts);
        assertEquals(Collections.emptyList(), iat);

        // Synthesis goes on without the microphone.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        module.onRequestPermissionsResult(SRModule.REQUEST_CODE1, storage, granted);
        run(10_000);
        assertEquals(0, tts.get(0));
        assertEquals(code(1006), tts.get(tts.size() - 1));
        assertEquals(Collections.emptyList(), iat);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // A result with an unknown request code must not start the dictation; only REQUEST_CODE2
        // does.
        module.onRequestPermissionsResult(42, PERMISSIONS, granted);
        run(150);
        assertEquals(Collections.emptyList(), iat);
        module.onRequestPermissionsResult(SRModule.REQUEST_CODE2, PERMISSIONS, granted);
        run(150);
        assertEquals(asList(code(1001)), iat);
    }

    private void assertRequested(int requestCode, String[] permissions) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(asList(permissions), asList(request.requestedPermissions));
    }

    @Test
    public void destroyStopsEveryEngine() {
        start();
        module.textToVoice("你好", tts::add);
        run(150);
        module.voiceToText(iat::add);
        run(150);
        // Counts taken before destroy; no callback may arrive afterwards, even from the controls
        // called next.
        int spoken = tts.size();
        int heard = iat.size();
        module.destroy();
        module.pauseSpeaking();
        module.resumeSpeaking();
        module.stopSpeaking();
        module.stopListening();
        run(10_000);
        assertEquals(spoken, tts.size());
        assertEquals(heard, iat.size());
    }
}
