/*
 * Runs one module's UnityPlug from start to end and prints each step instead of asserting. The
 * alerts file is stored on the server, and the service is started and polls in the foreground. Ten
 * seconds then pass in the background, and the notifications are printed. getSaveSendData is
 * called if the module has it, then the service is stopped and the server closed.
 */
package kr.calvirex.mylibrary;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A module's plug-in run as its Unity app runs it, under Robolectric (the Android host here), polling
 * the stand-in alert server that serves the JSON file named by -Dalerts. Not part of the normal test run:
 * mvn -q test -pl 001_mylibrary -am -Dtest=UnityHostExample -Dalerts=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost();
        // Without -Dalerts, requireNonNull throws with the usage hint as its message before
        // anything else runs.
        host.serve(Files.readString(Path.of(Objects.requireNonNull(System.getProperty("alerts"), "-Dalerts=FILE"))));

        UnityPlug plug = UnityPlug.instance();
        System.out.println("getPackageName(): " + plug.getPackageName());
        plug.showToast("AR을 시작합니다.");
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("-- startService(), the app in the foreground: a poll");
        plug.startService();
        host.startRequestedService();
        System.out.println("-- the app in the background: the next poll");
        host.inForeground(false);
        // The same span as NEXT_POLL in the shared jobs test, long enough for the next poll to run
        // there.
        host.runFor(Duration.ofSeconds(10));
        host.printNotifications();
        System.out.println("-- back in the foreground");
        host.inForeground(true);
        try {
            // called by name, as Unity's C# calls it: 001 and 002 keep the background's alert for it, 003 has none
            Method getSaveSendData = UnityPlug.class.getMethod("getSaveSendData");
            System.out.println("-- getSaveSendData()");
            getSaveSendData.invoke(plug);
        } catch (NoSuchMethodException none) {
            // 003
        }

        System.out.println("-- stopService()");
        plug.stopService();
        host.stopRequestedService();
        host.close();
    }
}
