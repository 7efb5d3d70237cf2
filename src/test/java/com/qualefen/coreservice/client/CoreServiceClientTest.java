/*
 * Tests each client API in turn against an in-process service object that it binds through
 * Robolectric's shadow application, and checks both what each call delivers to that service and
 * what the service's callbacks deliver back. Every test builds its service object before the API
 * connects, then drives the API. Per-test state is held in two lists. `apiEvents` records connect
 * and disconnect events from the shared listener, and `heard` records everything the callbacks
 * receive, in order. Most tests end in `crashAndDisconnect`, which checks that the death is heard
 * and that disconnecting releases exactly one binding.
 */
package com.qualefen.coreservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.qualefen.base.OrionBase;
import com.qualefen.base.TestHost;
import com.qualefen.coreservice.IDirectConnRegistry;
import com.qualefen.coreservice.IStatusListener;
import com.qualefen.coreservice.client.hardware.HWCallbackApi;
import com.qualefen.coreservice.client.hardware.HWRegistryApi;
import com.qualefen.coreservice.client.input.DirectConnCallBackApi;
import com.qualefen.coreservice.client.input.DirectConnRequestApi;
import com.qualefen.coreservice.client.input.NetworkApi;
import com.qualefen.coreservice.client.listener.TextListener;
import com.qualefen.coreservice.client.listener.ToneListener;
import com.qualefen.coreservice.client.module.ModuleCallbackApi;
import com.qualefen.coreservice.client.newapi.OrionOS;
import com.qualefen.coreservice.client.newapi.server.CoreServer;
import com.qualefen.coreservice.client.speech.SkillApi;
import com.qualefen.coreservice.client.speech.SkillCallback;
import com.qualefen.coreservice.client.speech.SkillServerCheckListener;
import com.qualefen.coreservice.client.speech.SpeechApi;
import com.qualefen.coreservice.client.speech.SpeechCallbackApi;
import com.qualefen.coreservice.client.speech.entity.LangJson;
import com.qualefen.coreservice.client.speech.entity.TTSEntity;
import com.qualefen.coreservice.client.speech.entity.TTSParams;
import com.qualefen.stubs.CoreServiceStandIn;
import com.qualefen.stubs.ReportServer;
import com.qualefen.stubs.ServiceStandIn;
import com.qualefen.stubs.SpeechServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each API binds the stand-in of CoreService or the speech service, is used, and hears
 * the service die.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceClientTest {
    /**
     * Used only by the dead-binder test, to build both the explicit Intent and the ComponentName
     * under which the throwing binder is registered, so that the API's bind resolves to it.
     */
    private static final String CORE_SERVICE = "com.qualefen.coreservice.service.CoreService";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test method, so this list starts empty in each test;
     * the tests compare it as an exact list, so a second connect event would fail them.
     */
    private final List<String> apiEvents = new ArrayList<>();
    /**
     * Filled by every callback the tests register, in arrival order; the assertions fix that
     * order, so reordering calls in a test changes the expected list.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One listener shared by whichever API a test connects, so `apiEvents` reflects only that API.
     */
    private final ApiListener listener = new ApiListener() {
        @Override
        public void handleApiConnected() {
            apiEvents.add("connected");
        }

        @Override
        public void handleApiDisconnected() {
            apiEvents.add("disconnected");
        }
    };

    /** A hardware service that takes every command; keeps what it is asked as lines. */
    private static class HWRecorder extends HWCallbackApi {
        /**
         * Every request is recorded here in call order; the command methods return the result of
         * `List.add`, which is true for an ArrayList, so each command counts as accepted.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public boolean exeAsyncCommand(String cmd, String param) {
            return got.add(cmd + " " + param);
        }

        @Override
        public int onGetHWStatus(String hwType) {
            got.add("status " + hwType);
            // The tests expect this 7 to come back unchanged through `getHWStatus` on both the
            // direct-connection and the registry paths.
            return 7;
        }

        @Override
        public List<String> onGetHWParam(String cmd) {
            // The same list is returned for any command, and `getParamList` is checked against it.
            return List.of("speed");
        }

        @Override
        public boolean startStatusSocket(String type, int port) {
            return got.add("open " + type + " " + port);
        }

        @Override
        public boolean closeStatusSocket(String type, int port) {
            return got.add("close " + type + " " + port);
        }
    }

    /**
     * Binds, and any updates the APIs post to the main thread, are only delivered when this runs,
     * so assertions after such calls need it first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts exactly one "connected" event, so it works once per test on an unused `apiEvents`.
     * It returns the API with its concrete type so that callers can chain on it.
     */
    private <T extends BaseApi> T connect(T api) {
        api.addApiEventListener(listener);
        api.connectApi();
        idle();
        assertEquals(List.of("connected"), apiEvents);
        return api;
    }

    /** The service dies, which the API's listener hears; then the API unbinds. */
    private void crashAndDisconnect(ServiceStandIn service, BaseApi api) {
        service.crash();
        assertEquals(List.of("connected", "disconnected"), apiEvents);
        api.disconnectApi();
        // Exactly one unbound connection means the API released the single binding it made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * The callback appends "cmdType status" to `heard`. It is used both as a callback registered
     * by the client and as the one the core service holds.
     */
    private DirectConnCallBackApi reportsToHeard() {
        return new DirectConnCallBackApi() {
            @Override
            public void onCmdStatusReport(String cmdType, String status) {
                heard.add(cmdType + " " + status);
            }
        };
    }

    @Test
    public void skillApiReachesTheSpeechServiceAndHearsBack() throws Exception {
        // The report stand-in, for the API log that SkillApi's calls write.
        ReportServer server = TestHost.SERVER;
        // The speech service object must exist before `connectApi`, or the bind has nothing to
        // resolve to.
        SpeechServiceStandIn speech = new SpeechServiceStandIn(app);
        SkillApi api = new SkillApi();
        // SkillApi takes the listener in its connect call instead of through
        // `addApiEventListener`, so the `connect` helper is not used here.
        api.connectApi(app, listener);
        idle();
        assertEquals(List.of("connected"), apiEvents);
        // Connecting SkillApi alone leaves OrionBase initialized, which the API-log check at the
        // end relies on.
        assertTrue(OrionBase.isInitialized());

        api.playText(new TTSEntity("hello"), new TextListener() {
            @Override
            public void onStart() {
                heard.add("text start");
            }

            @Override
            public void onComplete() {
                heard.add("text complete");
            }
        });
        // A null listener is accepted; it adds nothing to `heard`.
        api.playText("hi", null);
        api.playTone("ding", new ToneListener() {
            @Override
            public void onComplete() {
                heard.add("tone complete");
            }
        });
        api.playToneByLocalPath("/sdcard/ding.wav", null);
        idle();
        // The expected calls show "setTTSParams SpeechSpeed 5" for this line, so the speed setter
        // reaches the service through the same method as `setTTSParams` with SPEECH_SPEED.
        api.setTTSSpeechSpeed(5);
        api.setTTSParams(TTSParams.SPEECH_SPEED, 6);
        api.stopTTS();
        api.stopTone();
        api.cancleAudioOperation();
        api.setRecognizeMode(true);
        api.setASREnabled(false);
        api.setRecognizable(true);
        api.setMultipleModeEnable(true);
        api.getActiveAsk("weather", "{}");
        api.setAngleCenterRange(90f, 60f);
        api.setLangRec(new LangJson("en_US"));
        // A null language sends nothing: `speech.calls` holds only the one `setLangRec` entry.
        api.setLangRec(null);
        SkillCallback callback = new SkillCallback() {
            public void onStop() { }
            public void onStart() { }
            public void onVolumeChange(int value) { }
            public void onSpeechParResult(String result) { }
            public void onQueryEnded(int confidence) { }

            @Override
            public void onQueryAsrResult(String asrResult) {
                heard.add("asr " + asrResult);
            }
        };
        api.registerCallBack(callback);
        api.registerServerCheck(new SkillServerCheckListener() {
            @Override
            public void onDelay(int timeMilliSeconds) {
                heard.add("delay " + timeMilliSeconds);
            }
        });
        // With the callback registered, the query comes back as "asr what time is it", and the
        // server-check listener hears "delay 0".
        api.queryByText("what time is it");
        assertTrue(api.unregisterCallBack(callback));
        api.unregisterServerCheck();
        // After unregistering, "again" still reaches the service, but no ASR or delay entry is
        // added to `heard`.
        api.queryByText("again");

        assertEquals(List.of("text start", "text complete", "tone complete", "asr what time is it",
                "delay 0"), heard);
        // Float arguments arrive formatted as "90.0 60.0". Calls that send nothing, such as
        // `setLangRec(null)`, have no entry.
        assertEquals(List.of("playText {\"text\":\"hello\"}", "playText hi", "playTone ding",
                "playToneByLocalPath /sdcard/ding.wav", "setTTSParams SpeechSpeed 5",
                "setTTSParams SpeechSpeed 6", "stopTTS", "stopTone", "cancleAudioOperation",
                "setRecognizeMode true", "setASREnabled false", "setRecognizable true",
                "setMultipleModeEnable true", "getActiveAsk weather {}", "setAngleCenterRange 90.0 60.0",
                "setLangRec {\"lang\":\"en_US\"}", "queryByText what time is it", "queryByText again"),
                speech.calls);

        api.setCustomizeWakeUpWord("小白", "xiao bai", "7");
        // The word set on the previous line is read back through the same service.
        assertEquals("小白", api.queryUserSetWakeUpWord());
        api.queryPinYinFromChinese("小白");
        api.queryPinYinMappingTable("xiao bai");
        api.getPinYinScore("xiao bai", "xiao bai");
        api.closeCustomizeWakeUpWord();

        // Each call was logged as an audio API call (type 2) and reached the report server.
        TestHost.awaitPart(TestHost.CRASH, part -> new String(part.data(), StandardCharsets.UTF_8)
                .contains("queryUserSetWakeUpWord"));
        // Joins the message of every record the server got, so that one search covers records sent
        // at different times.
        StringBuilder logged = new StringBuilder();
        for (ReportServer.Part part : server.files(TestHost.CRASH)) {
            logged.append(TestHost.decode(part.data()).stackMsg);
        }
        for (String action : new String[]{"playText", "playTone", "stopTTS", "setRecognizeMode", "queryByText"}) {
            // The match relies on "type" coming directly before "actionId" in the logged JSON, so
            // a change in field order fails it.
            assertTrue(action, logged.toString().contains("\"type\":2,\"actionId\":\"" + action + "\""));
        }

        crashAndDisconnect(speech, api);
    }

    @Test
    public void speechApiSendsWakeUpSleepAndRequests() throws Exception {
        CoreServiceStandIn core = new CoreServiceStandIn(app);
        SpeechApi api = connect(new SpeechApi(app));
        api.onWakeUp(90);
        api.onSleep();
        api.sendRequest("weather", "query", "{}");
        SpeechCallbackApi callback = new SpeechCallbackApi();
        api.registerSpeechCallback(callback);

        // Wake-up and sleep are sent as typed requests whose middle field is null; the wake-up
        // angle 90 goes last. `sendRequest` passes its three strings through unchanged.
        assertEquals(List.of("req_speech_wakeup null 90", "req_speech_sleep null null",
                "weather query {}"), core.speechRequests);
        // The core must hold the very callback object registered here, not an equal one.
        assertSame(callback, core.speechCallback);
        crashAndDisconnect(core, api);
    }

    @Test
    public void networkApiCommandsRequestsAndStatusListeners() throws Exception {
        CoreServiceStandIn core = new CoreServiceStandIn(app);
        NetworkApi api = connect(new NetworkApi(app));
        HWRecorder hw = new HWRecorder();
        // Registers `hw` as hardware type 1 for a comma-separated list of commands; the move and
        // socket calls below reach it only for commands named here.
        api.registerHWService(1, hw, "cmd_navi_move_direction,cmd_navi_move_direction_angle,"
                + "cmd_navi_move_direction_angle_soft,cmd_head_move_head,battery");
        // `moveLine("forward", 0.5f, 2f)` becomes direction, distance and linear_speed JSON. The
        // distance of 2 appears without a fraction, as the expected line shows.
        assertEquals(0, api.moveLine("forward", 0.5f, 2f));
        assertEquals(0, api.moveArc(0.5f, 0.25f, true));
        assertEquals(0, api.moveArcSoft(0.5f, 0.25f, false));
        assertEquals(0, api.moveHead(10, -5, 30, 40));
        assertTrue(api.startStatusSocket("battery", 9000));
        assertTrue(api.closeStatusSocket("battery", 9000));
        assertEquals(List.of(
                "cmd_navi_move_direction {\"direction\":\"forward\",\"distance\":2,\"linear_speed\":0.5}",
                "cmd_navi_move_direction_angle {\"linear_speed\":0.5,\"angular_speed\":0.25,"
                        + "\"acceleration_speed\":true}",
                "cmd_navi_move_direction_angle_soft {\"linear_speed\":0.5,\"angular_speed\":0.25,"
                        + "\"acceleration_speed\":false}",
                "cmd_head_move_head {\"hmode\":\"relative\",\"vmode\":\"relative\",\"horizontal\":10,"
                        + "\"vertical\":-5,\"hspeed\":30,\"vspeed\":40}",
                "open battery 9000", "close battery 9000"), hw.got);

        // With no module callback on the core, the request answers -1; once one is set, it answers
        // 0 and the callback hears it.
        assertEquals(-1, api.sendRequestWithType("req_rc", "up"));
        core.moduleCallback = new ModuleCallbackApi() {
            @Override
            public boolean onSendRequest(String reqType, String reqParam) {
                return heard.add(reqType + " " + reqParam);
            }
        };
        assertEquals(0, api.sendRequestWithType("req_rc", "down"));
        assertEquals(0, api.startRemoteControl("{}"));
        assertEquals("{}", core.remoteControl);
        assertEquals(0, api.stopRemoteControl());
        core.directConnCallback = reportsToHeard();
        // The asynchronous response reaches the callback held by the core and is heard as
        // "cmd_navi_move_direction task1".
        api.sendAsyncResponse("cmd_navi_move_direction", "task1");

        String id = api.registerStatusListener("battery", new StatusListener() {
            @Override
            public void onStatusUpdate(String type, String data) {
                heard.add(type + " " + data);
            }
        });
        api.onRemoteStatusUpdate("battery", "80");
        api.sendHWReport(1, "battery", 0, "79");
        // A report for "wifi" reaches no listener, because only "battery" is registered.
        api.sendHWReport(1, "wifi", 0, "on");
        idle();
        api.onRemoteStatusUpdate("battery", "78");
        // Unregistered before the queued update reaches the main thread: it is dropped.
        assertTrue(api.unregisterStatusListener(id));
        idle();
        assertEquals(List.of("req_rc down", "cmd_navi_move_direction task1", "battery 80",
                "battery 79"), heard);
        crashAndDisconnect(core, api);
    }

    @Test
    public void aNullStatusListenerHearsNothingAndItsIdIsRemoved() throws Exception {
        new CoreServiceStandIn(app);
        NetworkApi api = connect(new NetworkApi(app));
        // The registration still returns an id, and that id can be unregistered.
        String id = api.registerStatusListener("battery", null);
        // With a null listener this report must not throw; nothing is heard.
        api.sendHWReport(1, "battery", 0, "79");
        assertTrue(api.unregisterStatusListener(id));
    }

    @Test
    public void unregisteringTheNullIdOfAFailedRegistrationAnswersFalse() throws Exception {
        new CoreServiceStandIn(app);
        // Unregistering a null id answers false.
        assertFalse(connect(new NetworkApi(app)).unregisterStatusListener(null));
    }

    @Test
    public void directConnMovesInRadiansNavigatesAndHearsReports() throws Exception {
        CoreServiceStandIn core = new CoreServiceStandIn(app);
        DirectConnRequestApi api = new DirectConnRequestApi(app);
        // The callback is registered before connecting, and still hears status reports pushed
        // later by the registry.
        api.registerCallBack(reportsToHeard());
        connect(api);
        HWRecorder hw = new HWRecorder();
        core.hwRegistry.registerHWCallback(2, hw, "cmd_navi_move_direction,cmd_navi_move_direction_angle,"
                + "cmd_navi_move_distance_angle,cmd_navi_stop_move,cmd_navi_stop_navigation,"
                + "cmd_navi_go_location,cmd_navi_set_location,cmd_navi_get_location,cmd_head_move_head");
        assertEquals(0, api.turnLeft(0.5f, 90));
        assertEquals(0, api.turnRight(0.5f));
        assertEquals(0, api.turnBack(0.5f));
        assertEquals(0, api.rotate(0.5f));
        assertEquals(0, api.goForward(0.25f, 1.5f));
        assertEquals(0, api.goBackward(0.25f));
        // The angle is sent as a distance in radians: 90 becomes π/2 and turnBack becomes π. Calls
        // without a limit send Float.MAX_VALUE, and goForward sends its 1.5.
        float[] distances = {(float) (Math.PI / 2), Float.MAX_VALUE, (float) Math.PI, Float.MAX_VALUE,
                1.5f, Float.MAX_VALUE};
        for (int i = 0; i < distances.length; i++) {
            String line = hw.got.get(i);
            // Parses the JSON after the first space of the recorded line, which is the "command
            // param" form HWRecorder stores.
            double sent = new JSONObject(line.substring(line.indexOf(' ') + 1)).getDouble("distance");
            // The tolerance absorbs the float-to-double round trip through JSON.
            assertEquals(distances[i], (float) sent, 1e-6f);
        }
        // Clears the recorded moves so the next list holds only the commands that follow.
        hw.got.clear();
        assertEquals(0, api.motionArc(0.5f, 0.25f));
        // The three-argument arc is sent as a distance-and-angle command with distance 1, angle 90
        // and linear_speed 0.5.
        assertEquals(0, api.motionArc(1f, 90f, 0.5f));
        assertEquals(0, api.goPlace("kitchen"));
        assertEquals(0, api.setLocation("door"));
        // Commands without a parameter reach the hardware with a null parameter.
        assertEquals(0, api.getLocation());
        assertEquals(0, api.stopMove());
        assertEquals(0, api.stopNavigation());
        assertEquals(0, api.moveHead(10, 5));
        assertEquals(List.of("cmd_navi_move_direction_angle {\"linear_speed\":0.5,\"angular_speed\":0.25}",
                "cmd_navi_move_distance_angle {\"distance\":1,\"angle\":90,\"linear_speed\":0.5}",
                "cmd_navi_go_location kitchen", "cmd_navi_set_location door",
                "cmd_navi_get_location null", "cmd_navi_stop_move null", "cmd_navi_stop_navigation null",
                "cmd_head_move_head {\"hmode\":\"relative\",\"vmode\":\"relative\",\"horizontal\":10,"
                        + "\"vertical\":5}"), hw.got);
        assertEquals(List.of("speed"), api.getParamList("cmd_navi_go_location"));
        // Asks hardware type 2, the one registered above, and gets HWRecorder's 7 back.
        assertEquals(7, api.getHWStatus(2, 3));
        core.hwRegistry.sendAsyncStatus("cmd_navi_go_location", "arrived");
        assertEquals(List.of("cmd_navi_go_location arrived"), heard);
        crashAndDisconnect(core, api);
    }

    @Test
    public void directConnGivesMinusThreeOrMinusOneOnceTheBinderThrows() {
        Binder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                throw new DeadObjectException();
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                IntentUtil.createExplicitIntent(CORE_SERVICE, IDirectConnRegistry.class.getName()),
                new ComponentName("com.qualefen.coreservice", CORE_SERVICE), dead);
        // The bind still succeeds and reports "connected"; only the transactions on the binder
        // throw.
        DirectConnRequestApi api = connect(new DirectConnRequestApi(app));
        // The motion calls answer -3 when the binder throws, while the navigation, head and status
        // calls below answer -1.
        assertEquals(-3, api.turnLeft(0.5f, 90));
        assertEquals(-3, api.motionArc(0.5f, 0.25f));
        assertEquals(-3, api.motionArc(1f, 90f, 0.5f));
        assertEquals(-1, api.goPlace("kitchen"));
        assertEquals(-1, api.moveHead(1, 1));
        assertEquals(-1, api.getHWStatus(1, 1));
        // A failed call yields an empty list, not null.
        assertEquals(List.of(), api.getParamList("cmd_navi_go_location"));
    }

    @Test
    public void hwRegistryApiRegistersAndCoreServiceCallsItBack() throws Exception {
        CoreServiceStandIn core = new CoreServiceStandIn(app);
        HWRegistryApi api = connect(new HWRegistryApi(app));
        HWRecorder hw = new HWRecorder();
        api.registerHWService(3, hw, "cmd_light_on");
        // The core calls back into the registered hardware, and the second argument arrives as the
        // hardware type string "1".
        assertEquals(7, core.directConn.getHWStatus(3, 1));
        assertEquals(0, core.directConn.sendCmdWithType("cmd_light_on", "{}"));
        assertEquals(List.of("status 1", "cmd_light_on {}"), hw.got);

        core.directConnCallback = reportsToHeard();
        // The listener is registered on the core's network side, so status and exception reports
        // sent by the API must reach it through the core.
        core.network.registerStatusListener("light", new IStatusListener.Stub() {
            @Override
            public void onStatusUpdate(String type, String data) {
                heard.add(type + " " + data);
            }
        });
        api.sendAsyncResponse("cmd_light_on", "task1");
        // The method name is spelled as the API declares it.
        api.sendAysncStatus("cmd_light_on", "done");
        api.sendStatusReport(3, "light", "on");
        // Exception reports arrive at the same status listener as status reports, with the data as
        // sent.
        api.sendExceptionReport(3, "light", "broken");
        assertEquals(List.of("cmd_light_on task1", "cmd_light_on done", "light on", "light broken"), heard);
        crashAndDisconnect(core, api);
    }

    @Test
    public void coreServerHandsItsCallbackOverAgainAfterAReconnect() {
        CoreServiceStandIn core = new CoreServiceStandIn(app);
        CoreServer server = new CoreServer(app);
        ModuleCallbackApi callback = new ModuleCallbackApi();
        server.setCallback(callback);
        idle();
        assertSame(callback, core.moduleCallback);

        // The second service object is built before the first dies, so the re-bind after the crash
        // resolves to it.
        CoreServiceStandIn restarted = new CoreServiceStandIn(app);
        core.crash();
        idle();
        // After the reconnect, the server hands the same callback object to the new service
        // without being asked again.
        assertSame(callback, restarted.moduleCallback);
    }

    @Test
    public void orionOsInitStartsOrionBase() {
        // `init` alone is enough to start OrionBase.
        OrionOS.init(app);
        assertTrue(OrionBase.isInitialized());
    }
}
