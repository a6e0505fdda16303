/*
 * Plays the Android and Unity side for tests of UnityPlug under Robolectric. The constructor
 * starts an alert server and registers a launcher activity for the app package. It also puts an
 * activity in UnityPlayer.currentActivity, empties the Unity message log, marks the app as
 * foreground and clears UnityPlug's cached instance. Tests then store answers with serve, drive
 * the service with startRequestedService, restartStickyServiceInNewProcess and
 * stopRequestedService, and move time with runFor. Every call that may start a poll goes through
 * awaitPolls, which joins the new threads so that a poll's result is visible when the call
 * returns. close stops the server.
 */
package kr.calvirex.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import alertserver.AlertServer;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The Unity app's part under Robolectric, the Android host here: the app kr.calvirex.ar_mobile
 * installed with its launcher activity, Unity's activity in UnityPlayer.currentActivity, the app
 * in the foreground or the background, Android starting and stopping the service, and the alert
 * server (the stand-in) that API_URL's setting points at.
 */
public class UnityHost {
    /** API_URL is read once, when UnityPlug loads: every server of this JVM takes the first one's port. */
    private static int port;

    public final Activity activity;
    private final AlertServer server;
    /**
     * Null while no service runs: startRequestedService creates it on the first start and reuses
     * it afterwards, and stopRequestedService sets it back to null.
     */
    private ServiceController<UnityPlug.UnityBackgroundService> service;

    public UnityHost() throws Exception {
        // The port is 0 only for the first host in the JVM, so that host's server takes a free
        // port. Each later host binds that same port again, which needs the previous host's server
        // to have been stopped by close.
        server = new AlertServer(port);
        if (port == 0) {
            port = server.port();
            // serve reads this same property, so its PUT goes to the path that the plug-in's
            // requests use.
            System.setProperty("api.url", "http://127.0.0.1:" + port + "/alerts");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both the activity and a MAIN/LAUNCHER intent filter are registered, so a query for the
        // package's launch intent resolves to this component.
        ComponentName launcher = new ComponentName("kr.calvirex.ar_mobile", "com.unity3d.player.UnityPlayerActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        inForeground(true);
        // a new app process: the plug-in's instance is made anew by instance()
        clearStatic("_instance");
    }

    private static void clearStatic(String name) throws Exception {
        Field field = UnityPlug.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public void inForeground(boolean foreground) {
        String app = activity.getPackageName();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app, 1, new String[] {app});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** Stores the alerts that the server answers with from now on. */
    public void serve(String alerts) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(System.getProperty("api.url")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream body = put.getOutputStream()) {
            body.write(alerts.getBytes(StandardCharsets.UTF_8));
        }
        // The server answers every PUT with 204, so any other code fails the test here rather than
        // later as a missing alert.
        if (put.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
            throw new IllegalStateException("alert server: " + put.getResponseCode());
        }
    }

    /** Starts the service that startService() asked for, or hands a running one the new start, as Android does; a poll runs. */
    public UnityPlug.UnityBackgroundService startRequestedService() throws InterruptedException {
        // Takes the oldest start request not yet taken, so each startService call is handed to the
        // service only once.
        Intent intent = shadowOf(activity).getNextStartedService();
        awaitPolls(() -> service = (service == null ? Robolectric.buildService(UnityPlug.UnityBackgroundService.class).create() : service)
                .withIntent(intent).startCommand(0, 1));
        return service.get();
    }

    /** Android restarts the sticky service in a new process of the app, where Unity has not called instance(). */
    public UnityPlug.UnityBackgroundService restartStickyServiceInNewProcess() throws Exception {
        // With both statics and currentActivity cleared, the service starts with no cached plug-in
        // state and no Unity activity.
        clearStatic("_instance");
        clearStatic("_context");
        UnityPlayer.currentActivity = null;
        awaitPolls(() -> service = Robolectric.buildService(UnityPlug.UnityBackgroundService.class).create().startCommand(0, 1));
        return service.get();
    }

    /** Destroys the service that stopService() asked to stop, as Android does. */
    public void stopRequestedService() {
        // getNextStoppedService takes the oldest stop request; without one, the service keeps
        // running and stays in the field.
        if (shadowOf(activity).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
    }

    /** Lets the given time pass on the main looper and waits for the polls that it started. */
    public void runFor(Duration time) throws InterruptedException {
        // idleFor advances the main looper's clock by the given time and runs every task that
        // falls due in it, including tasks posted with a delay.
        awaitPolls(() -> shadowOf(Looper.getMainLooper()).idleFor(time));
    }

    private static void awaitPolls(Runnable action) throws InterruptedException {
        // Snapshots the live threads, so that only threads created during the action are waited
        // on.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with the default name of an unnamed new Thread count, so named threads
            // of the JVM or Robolectric are not joined. Each join waits at most 10 seconds, and
            // after that the test goes on.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    public Notification notification(int id) {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    public void printNotifications() {
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    public void close() {
        server.stop();
    }
}
