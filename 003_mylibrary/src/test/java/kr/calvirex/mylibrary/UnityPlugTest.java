/*
 * Checks the module's plug-in against alerts that carry an alert_type code, with FIRE as the
 * shared jobs' alert. UNKNOWN, whose code 9 AlertType.fromCode maps to null, is an answer that
 * must bring no alert. After FIRE has been sent, the foreground test expects the leak to be picked
 * out of an array where it sits between two UNKNOWN entries. The background test expects only the
 * notification, with nothing sent to Unity.
 */
package kr.calvirex.mylibrary;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** 003: alert_type (an AlertType code), alert_time and device_location, one object or an array. */
public class UnityPlugTest extends UnityPlugJobsTest {
    private static final String FIRE = "{\"alert_type\":1,\"alert_time\":\"2026-12-15 09:00:00\",\"device_location\":\"B1 전기실\"}";
    private static final String UNKNOWN = "{\"alert_type\":9,\"alert_time\":\"2026-12-15 09:05:00\",\"device_location\":\"1층 로비\"}";
    /**
     * UNKNOWN sits at both ends, so taking only the first or only the last entry would not find
     * the leak.
     */
    private static final String LEAK_BETWEEN_UNKNOWNS = "[" + UNKNOWN
            + ",{\"alert_type\":3,\"alert_time\":\"2026-12-15 09:10:00\",\"device_location\":\"2층 화장실\"}," + UNKNOWN + "]";

    @Override
    protected String alert() {
        return FIRE;
    }

    @Override
    protected String[] answersWithNoAlert() {
        return new String[] {UNKNOWN};
    }

    @Test
    public void aPollInTheForegroundSendsTheAlertToUnity() throws Exception {
        host.serve(FIRE);
        startPolling();
        assertAlert(takeAlertSentToUnity(), "화재", "B1 전기실", "2026-12-15 09:00:00");
        host.serve(LEAK_BETWEEN_UNKNOWNS);
        host.runFor(NEXT_POLL);
        assertAlert(takeAlertSentToUnity(), "누수", "2층 화장실", "2026-12-15 09:10:00");
    }

    @Test
    public void aPollInTheBackgroundPostsTheAlert() throws Exception {
        startPolling();
        host.inForeground(false);
        host.serve(FIRE);
        host.runFor(NEXT_POLL);
        assertAlertNotification("화재 발생/위치: B1 전기실/시간: 2026-12-15 09:00:00");
    }

    private static void assertAlert(JSONObject alert, String type, String location, String time) throws Exception {
        assertEquals("notification", alert.getString("category"));
        assertEquals(type, alert.getString("alert_type"));
        assertEquals(location, alert.getString("alert_location"));
        assertEquals(time, alert.getString("alert_time"));
    }
}
