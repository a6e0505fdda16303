/*
 * Bridges a Unity app on Android to native features: toasts, messages into Unity scripts,
 * notification channels, and a foreground service that polls an HTTP endpoint for alerts every ten
 * seconds. Unity must call instance() first, because it stores the current Unity activity in the
 * static _context and creates both notification channels, and every other member, including the
 * service's worker threads, reads that context. Each poll fetches a JSON array and copies fields
 * from its elements. The first element with a nonzero Category is either forwarded to the Unity
 * object "BackGroundWorker" when the app is in the foreground, or shown as a high-priority
 * notification and stored in saveSendData. getSaveSendData() later replays that stored alert into
 * Unity.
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


    static private UnityPlug _instance;
    /**
     * Shared by the plugin and the nested service; it stays null until instance() runs, and
     * sendApiRequest skips its request while it is null.
     */
    static private Activity _context;
    private static final String CHANNEL_ID = "CalviRexForegroundServiceChannel";
    // API 요청을 위한 URL
    private static final String API_URL = System.getProperty("api.url", "http://alerts-server.example:9080/alerts");

    /**
     * Lazy singleton: the first call binds _context to whatever activity Unity exposes at that
     * moment and creates the channels, while later calls return the same object without refreshing
     * _context.
     */
    public static UnityPlug instance() {
        if (_instance == null) {
            _instance = new UnityPlug();
            _context = UnityPlayer.currentActivity;
            createNotificationChannel();  // 최초 생성 시 채널 생성
        }
        return _instance;
    }

    public String getPackageName() {
        return _context.getPackageName();
    }

    /**
     * Toasts must be shown on the UI thread, so the work is posted through runOnUiThread and this
     * can be called from Unity's own thread.
     */
    public void showToast(final String text) {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context,text,Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void unitySendMessage(final String objectName, final String methodName, final String param) {
        UnityPlayer.UnitySendMessage(objectName,methodName, param);
    }



    /**
     * A started, not bound, service whose poll loop lives in the outer class's static handler and
     * runnable fields, so one process has only one active loop.
     */
    public static class UnityBackgroundService extends Service {

        private static final String TAG = "UnityBackgroundService";

        @Override
        public void onCreate()
        {
            super.onCreate();
            Log.d("TAG", "Service Created");

        }



        /**
         * Promotes the service to the foreground right away, then replaces any earlier loop before
         * starting a new one, so three startService calls still yield one request every ten
         * seconds; START_STICKY asks the system to recreate the service after it is killed.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("TAG", "Service Started");

            // 사용자가 앱을 열 수 있도록 하는 PendingIntent 생성
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("kr.calvirex.ar_mobile");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("AR이 작동 중 입니다.")
                    .setContentText("알림을 받기 위해 대기 중")
                    .setSmallIcon(android.R.drawable.ic_notification_overlay)
                    .setContentIntent(pendingIntent)  // PendingIntent 추가
                    .build();

            // 포그라운드 서비스 시작
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

            // 10초 마다 API 요청 (다시 시작되면 이전 요청 반복은 중단)
            if (handler != null && runnable != null) {
                // Drops the pending post of the old runnable; without this each restart would add
                // another ten-second loop.
                handler.removeCallbacks(runnable);
            }
            // A Handler built without a Looper binds to the calling thread's looper, here the
            // thread running onStartCommand; only the scheduling happens there, since
            // sendApiRequest moves the network work onto its own thread.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    sendApiRequest();
                    // Rescheduling from inside run makes the loop periodic; sendApiRequest returns
                    // as soon as its thread starts, so a request begins about every 10000 ms
                    // however long the previous one takes.
                    handler.postDelayed(this, 10000);  // 10초마다 요청
                }
            };

            // post rather than postDelayed makes the first request run at once instead of after
            // ten seconds.
            handler.post(runnable);
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // 서비스 종료 시 주기적 요청 중단
            if (handler != null && runnable != null) {
                // Cancelling here stops future ticks only; a worker thread already started still
                // finishes its request.
                handler.removeCallbacks(runnable);
            }
            Log.d(TAG, "Service Destroyed");
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Return null because this is not a bound service.
            return null;
        }

        /**
         * Each call spawns a fresh thread that performs one GET, parses the reply and delivers at
         * most one alert.
         */
        private void sendApiRequest() {
            new Thread(() -> {
                // When _context is null or the Unity activity is missing or finishing, this tick
                // only logs and the handler loop keeps rescheduling.
                if(_context != null && UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing()) {
                    HttpURLConnection urlConnection = null;
                    BufferedReader in = null;
                    try {
                        URL url = new URL(API_URL);
                        Log.d("TAG aio", "URL : " + url);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");

                        // getResponseCode sends the request; any status other than 200 is only
                        // logged and nothing is delivered.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // 응답을 읽어오기 위한 코드
                            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder content = new StringBuilder();
                            String inputLine;

                            // Lines are joined without separators, which is harmless for JSON
                            // because line breaks are only whitespace there.
                            while ((inputLine = in.readLine()) != null) {
                                content.append(inputLine);
                            }
                            in.close();
                            urlConnection.disconnect();

                            String responseData = content.toString();
                            Log.d("TAG aio", "API Response: " + responseData);
                            // 응답 데이터가 비어있지 않은 경우
                            if (!responseData.isEmpty()) {
                                try {
                                    // The body must be a JSON array; a single object or other text
                                    // throws JSONException, which is caught and logged below.
                                    JSONArray jsonArray = new JSONArray(responseData);  // JSON 배열로 변환

                                    // JSON 배열을 순회하며 각 요소 처리
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // getJSONObject throws if an element is not an object,
                                        // which aborts the rest of the array for this poll.
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);  // JSON 객체 추출

                                        // JSON 객체의 각 필드를 추출
                                       int alertID = jsonObject.optInt("AlertID");
                                       // optInt yields 0 and optString yields "" for missing keys,
                                       // so an element without Category counts as category 0 and
                                       // is never delivered.
                                       int deviceID = jsonObject.optInt("DeviceID");
                                       int category = jsonObject.optInt("Category");
                                       String createDate = jsonObject.optString("CreateDate");
                                       String releaseDate = jsonObject.optString("ReleaseDate");
                                       String deviceType = jsonObject.optString("DeviceType");
                                       String modelName = jsonObject.optString("ModelName");
                                       String location = jsonObject.optString("Location");
                                       String installationDate = jsonObject.optString("InstallationDate");
                                       int currentStatus = jsonObject.optInt("CurrentStatus");
                                       String productName = jsonObject.optString("ProductName");
                                       String managementNumber = jsonObject.optString("ManagementNumber");
                                       String manufacturer = jsonObject.optString("Manufacturer");
                                       String purchaseDate = jsonObject.optString("PurchaseDate");
                                       int floor = jsonObject.optInt("Floor");
                                       String department = jsonObject.optString("Department");
                                       String manager = jsonObject.optString("Manager");
                                       String networkType = jsonObject.optString("NetworkType");
                                       String mac = jsonObject.optString("Mac");




                                        // Rebuilding the object means Unity receives exactly these
                                        // nineteen keys, and any other keys from the server are
                                        // dropped.
                                        JSONObject alertContent = new JSONObject();
                                        alertContent.put("AlertID", alertID);
                                        alertContent.put("DeviceID", deviceID);
                                        alertContent.put("Category", category);
                                        alertContent.put("CreateDate", createDate);
                                        alertContent.put("ReleaseDate", releaseDate);
                                        alertContent.put("DeviceType", deviceType);
                                        alertContent.put("ModelName", modelName);
                                        alertContent.put("Location", location);
                                        alertContent.put("InstallationDate", installationDate);
                                        alertContent.put("CurrentStatus", currentStatus);
                                        alertContent.put("ProductName", productName);
                                        alertContent.put("ManagementNumber", managementNumber);
                                        alertContent.put("Manufacturer", manufacturer);
                                        alertContent.put("Floor", floor);
                                        alertContent.put("PurchaseDate", purchaseDate);
                                        alertContent.put("Department", department);
                                        alertContent.put("Manager", manager);
                                        alertContent.put("NetworkType", networkType);
                                        alertContent.put("Mac", mac);


                                        // Category에 따른 한국어 텍스트 생성
                                        String categoryToText = "";
                                        // Only codes 1 to 5 get a label; any other nonzero code
                                        // leaves categoryToText empty, so the notification shows a
                                        // blank kind.
                                        switch (category) {
                                            case 1:
                                                categoryToText = "화재";
                                                break;
                                            case 2:
                                                categoryToText = "누수";
                                                break;
                                            case 3:
                                                categoryToText = "단선";
                                                break;
                                            case 4:
                                                categoryToText = "통신 에러";
                                                break;
                                            case 5:
                                                categoryToText = "재실";
                                                break;
                                        }

                                        // Chooses notification over direct delivery when Unity's
                                        // activity is gone or finishing, or when isInBackground
                                        // finds no foreground process listing this package.
                                        if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.isFinishing() || isInBackground()) {
                                            // 백그라운드 상태일 때 알림 생성
                                            if(category != 0) {
                                                // The launch activity of a fixed package is opened
                                                // when the notification is tapped; NEW_TASK lets it
                                                // start outside an existing task.
                                                Intent intent = getPackageManager().getLaunchIntentForPackage("kr.calvirex.ar_mobile");
                                                if (intent != null) {
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }

                                                // PendingIntent 설정
                                                PendingIntent pendingSendIntent = PendingIntent.getActivity(_context, 6, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                // Posted on the alert channel, which is separate
                                                // from the service's channel, with a full-screen
                                                // intent so the alert can take over the screen.
                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, Alert_CHANNEL_ID)
                                                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                                        .setContentTitle("감지 알림")
                                                        .setContentText("새로운 알림이 있습니다. 종류 : " + categoryToText + ", 위치: " + location + ", 시간: " + createDate)
                                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                        .setAutoCancel(true)
                                                        .setContentIntent(pendingSendIntent)
                                                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                        .setFullScreenIntent(pendingSendIntent, true);
                                                // 알림 매니저로 알림 표시
                                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                // Fixed ID 4 makes each new alert replace the
                                                // previous alert notification; the service
                                                // notification uses ID 1, so the two never collide.
                                                notificationManager.notify(4, builder.build());
                                                // Only the latest backgrounded alert is kept;
                                                // getSaveSendData replays it once Unity is active
                                                // again.
                                                saveSendData = alertContent.toString();
                                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                                // The timed acquire releases the lock after 3000 ms
                                                // with no explicit release, and ON_AFTER_RELEASE
                                                // keeps the screen on briefly after that.
                                                PowerManager.WakeLock wLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myapp:TAG");
                                                wLock.acquire(3000);
                                            }




                                        } else {
                                            // 포그라운드 상태일 때 직접 메시지 보내기
                                            if(category != 0)
                                            {
                                                // The foreground path sends the JSON straight to
                                                // Unity and leaves saveSendData untouched.
                                                UnityPlayer.UnitySendMessage("BackGroundWorker", "OnApiResponseReceived", alertContent.toString());
                                            }

                                        }
                                        // Only the first element with a nonzero category is
                                        // delivered per poll; for example [cat 0, cat 3, cat 1]
                                        // delivers the cat 3 alert, and the cat 1 alert waits for
                                        // a later poll that still returns it.
                                        if(category != 0) break;
                                    }


                                } catch (JSONException e) {
                                    Log.e("TAG aio", "API Response is not a valid JSON format", e);
                                }
                            }
                        } else {
                            Log.d("TAG aio", "GET request failed: " + responseCode);
                        }
                    } catch (Exception e) {
                        // Malformed URLs, I/O errors and other failures are only logged; the
                        // handler loop keeps polling.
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
                        // Runs on every path, so the connection is released even when the request
                        // or parsing throws.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } else {
                    // Reached when the guard above fails; this tick is skipped and no request is
                    // made.
                    Log.d("TAG aio", "Application is not in a valid state to perform API request.");
                }
            }).start();
        }
    }

    /**
     * Returns false only when some process at IMPORTANCE_FOREGROUND lists this app's package, and
     * true otherwise, including when no process matches; it reads _context, so instance() must
     * have run.
     */
    private static boolean isInBackground() {
        ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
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


    /**
     * Static so that a restarted or recreated service instance can still find and cancel the loop
     * created earlier.
     */
    private static Handler handler;
    private static Runnable runnable;

    /**
     * A plain startService call; the service itself calls startForeground in onStartCommand.
     */
    public void startService() {
        Intent intent = new Intent(_context, UnityBackgroundService.class);
        _context.startService(intent);
    }

    /**
     * Stopping leads to onDestroy, which cancels the remaining ticks of the poll loop.
     */
    public void stopService() {
        Intent intent = new Intent(_context, UnityBackgroundService.class);
        _context.stopService(intent);
    }


    private static final String Alert_CHANNEL_ID = "CalviRexAlertChannel";
    // Notification Channel 생성
    private static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sample Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH  // 중요도 설정
            );

            NotificationManager manager = _context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    Alert_CHANNEL_ID,
                    "Sample Alert Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = _context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

    }

    /**
     * An empty string means no alert has been stored; it is written only by the background
     * notification path.
     */
    public static String saveSendData = "";

    /**
     * Returns nothing and does not clear the stored value, so each call resends the same latest
     * stored alert to the same Unity target as the foreground path.
     */
    public void getSaveSendData()
    {
        if(!saveSendData.isEmpty())
        {
            try
            {
                UnityPlayer.UnitySendMessage("BackGroundWorker", "OnApiResponseReceived", saveSendData);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Maps numeric codes to labels; fromCode returns null for unknown codes, so callers must
     * handle null.
     */
    public enum AlertType {
        FIRE(1, "화재"),
        SHORT_CIRCUIT(2, "재실"),
        LEAKAGE(3, "누수"),
        COMMUNICATION_ERROR(4, "통신");

        private final int code;
        private final String description;

        // 생성자
        AlertType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public int getCode() {
            return code;
        }

        // 설명 반환
        public String getDescription() {
            return description;
        }

        // 코드로부터 AlertType을 찾는 유틸리티 메서드
        public static AlertType fromCode(int code) {
            // Linear scan over the constants, so fromCode(4) returns COMMUNICATION_ERROR and
            // fromCode(5) returns null.
            for (AlertType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return null;  // 일치하는 코드가 없을 경우 null 반환
        }
    }
}
