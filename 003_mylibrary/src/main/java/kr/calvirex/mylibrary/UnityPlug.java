/*
 * Bridges a Unity game to Android by keeping a lazily created singleton that holds the current
 * Unity activity, creates two notification channels and starts or stops a nested service. Once
 * started, that service promotes itself to the foreground and polls an HTTP endpoint every ten
 * seconds, each time on a new thread. Each reply is parsed as a JSON object or array into an alert
 * description, time and location. When the app is in the foreground, the alert goes to a Unity
 * object as a JSON message; otherwise the code posts a high-priority notification and briefly
 * wakes the screen. The static activity, handler and runnable are shared between the singleton and
 * the service. instance() must therefore run before startService(), so that the channels exist and
 * _context is set; without it every poll returns early.
 */
package kr.calvirex.mylibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlug {
    private static UnityPlug _instance;
    private static Activity _context;
    private static final String CHANNEL_ID = "CalviRexForegroundServiceChannel";
    /**
     * Because the field is static final, the system property is read once when the class loads,
     * and the fixed default applies when "api.url" is unset.
     */
    private static final String API_URL = System.getProperty("api.url", "http://192.168.1.139/api/alarm?q=1");
    private static final String Alert_CHANNEL_ID = "CalviRexAlertChannel";
    /**
     * The handler and runnable are static so that a repeated onStartCommand or onDestroy can find
     * and cancel the polling loop that is currently running.
     */
    private static Handler handler;
    private static Runnable runnable;

    /**
     * Maps the numeric alert_type field of the API reply to the description text that is shown to
     * the user and sent to Unity; the codes run from 1 to 5.
     */
    public enum AlertType
    {
        FIRE(1, "화재"),
        SHORT_CIRCUIT(2, "누전"),
        LEAKAGE(3, "누수"),
        COMMUNICATION_ERROR(4, "데이터 통신 오류"),
        ENERGY_LOSS(5, "냉난방 에너지 손실");

        private final int code;
        private final String description;

        AlertType(int code, String description)
        {
            this.code = code;
            this.description = description;
        }

        public int getCode()
        {
            return code;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * Does a linear scan over the constants and returns null for any unmatched code, for
         * example 7. Callers treat null as "no known alert" and leave the description empty.
         */
        public static AlertType fromCode(int code)
        {
            for (AlertType type : AlertType.values())
            {
                if (type.getCode() == code)
                {
                    return type;
                }
            }
            return null; // 기본 값
        }
    }

    /**
     * Only the first call captures UnityPlayer.currentActivity and creates the channels. Later
     * calls return the same object without refreshing _context, so the activity captured first
     * stays in use.
     */
    public static UnityPlug instance()
    {
        if (_instance == null)
        {
            _instance = new UnityPlug();
            _context = UnityPlayer.currentActivity;
            createNotificationChannel();  // 알림 채널 생성
        }
        return _instance;
    }

    public String getPackageName()
    {
        return _context.getPackageName();
    }

    /**
     * Runs the toast on the activity's UI thread, so callers on any thread can use this method.
     */
    public void showToast(final String text)
    {
        _context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes the call straight through to Unity; objectName must name a GameObject in the loaded
     * scene, or the message is not delivered.
     */
    public void unitySendMessage(String objectName, String methodName, String param)
    {
        UnityPlayer.UnitySendMessage(objectName, methodName, param);
    }

    /**
     * Uses plain startService rather than startForegroundService, because the service promotes
     * itself with startForeground inside onStartCommand.
     */
    public void startService()
    {
        Intent intent = new Intent(_context, UnityBackgroundService.class);
        _context.startService(intent);
    }

    public void stopService()
    {
        Intent intent = new Intent(_context, UnityBackgroundService.class);
        _context.stopService(intent);
    }

    /**
     * Both channels are created at high importance: CHANNEL_ID for the service's ongoing notice
     * and Alert_CHANNEL_ID for alert notifications. Channels exist only from API 26, hence the
     * version checks, and creating a channel again with the same id does not add a duplicate.
     */
    private static void createNotificationChannel()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "CalviRex Foreground Service Channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = _context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel(Alert_CHANNEL_ID, "CalviRex Alert Service Channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = _context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    public static class UnityBackgroundService extends Service
    {
        private static final String TAG = "UnityBackgroundService";

        @Override
        public void onCreate()
        {
            super.onCreate();
            Log.d("TAG", "Service Created");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            Log.d("TAG", "Service Started");

            // The launch intent opens the app when the ongoing notice is tapped; FLAG_IMMUTABLE is
            // required for PendingIntents on recent Android versions.
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("kr.calvirex.ar_mobile");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("AR이 작동 중 입니다.")
                    .setContentText("알림을 받기 위해 대기 중")
                    .setSmallIcon(android.R.drawable.ic_notification_overlay)  // 시스템 기본 아이콘
                    .setContentIntent(pendingIntent)
                    .build();

            // Notification id 1 differs from the alert's id 4, so an alert never replaces the
            // ongoing service notice.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

            // 다시 시작되면 이전 요청 반복은 중단
            if (handler != null && runnable != null)
            {
                handler.removeCallbacks(runnable);
            }
            // The no-argument Handler binds to the calling thread's looper, which is the main
            // thread here because onStartCommand runs there.
            handler = new Handler();
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    sendApiRequest();
                    // The runnable reschedules itself 10000 ms after spawning each request thread,
                    // not after that request finishes, so a slow request can overlap the next one.
                    handler.postDelayed(this, 10000);
                }
            };
            handler.post(runnable);

            // START_STICKY makes the system recreate the service after killing it and call
            // onStartCommand again, possibly with a null intent, which this method never reads.
            return START_STICKY;
        }

        @Override
        public void onDestroy()
        {
            // Removing the callback stops future polls, but a request thread that has already
            // started runs to completion.
            super.onDestroy();
            // 주기적인 API 요청 중지
            if (handler != null && runnable != null)
            {
                handler.removeCallbacks(runnable);
            }
            Log.d(TAG, "Service Destroyed");
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            // Returns null, so clients cannot bind to this service; it is only started and
            // stopped.
            return null;
        }

        private void sendApiRequest()
        {
            new Thread(() ->
            {
                // When _context or the Unity activity is missing or finishing, only this poll is
                // skipped; the handler keeps scheduling the next one.
                if (_context == null || UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.isFinishing())
                {
                    Log.d("TAG aio", "Application is not in a valid state to perform API request.");
                    return; // 애플리케이션 상태가 유효하지 않으면 API 요청을 중지
                }

                HttpURLConnection urlConnection = null;
                BufferedReader in = null;
                // An empty description means "no alert found"; both delivery branches below act
                // only when it is non-empty.
                String convert_alert_type = "";
                String alert_time = "";
                String alert_location = "";

                try
                {
                    URL url = new URL(API_URL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");

                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder content = new StringBuilder();
                        String inputLine;

                        // Lines are concatenated without separators, which leaves the JSON text
                        // parseable.
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine);
                        }
                        in.close();
                        urlConnection.disconnect();  // 연결 종료

                        String responseData = content.toString();
                        Log.d("TAG aio", "API Response: " + responseData);

                        // API로부터 JSON 형식의 데이터를 수신할 때
                        // 문자열로부터 JSON 오브젝트를 파싱하여 데이터를 추출합니다.

                        if (!responseData.isEmpty())
                        {
                            // The reply is first parsed as an object, and a JSONException falls
                            // back to parsing it as an array. For example, "[{...}]" fails as an
                            // object and then succeeds as an array.
                            try
                            {
                                // 응답을 JSONObject로 파싱 시도
                                JSONObject jsonObject = new JSONObject(responseData);
                                // If alert_type is known but a later getString throws, the
                                // description has already been set. The alert then still goes out
                                // with an empty time or location after the array attempt fails.
                                int alert_type = jsonObject.getInt("alert_type");
                                AlertType alertType = AlertType.fromCode(alert_type);

                                if (alertType != null)
                                {
                                    convert_alert_type = alertType.getDescription(); // 해당 code에 대한 설명 얻기
                                    Log.d("TAG aio", "Alert Type: " + convert_alert_type);
                                } else {
                                    Log.e("TAG aio", "Unknown alert type code: " + alert_type);
                                }
                                alert_time = jsonObject.getString("alert_time");
                                alert_location = jsonObject.getString("device_location");
                                Log.d("TAG aio", "API Response is a valid JSON object");
                            } catch (JSONException jsonObjectException)
                            {
                                try
                                {
                                    // 응답을 JSONArray로 파싱 시도
                                    JSONArray jsonArray = new JSONArray(responseData);

                                    // 배열의 요소에서 값을 추출 (알려진 알람 종류가 있는 첫 요소)
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        int alert_type = jsonObject.getInt("alert_type");
                                        AlertType alertType = AlertType.fromCode(alert_type);

                                        if (alertType != null)
                                        {
                                            convert_alert_type = alertType.getDescription(); // 해당 code에 대한 설명 얻기
                                            Log.d("TAG aio", "Alert Type: " + convert_alert_type);
                                        }
                                        else
                                        {
                                            Log.e("TAG aio", "Unknown alert type code: " + alert_type);
                                        }

                                        alert_time = jsonObject.getString("alert_time");
                                        alert_location = jsonObject.getString("device_location");
                                        if (alertType != null) break;
                                    }
                                    Log.d("TAG aio", "API Response is a valid JSON array");
                                }
                                catch (JSONException jsonArrayException)
                                {
                                    Log.e("TAG aio", "API Response is not a valid JSON format", jsonArrayException);
                                }
                            }
                        }

                        // 애플리케이션이 포그라운드에 있는지 확인
                        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !isInBackground())
                        {
                            // This is the foreground branch: the activity is alive and
                            // isInBackground found this package in a foreground process, so the
                            // alert is handed to Unity instead of a system notification.
                            if (!convert_alert_type.isEmpty())
                            {
                                // Unity receives one JSON string with category "notification" plus
                                // the description, location and time, and it must have a
                                // "BackGroundWorker" object with an OnApiResponseReceived method.
                                JSONObject alertJson = new JSONObject();
                                alertJson.put("category", "notification");
                                alertJson.put("alert_type", convert_alert_type);
                                alertJson.put("alert_location", alert_location);
                                alertJson.put("alert_time", alert_time);
                                UnityPlayer.UnitySendMessage("BackGroundWorker", "OnApiResponseReceived", alertJson.toString());
                            }
                        }
                        else  // 애플리케이션이 포그라운드에 없을 때
                        {
                            // This is the background branch; it also covers a finishing or absent
                            // activity, and it fires only when a known alert was parsed.
                            if (!convert_alert_type.isEmpty())
                            {
                                Log.d("TAG aio", "어플리케이션이 꺼져있고 새로 감지된 내용이 있으면");

                                // CLEAR_TOP together with SINGLE_TOP brings an existing activity
                                // forward rather than stacking a new one when the alert is tapped.
                                Intent intent = getPackageManager().getLaunchIntentForPackage("kr.calvirex.ar_mobile");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // Request code 6 and FLAG_ONE_SHOT keep this PendingIntent
                                // separate from the service notice's, and let it be used once.
                                PendingIntent pendingSendIntent = PendingIntent.getActivity(_context, 6, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                                // High priority, DEFAULT_ALL sound and vibration, and the
                                // full-screen intent make the alert heads-up, or full-screen on a
                                // locked device; auto-cancel removes it after a tap.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, Alert_CHANNEL_ID)
                                        .setSmallIcon(android.R.drawable.ic_dialog_alert)  // 시스템 기본 아이콘
                                        .setContentTitle("감지 알림")
                                        .setContentText(convert_alert_type + " 발생/위치: " + alert_location + "/시간: " + alert_time)
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setAutoCancel(true)
                                        .setContentIntent(pendingSendIntent)
                                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                        .setFullScreenIntent(pendingSendIntent, true);

                                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // The fixed id 4 makes each new alert replace the previous alert
                                // notification instead of adding another.
                                notificationManager.notify(4, builder.build());

                                // 화면 켜기
                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
                                // acquired, and ON_AFTER_RELEASE keeps it lit briefly after the
                                // three-second timeout releases it.
                                PowerManager.WakeLock wLock = pm.newWakeLock(
                                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                                | PowerManager.ON_AFTER_RELEASE,
                                        "myapp:TAG");

                                // WakeLock을 타임아웃과 함께 획득합니다.
                                wLock.acquire(3000); // 3000밀리초(3초) 후에 자동 해제
                            }
                        }
                    } else {
                        Log.d("TAG aio", "GET request failed: " + responseCode);
                    }
                } catch (Exception e) {
                    // Any failure, from URL, connection, reading or JSON building, is logged and
                    // ends only this poll; the loop continues because scheduling lives on the
                    // handler.
                    e.printStackTrace();
                    Log.d("TAG aio", "Exception during API request: " + e.getMessage());
                } finally {
                    // 응답 스트림 닫기 및 연결 종료
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            Log.e("TAG aio", "Error closing BufferedReader", e);
                        }
                    }
                    // The finally block covers the non-200 and exception paths, where the
                    // connection and any reader would otherwise stay open.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns false as soon as a process with IMPORTANCE_FOREGROUND lists this package in pkgList,
     * and true otherwise, including when no foreground process matches.
     */
    private static boolean isInBackground()
    {
        ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
        {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                for (String activeProcess : processInfo.pkgList)
                {
                    if (activeProcess.equals(_context.getPackageName()))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
