/*
 * Defines the behaviour that every module's UnityPlug must show, as tests that run in each
 * subclass under Robolectric. Before each test a new UnityHost is built and UnityPlug.instance()
 * is taken, so no cached instance carries over. After each test the host's server is closed, so
 * the next host can bind the same port. Subclasses supply alert() and may add
 * answersWithNoAlert(); the module tests build on startPolling, takeAlertSentToUnity and
 * assertAlertNotification.
 */
package kr.calvirex.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs that the three plug-ins share, run in each module against its own UnityPlug. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityPlugJobsTest {
    /**
     * Passed to host.runFor to let one more poll happen. The tests need the plug-in to poll at
     * least once in this span.
     */
    protected static final Duration NEXT_POLL = Duration.ofSeconds(10);

    protected UnityHost host;
    protected UnityPlug plug;

    /** An alert in the form that the module's server answers with. */
    protected abstract String alert();

    /** Answers that the module's code reads as holding no alert. */
    protected String[] answersWithNoAlert() {
        // Empty by default, so a module need not add cases beyond the shared ones.
        return new String[0];
    }

    @Before
    public void startUnityApp() throws Exception {
        host = new UnityHost();
        plug = UnityPlug.instance();
    }

    @After
    public void stopAlertServer() {
        host.close();
    }

    @Test
    public void instanceCreatesBothNotificationChannels() {
        NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("CalviRexForegroundServiceChannel"));
        assertNotNull(manager.getNotificationChannel("CalviRexAlertChannel"));
    }

    @Test
    public void getPackageNameIsTheAppsPackage() {
        assertEquals("kr.calvirex.mylibrary", plug.getPackageName());
    }

    @Test
    public void showToastShowsAShortToast() {
        plug.showToast("준비 완료");
        // Idles the main looper first, so that any work showToast posted to it has run before the
        // latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("준비 완료", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void unitySendMessageReachesUnity() {
        plug.unitySendMessage("GameManager", "OnMessage", "hello");
        assertArrayEquals(new String[] {"GameManager", "OnMessage", "hello"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void alertTypeFromCode() {
        assertEquals("화재", UnityPlug.AlertType.fromCode(1).getDescription());
        // 9 has no AlertType, and fromCode gives null for it rather than throwing.
        assertNull(UnityPlug.AlertType.fromCode(9));
    }

    @Test
    public void startServiceShowsTheForegroundNotification() throws Exception {
        plug.startService();
        Notification notification = shadowOf(host.startRequestedService()).getLastForegroundNotification();
        assertEquals("CalviRexForegroundServiceChannel", notification.getChannelId());
        assertEquals("AR이 작동 중 입니다.", notification.extras.getString(Notification.EXTRA_TITLE));
        // The restart clears the plug-in's cached instance and context, so this checks that the
        // service builds the same notification even when Unity has not called instance().
        notification = shadowOf(host.restartStickyServiceInNewProcess()).getLastForegroundNotification();
        assertEquals("AR이 작동 중 입니다.", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /** Started twice: the second start replaces the first one's polling, and stopService() ends it. */
    @Test
    public void afterStopServiceNoAlertReachesUnity() throws Exception {
        startPolling();
        startPolling();
        plug.stopService();
        host.stopRequestedService();
        host.serve(alert());
        // Three polling periods pass with an alert stored, so polling left over from either start
        // would have sent it to Unity.
        host.runFor(NEXT_POLL.multipliedBy(3));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    /** A non-200 answer, an empty body, a body that is not JSON, the module's own, a finishing app, no server. */
    @Test
    public void pollsThatFindNoAlertReachNeitherUnityNorTheShade() throws Exception {
        startPolling(); // nothing stored yet: 404
        host.inForeground(false);
        host.runFor(NEXT_POLL);
        List<String> answers = new ArrayList<>(List.of("", "not an alert"));
        answers.addAll(List.of(answersWithNoAlert()));
        // Each answer is polled once in the foreground and once in the background, so both the
        // path to Unity and the path to the shade see it.
        for (String answer : answers) {
            host.serve(answer);
            for (boolean foreground : new boolean[] {true, false}) {
                host.inForeground(foreground);
                host.runFor(NEXT_POLL);
            }
        }
        host.serve(alert());
        // While the activity is finishing, even a real alert must bring nothing, and after close
        // no server answers at all.
        host.activity.finish();
        host.runFor(NEXT_POLL);
        host.close();
        host.runFor(NEXT_POLL);
        assertTrue(UnityPlayer.messages.isEmpty());
        // 4 is the id under which assertAlertNotification looks for the alert notification.
        assertNull(host.notification(4));
    }

    /** startService() as Unity calls it, and the service's first poll. */
    protected void startPolling() throws Exception {
        plug.startService();
        host.startRequestedService();
    }

    /** The one alert that reached BackGroundWorker.OnApiResponseReceived since the last call. */
    protected JSONObject takeAlertSentToUnity() throws Exception {
        // Exactly one message since the last take, so a duplicate send or a leftover message fails
        // here.
        assertEquals(1, UnityPlayer.messages.size());
        // Removing the message lets the next take and the isEmpty checks start from zero.
        String[] message = UnityPlayer.messages.remove(0);
        assertEquals("BackGroundWorker", message[0]);
        assertEquals("OnApiResponseReceived", message[1]);
        return new JSONObject(message[2]);
    }

    /** The 감지 알림 notification: high priority, full screen, with a 3 s wake lock. */
    protected void assertAlertNotification(String text) {
        Notification notification = host.notification(4);
        assertEquals("CalviRexAlertChannel", notification.getChannelId());
        assertEquals("감지 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertNotNull(notification.fullScreenIntent);
        // Only the most recent wake lock is checked, so it must be the one taken for this
        // notification.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A background alert must reach only the shade; any message here means it was also sent to
        // Unity.
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
