/*
 * Bridges a Unity activity to Android: a singleton captures the current Unity activity and creates
 * two notification channels. It also offers toasts, Unity messaging and start/stop of a background
 * service. The service runs in the foreground and, every 10 seconds, polls an HTTP endpoint on a
 * new thread. It reads either one JSON object or an array of objects with five sensor flags, and
 * the first flag equal to 1 picks an alert label. If the app is in the foreground, the alert goes
 * straight to the Unity object "BackGroundWorker". Otherwise a high-priority notification is
 * posted, the screen is woken, and the alert is stored in saveSendData so getSaveSendData can
 * replay it later. instance() must run before the service starts, because the service reads the
 * shared static _context and posts to channels created there.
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
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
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

    /**
     * Created lazily by instance() and never reset, so every caller shares one object.
     */
    static private UnityPlug _instance = null;
    /**
     * Set once, on the first instance() call, from UnityPlayer.currentActivity. It is never
     * refreshed afterwards. The service skips each poll while this is null.
     */
    private static Activity _context = null;
    private static final String CHANNEL_ID = "CalviRexForegroundServiceChannel";
    /**
     * Read once at class initialization from the "api.url" system property, falling back to the
     * built-in default when the property is unset.
     */
    private static final String API_URL = System.getProperty("api.url", "http://alert-server.example:9080/realtime/all/");
    private static final String Alert_CHANNEL_ID = "CalviRexAlertChannel";
    /**
     * Kept static so that a later onStartCommand or onDestroy can cancel the polling loop
     * scheduled by an earlier start.
     */
    private static Handler handler;
    private static Runnable runnable;

    /**
     * 알람 종류
     */
    public enum AlertType {
        /**
         * The polling code builds its own label strings from the sensor flags and never consults
         * this enum.
         */
        FIRE(1, "화재"),
        SHORT_CIRCUIT(2, "누전"),
        LEAKAGE(3, "누수"),
        COMMUNICATION_ERROR(4, "데이터 통신 오류"),
        ENERGY_LOSS(5, "냉난방 에너지 손실 감지");

        private final int code;       // 알람 코드
        private final String description; // 설명

        AlertType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 값 반환
        public int getCode() {
            return code;
        }

        // 설명 반환
        public String getDescription() {
            return description;
        }

        // 코드 값으로 enum 반환
        public static AlertType fromCode(int code) {
            // Linear scan over the five constants. For example, fromCode(3) returns LEAKAGE, while
            // a code outside 1 to 5, such as 0, falls through and returns null.
            for (AlertType type : AlertType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return null; // 해당 코드가 없는 경우
        }
    }
    // 백그라운드에서 발생한 마지막 알림 데이터 저장
    public static String saveSendData = "";

    /**
     * Not synchronized. The first call captures the activity and creates both channels. Later
     * calls only return the same object, even if Unity's current activity has changed.
     */
    static public UnityPlug instance() {
        if (_instance == null) {
            _instance = new UnityPlug();
            _context = UnityPlayer.currentActivity;
            createNotificationChannel();
        }
        return _instance;
    }

    public String getPackageName() {
        return _context.getPackageName();
    }

    public void showToast(final String text) {
        // Toasts must be shown on the UI thread, so the work is posted there; this lets Unity call
        // the method from its own thread.
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void unitySendMessage(String gameObjectName, String methodName, String value) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, value);
    }

    public void getSaveSendData(){
        if(!saveSendData.isEmpty()) {
            String[] datas = saveSendData.split("\u001F");
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("category", "notification");
                jsonObject.put("alert_seq", datas[0]);
                jsonObject.put("alert_type", datas[1]);
                jsonObject.put("alert_location", datas[2]);
                jsonObject.put("alert_time", datas[3]);
                jsonObject.put("currentAlert", datas[4]);

                // Uses the same target object and method as the live foreground path, so Unity
                // handles both the replayed and the live alert in one place. All values arrive as
                // JSON strings.
                UnityPlayer.UnitySendMessage("BackGroundWorker", "OnApiResponseReceived", String.valueOf(jsonObject));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses plain startService; the service promotes itself with startForeground inside
     * onStartCommand.
     */
    public void startService(){
        Intent serviceIntent = new Intent(_context, UnityBackgroundService.class);
        _context.startService(serviceIntent);
    }

    public void stopService() {
        Intent serviceIntent = new Intent(_context, UnityBackgroundService.class);
        _context.stopService(serviceIntent);
    }

    /**
     * Below Android 8.0 nothing is created, and NotificationCompat ignores the channel IDs.
     * Calling createNotificationChannel again with an existing ID does not raise or lower that
     * channel's importance.
     */
    private static void createNotificationChannel() {
        // 채널 생성 (Android 8.0 이상에서 필요)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Acme Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = _context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    Alert_CHANNEL_ID,
                    "Acme Alert Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = _context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }


    /**
     * Static nested class, so the system can create it without an outer instance. It shares
     * handler, runnable, _context and saveSendData through the outer class's static fields.
     */
    public static class UnityBackgroundService extends Service {
        private static final String TAG = "UnityBackgroundService";

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("TAG", "Service Created");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // 서비스가 시작될 때 수행할 작업
            Log.d("TAG", "Service Started");

            // 포그라운드 서비스 알림을 위한 알림 생성
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("kr.calvirex.ar_mobile");
            // Request code 0 keeps this PendingIntent separate from the alert's PendingIntent,
            // which uses request code 6.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // Posts to CHANNEL_ID, which exists only if instance() has already created the
            // channels.
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("AR이 작동 중 입니다.")
                    .setContentText("알림을 받기 위해 대기 중")
                    .setSmallIcon(android.R.drawable.ic_notification_overlay) // 적절한 아이콘 설정
                    .setContentIntent(pendingIntent)
                    .build();

            // 포그라운드 서비스로 전환
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);


            // 주기적 API 요청을 위한 핸들러 및 러너블 설정 (다시 시작되면 이전 요청 반복은 중단)
            if (handler != null && runnable != null) {
                // Cancels the loop from a previous start. Without this, every extra start command
                // would add another 10-second loop, and requests would multiply.
                handler.removeCallbacks(runnable);
            }
            // The no-argument Handler binds to the calling thread's looper. onStartCommand runs on
            // the main thread, so the runnable runs there too and only spawns the network thread.
            handler = new Handler();

            // Each run starts a request thread and then reschedules itself after 10000 ms. The
            // delay counts from when the thread is launched, not from when the request finishes,
            // so a request slower than 10 seconds can overlap the next one.
            runnable = new Runnable() {
                @Override
                public void run() {
                    // API 요청 작업 실행 (백그라운드 스레드로 이동)
                    sendApiRequest();

                    // 10초 후에 다시 실행
                    handler.postDelayed(this, 10000);
                }
            };


            // 핸들러를 통해 러너블 작업 실행
            handler.post(runnable);
            // 서비스 종료 시 START_STICKY 옵션을 사용하여 자동으로 재시작 되도록 함
            return START_STICKY;
        }


        /**
         * Removing the callbacks stops future polls. A request thread that is already running
         * still completes.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // 서비스 종료 시 주기적 요청 중단
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
            Log.d(TAG, "Service Destroyed");
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound, so there is no binder to return.
            return null;
        }

        /**
         * Each call spawns a fresh thread. The request runs only while _context is set and the
         * Unity activity exists and is not finishing; otherwise the tick is just logged.
         */
        private void sendApiRequest() {
            // 백그라운드 스레드에서 API 요청 실행
            new Thread(() -> {
                // 애플리케이션이 실행 중일 때만 요청을 수행
                if (_context != null && UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing()) {
                    HttpURLConnection urlConnection = null;
                    BufferedReader in = null;
                    try {
                        // Every field starts empty. An empty convert_alert_type means "no alert",
                        // and it gates both the Unity message and the notification further down.
                        String device_name = "";
                        String sensor_1 = "";
                        String sensor_2 = "";
                        String sensor_3 = "";
                        String sensor_4 = "";
                        String sensor_5 = "";
                        String time = "";
                        String location = "";
                        String convert_alert_type = "";
                        String currentAlert = "";

                        // API URL 설정
                        URL url = new URL(API_URL);
                        Log.d("TAG aio", "URL : " + url);

                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        // getResponseCode sends the request. Any status other than 200 skips
                        // parsing and is logged, and the next tick simply tries again.
                        int responseCode = urlConnection.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder content = new StringBuilder();
                            String inputLine;

                            // Lines are joined without newlines, which does not change how the
                            // JSON parses.
                            while ((inputLine = in.readLine()) != null) {
                                content.append(inputLine);
                            }

                            // The finally block closes the reader and disconnects again. A second
                            // close on a BufferedReader and a second disconnect are both harmless.
                            in.close();
                            urlConnection.disconnect();

                            String responseData = content.toString();
                            Log.d("TAG aio", "API Response: " + responseData);

                            if (!responseData.isEmpty()) {
                                // JSONObject 파싱
                                try {
                                    // Any JSONException here sends control to the array attempt.
                                    // That includes a body that is not an object, and also an
                                    // object with a missing or non-integer key, which then fails
                                    // the array parse as well and is logged.
                                    JSONObject jsonObject = new JSONObject(responseData);

                                    // 값 가져오기
                                    device_name = String.valueOf(jsonObject.getInt("device"));
                                    // getInt throws if the key is missing or not numeric. The
                                    // later checks compare the text "1", so only exactly 1 counts;
                                    // a value of 2 does not.
                                    sensor_1 = String.valueOf(jsonObject.getInt("sensor_1"));
                                    sensor_2 = String.valueOf(jsonObject.getInt("sensor_2"));
                                    sensor_3 = String.valueOf(jsonObject.getInt("sensor_3"));
                                    sensor_4 = String.valueOf(jsonObject.getInt("sensor_4"));
                                    sensor_5 = String.valueOf(jsonObject.getInt("sensor_5"));

                                    time = jsonObject.getString("time");
                                    location = jsonObject.getString("location");

                                    // The first flag set wins, in order sensor_1 to sensor_5. For
                                    // example, with sensor_2=1 and sensor_3=1, only sensor_2's
                                    // label and "sensor_2" are kept.
                                    if(sensor_1.equals("1")) {
                                        convert_alert_type = "화재";
                                        currentAlert = "sensor_1";
                                    }
                                    else if(sensor_2.equals("1")) {
                                        convert_alert_type = "누전";
                                        currentAlert = "sensor_2";
                                    }
                                    else if(sensor_3.equals("1")) {
                                        convert_alert_type = "누수";
                                        currentAlert = "sensor_3";
                                    }
                                    else if(sensor_4.equals("1")) {
                                        convert_alert_type = "데이터 손실";
                                        currentAlert = "sensor_4";
                                    }
                                    else if(sensor_5.equals("1")) {
                                        convert_alert_type = "에너지 손실";
                                        currentAlert = "sensor_5";
                                    }

                                } catch (JSONException e) {
                                    try {
                                        // Elements are scanned in order, and the loop stops at the
                                        // first one with any flag set. For [{all flags 0},
                                        // {sensor_3: 1}], the second element supplies the device,
                                        // time, location and "sensor_3". If no element matches,
                                        // the fields hold the last element's values, but
                                        // convert_alert_type stays empty and nothing is sent.
                                        JSONArray jsonArray = new JSONArray(responseData);

                                        // An empty array runs no iterations, leaves every field
                                        // empty, and produces no alert.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                                            // 값 가져오기
                                            device_name = String.valueOf(jsonObject.getInt("device"));
                                            sensor_1 = String.valueOf(jsonObject.getInt("sensor_1"));
                                            sensor_2 = String.valueOf(jsonObject.getInt("sensor_2"));
                                            sensor_3 = String.valueOf(jsonObject.getInt("sensor_3"));
                                            sensor_4 = String.valueOf(jsonObject.getInt("sensor_4"));
                                            sensor_5 = String.valueOf(jsonObject.getInt("sensor_5"));
                                            time = jsonObject.getString("time");
                                            location = jsonObject.getString("location");

                                            if (sensor_1.equals("1")) {
                                                convert_alert_type = "화재";
                                                currentAlert = "sensor_1";
                                                break; // 하나라도 참이면 종료
                                            } else if (sensor_2.equals("1")) {
                                                convert_alert_type = "누전";
                                                currentAlert = "sensor_2";
                                                break;
                                            } else if (sensor_3.equals("1")) {
                                                convert_alert_type = "누수";
                                                currentAlert = "sensor_3";
                                                break;
                                            } else if (sensor_4.equals("1")) {
                                                convert_alert_type = "데이터 손실";
                                                currentAlert = "sensor_4";
                                                break;
                                            } else if (sensor_5.equals("1")) {
                                                convert_alert_type = "에너지 손실";
                                                currentAlert = "sensor_5";
                                                break;
                                            }
                                        }
                                        // Logged whenever the array parses, whether or not an
                                        // alert matched.
                                        Log.d("TAG aio", "API Response is a valid JSON array");

                                    } catch (JSONException arrayException) {
                                        Log.e("TAG aio", "API Response is not a valid JSON format", arrayException);
                                    }

                                }
                            }

                            // 애플리케이션  상태 확인
                            if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !isInBackground()) {
                                    //Unity로 보내기
                                    if(!convert_alert_type.isEmpty()) {
                                        // Every value goes through JSONObject.quote, so quotes or
                                        // backslashes in the location or time are escaped, and the
                                        // result stays valid JSON. All fields are strings,
                                        // matching what getSaveSendData sends.
                                        String alert_content = "{" +
                                                "\"category\" : \"notification\"," +
                                                "\"alert_seq\" : " + JSONObject.quote(device_name) + "," +
                                                "\"alert_type\" : " + JSONObject.quote(convert_alert_type) + "," +
                                                "\"alert_location\" : " + JSONObject.quote(location) + "," +
                                                "\"alert_time\" : " + JSONObject.quote(time) + "," +
                                                "\"currentAlert\" : " + JSONObject.quote(currentAlert) +
                                                "}";

                                        UnityPlayer.UnitySendMessage("BackGroundWorker", "OnApiResponseReceived", alert_content);
                                    }
                            } else {
                                // 앱이 백그라운드에 있고 새로 감지된 내용이 있으면 알림을 표시
                                if (!convert_alert_type.isEmpty()) {
                                    // This branch runs when isInBackground reports the app as not
                                    // in the foreground. It also runs when the Unity activity
                                    // became null or started finishing after the check at the
                                    // start of the thread.
                                    Log.d("TAG aio", "어플리케이션이 꺼져있고 새로 감지된 내용이 있으면");
                                        // 어플리케이션이 백그라운드에 있을 경우 알림 표시
                                        PackageManager packageManager = getPackageManager();
                                        // Looks up the launcher intent of the named package.
                                        // FLAG_ACTIVITY_NEW_TASK is added because the activity may
                                        // be started with no existing task.
                                        Intent intent = packageManager.getLaunchIntentForPackage("kr.calvirex.ar_mobile");
                                        if (intent != null) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }

                                        // Request code 6 keeps this PendingIntent distinct from
                                        // the one with code 0 in onStartCommand.
                                        // FLAG_UPDATE_CURRENT replaces any earlier intent that
                                        // matches.
                                        PendingIntent pendingSendIntent = PendingIntent.getActivity(_context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                        // Goes to the high-importance alert channel. setPriority
                                        // covers versions without channels, and the full-screen
                                        // intent lets a locked device show the launcher activity
                                        // at once.
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, Alert_CHANNEL_ID)
                                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                                .setContentTitle("감지 알림")
                                                .setContentText(convert_alert_type + " 발생/위치: " + location + "/시간: " + time)
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                .setAutoCancel(true)
                                                .setContentIntent(pendingSendIntent)
                                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                .setFullScreenIntent(pendingSendIntent, true);

                                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                                        // Notification ID 4 is fixed, so a newer alert replaces
                                        // the previous one instead of stacking. It differs from ID
                                        // 1, which the foreground notification uses.
                                        NotificationManager notificationManager = (NotificationManager)
                                                getSystemService(Context.NOTIFICATION_SERVICE);
                                        // High importance 채널 ID 사용
                                        notificationManager.notify(4, builder.build());

                                        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
                                        // is acquired, and ON_AFTER_RELEASE keeps it lit briefly
                                        // after release.
                                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                                        PowerManager.WakeLock wLock = pm.newWakeLock(
                                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                                        PowerManager.ACQUIRE_CAUSES_WAKEUP |   // 화면 깨우기
                                                        PowerManager.ON_AFTER_RELEASE          // 화면 꺼짐 방지
                                                , "myapp:TAG"
                                        );

                                        // The timed acquire releases itself after 3000 ms, so no
                                        // explicit release call is needed.
                                        wLock.acquire(3000);


                                        // 앱 복귀 시 getSaveSendData로 전달할 알림 데이터 저장 (위치, 시간에 '/'가 있어도 나뉘지 않는 구분자 사용)
                                        saveSendData = String.format("%s\u001F%s\u001F%s\u001F%s\u001F%s",device_name, convert_alert_type, location, time,currentAlert);

                                }
                            }
                        } else {
                            // Only logged; polling carries on at the next 10-second tick.
                            Log.d("TAG aio", "GET request failed: " + responseCode);
                        }
                    } catch (Exception e) {
                        // Catches I/O, URL and runtime failures alike. Rescheduling lives in the
                        // runnable, not in this thread, so a failed request never stops the loop.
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
                        // Runs on every path, including exceptions, so the connection is never
                        // left open.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } else {
                    // The whole tick is skipped; the runnable has already scheduled the next one.
                    Log.d("TAG aio", "Application is not in a valid state to perform API request.");
                }
            }).start();
        }

    }
    /**
     * Returns false only when a running process at IMPORTANCE_FOREGROUND lists this app's package;
     * otherwise it returns true. While the app's screen is visible, its process is foreground and
     * lists the package, so the result is false.
     */
    private static boolean isInBackground() {
        ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // Other apps' foreground processes are skipped by the package comparison, so only this
        // app's own process can end the scan early.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(_context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
