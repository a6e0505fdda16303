/*
 * Checks the module's plug-in against alert records, with ALERTS as the shared jobs' alert. An
 * array that holds only NONE, whose Category is 0, is an answer that must bring no alert. Both
 * tests expect the second record of ALERTS, the first with a non-zero Category, to reach Unity
 * whole, Floor included. In the foreground it is sent at once; in the background it is first a
 * notification and is sent through getSaveSendData once the app is back in the foreground.
 */
package kr.calvirex.mylibrary;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** 002: an array of alert records; the first whose Category is not 0 is the alert. */
public class UnityPlugTest extends UnityPlugJobsTest {
    private static final String NONE = "{\"AlertID\":1,\"DeviceID\":3,\"Category\":0,"
            + "\"CreateDate\":\"2026-12-15 09:05:00\",\"Location\":\"1층 로비\"}";
    private static final String ALERTS = "[" + NONE + ",{\"AlertID\":2,\"DeviceID\":8,\"Category\":2,"
            + "\"CreateDate\":\"2026-12-15 09:10:00\",\"Location\":\"2층 화장실\",\"Floor\":2}]";

    @Override
    protected String alert() {
        return ALERTS;
    }

    @Override
    protected String[] answersWithNoAlert() {
        return new String[] {"[" + NONE + "]"};
    }

    @Test
    public void aPollInTheForegroundSendsTheFirstRecordWithACategory() throws Exception {
        host.serve(ALERTS);
        startPolling();
        assertLeak(takeAlertSentToUnity());
    }

    @Test
    public void aPollInTheBackgroundPostsTheAlertThatGetSaveSendDataSends() throws Exception {
        startPolling();
        host.inForeground(false);
        host.serve(ALERTS);
        host.runFor(NEXT_POLL);
        assertAlertNotification("새로운 알림이 있습니다. 종류 : 누수, 위치: 2층 화장실, 시간: 2026-12-15 09:10:00");
        host.inForeground(true);
        plug.getSaveSendData();
        assertLeak(takeAlertSentToUnity());
    }

    /**
     * Compares only these six fields, with getInt and getString, so extra keys in the sent record
     * do not fail it.
     */
    private static void assertLeak(JSONObject alert) throws Exception {
        assertEquals(2, alert.getInt("AlertID"));
        assertEquals(8, alert.getInt("DeviceID"));
        assertEquals(2, alert.getInt("Category"));
        assertEquals("2026-12-15 09:10:00", alert.getString("CreateDate"));
        assertEquals("2층 화장실", alert.getString("Location"));
        assertEquals(2, alert.getInt("Floor"));
    }
}
