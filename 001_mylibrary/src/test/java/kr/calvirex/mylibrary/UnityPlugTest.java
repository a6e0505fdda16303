/*
 * Checks the module's plug-in against sensor readings, on top of the shared jobs that
 * UnityPlugJobsTest runs with FIRE as their alert. Each test stores an answer on the alert server
 * with host.serve, starts polling, then reads what reached Unity or the notification shade. In the
 * foreground the single FIRE reading is sent first, then the second reading of the array, whose
 * sensor_3 is 1. In the background a notification comes first, and the same alert goes to Unity
 * only when getSaveSendData is called after the app is back in the foreground.
 */
package kr.calvirex.mylibrary;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** 001: sensor readings, one object or an array; 1 marks a sensor's alarm. */
public class UnityPlugTest extends UnityPlugJobsTest {
    private static final String FIRE = "{\"device\":7,\"sensor_1\":1,\"sensor_2\":0,\"sensor_3\":0,\"sensor_4\":0,"
            + "\"sensor_5\":0,\"time\":\"2026-12-15 09:00:00\",\"location\":\"B1 전기실\"}";
    private static final String QUIET_THEN_LEAK = "[{\"device\":3,\"sensor_1\":0,\"sensor_2\":0,\"sensor_3\":0,\"sensor_4\":0,"
            + "\"sensor_5\":0,\"time\":\"2026-12-15 09:05:00\",\"location\":\"1층 로비\"},"
            + "{\"device\":8,\"sensor_1\":0,\"sensor_2\":0,\"sensor_3\":1,\"sensor_4\":0,"
            + "\"sensor_5\":0,\"time\":\"2026-12-15 09:10:00\",\"location\":\"2층 화장실\"}]";

    @Override
    protected String alert() {
        return FIRE;
    }

    @Test
    public void aPollInTheForegroundSendsTheAlertToUnity() throws Exception {
        host.serve(FIRE);
        startPolling();
        assertAlert(takeAlertSentToUnity(), "7", "화재", "B1 전기실", "2026-12-15 09:00:00", "sensor_1");
        host.serve(QUIET_THEN_LEAK);
        // NEXT_POLL lets the time to the next poll pass and waits for that poll's thread, so the
        // newly stored answer is the one read.
        host.runFor(NEXT_POLL);
        assertAlert(takeAlertSentToUnity(), "8", "누수", "2층 화장실", "2026-12-15 09:10:00", "sensor_3");
    }

    @Test
    public void aPollInTheBackgroundPostsTheAlertThatGetSaveSendDataSends() throws Exception {
        startPolling();
        host.inForeground(false);
        host.serve(FIRE);
        host.runFor(NEXT_POLL);
        assertAlertNotification("화재 발생/위치: B1 전기실/시간: 2026-12-15 09:00:00");
        host.inForeground(true);
        plug.getSaveSendData();
        assertAlert(takeAlertSentToUnity(), "7", "화재", "B1 전기실", "2026-12-15 09:00:00", "sensor_1");
    }

    private static void assertAlert(JSONObject alert, String seq, String type, String location, String time, String sensor)
            throws Exception {
        assertEquals("notification", alert.getString("category"));
        assertEquals(seq, alert.getString("alert_seq"));
        assertEquals(type, alert.getString("alert_type"));
        assertEquals(location, alert.getString("alert_location"));
        assertEquals(time, alert.getString("alert_time"));
        assertEquals(sensor, alert.getString("currentAlert"));
    }
}
