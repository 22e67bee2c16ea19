/*
 * Runs the module named by the first Android plug-in entry of package.json the way a uni-app page
 * would, inside Robolectric, with an Activity as the page. run calls its JS methods in a fixed
 * order and advances the main looper between calls, so that callbacks queued there get delivered
 * and printed with their method's name. call answers each new permission request with a full
 * grant.
 */
package com.fentero.xf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Does the host's part: loads the module that package.json registers into a page, calls its JS
 * methods as a page would, grants what it asks for and prints what the page receives.
 * Inputs: -Dtext, -Dspeaker and -Dmicrophone (what the microphone hears, phrases split by spaces).
 */
@RunWith(RobolectricTestRunner.class)
public class SRModuleExample {
    private Activity page;
    private UniDestroyableModule module;
    /**
     * The request call last answered; getLastRequestedPermission keeps returning it, so this stops
     * one request being granted twice.
     */
    private PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        // Writes back -Dmicrophone or the default phrases, because the recognizer reads this
        // property with an empty default.
        System.setProperty("microphone", System.getProperty("microphone", "今天 天气 不错"));
        JSONObject plugin = new JSONObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // The class needs a public no-argument constructor and must extend UniDestroyableModule,
        // or this throws.
        module = (UniDestroyableModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(page);

        call("init");
        call("createIat", printer("createIat"));
        call("createTts", printer("createTts"));
        // Delivers the init results that createIat and createTts post, before the speaker is set.
        runLooper(0);
        call("setSpeaker", System.getProperty("speaker", "xiaofeng"));
        call("textToVoice", System.getProperty("text", "你好，世界"), printer("textToVoice"));
        // Engine steps fall 100 ms apart, so 350 ms lets three steps run before the pause.
        runLooper(350);
        call("pauseSpeaking");
        runLooper(500);
        call("resumeSpeaking");
        // 60 s leaves room for every remaining step of a short text.
        runLooper(60_000);
        call("stopSpeaking");
        call("voiceToText", printer("voiceToText"));
        runLooper(60_000);
        call("stopListening");
        module.destroy();
        runLooper(60_000);
    }

    private static UniJSCallback printer(String method) {
        return data -> System.out.println(method + ": " + data);
    }

    /** Calls a module method that is open to JS, then answers a permission request that it made. */
    private void call(String name, Object... args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            // Only methods a page could reach; each public method with this name and the
            // annotation is invoked with the same arguments.
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, args);
            }
        }
        PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            System.out.println("permissions: " + request.requestCode + " asks for " + Arrays.toString(request.requestedPermissions) + ", granted");
            // Granting in the shadow application first means permission checks made while handling
            // the result see them granted.
            shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    /**
     * Advances the main looper's clock by millis, running each task that falls due; 0 runs only
     * those already due.
     */
    private static void runLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
