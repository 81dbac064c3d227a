/*
 * Runs a once-a-second timer that broadcasts the clock and network state, keeps a main WebSocket
 * session alive with ONLINESIGN messages and, when order pushes are enabled, polls a second
 * WebSocket and shows a notification for each pushed order. Replies on the main socket are passed
 * through a Handler, which broadcasts an action and drops the connection. The timer also ties the
 * lifetime of the chart and price services to login state, and it stops everything after the
 * BaseActivity check has failed more than twice. The static flags are shared with other classes,
 * and initService must have run before pushes are enabled or notifications are shown.
 */
package com.galrarel.androidtrade.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import http.HttpHeader;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.util.AppManager;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ActivityChecker;
import config.AppConfig;

public class TimeService extends Service implements AppConfig.FlagListener {

    private String tag = "TimeService";

    /**
     * Replaced by a new client on every connectMainClient call; the timer sends the keep-alive
     * through it or reconnects when it is null or disconnected.
     */
    private WebSocketClient mainClient;
    /**
     * Opened only by connectPush; the timer reconnects it on its next poll whenever it is null or
     * disconnected.
     */
    private WebSocketClient pushClient;
    private Timer timer = null;
    private SimpleDateFormat fmt = null;
    /**
     * This intent and the bundle below are reused on every tick, so each broadcast overwrites the
     * previous "time" and "internet" extras.
     */
    private Intent intent = null;
    private Intent reconnectIntent = null;
    private Intent stopIntent = null;
    private Bundle bundle = null;
    /**
     * Counts timer ticks, so it equals the seconds since the first tick; the keep-alive and
     * push-poll periods are derived from it.
     */
    private int tickCounter = 0;
    /**
     * Prefix only: the keep-alive completes it with the account and loginId and closes the JSON
     * object.
     */
    private String onLineSign = "{\"PATH\":\"INIT\",\"COMMAND\":\"ONLINESIGN\",\"ACCOUNT\":\"";
    /**
     * Set once the unlogged one-minute stop thread has been started, so that only one such thread
     * is started until startServices clears it.
     */
    private boolean shutServiceSign = false;
    /**
     * Incremented each time the BaseActivity check fails; it is reset only in the unlogged branch
     * of broadcastTime and in onCreate.
     */
    private int shutServiceCounter = 0;
    private String loginId = null;
    /**
     * Rebuilt on every push poll from the current account and maxId.
     */
    private String sendPushStr = "{\"PATH\":\"PUSHSERVER\",\"COMMAND\":\"ACCEPTPUSH\",\"ACCOUNT\":\"";
    /**
     * getNotifySettings must return at least three entries, since computeDefaults reads indexes 1 and 2.
     */
    private boolean[] flags = new boolean[3]; // 0-挂单推送，1-声音提示，2-震动提示
    /**
     * Notification defaults derived from the sound and vibration flags; recomputed in initService
     * and when flag 1 changes while pushes are on.
     */
    private int notificationDefaults;
    /**
     * Cycles through 1 to 8, so at most eight order notifications are shown at once and the ninth
     * replaces the first.
     */
    private int notificationId = 1;
    private NotificationManager notificationManager = null;
    /**
     * Last order id reported by the push server; it stays null until an INITPUSH or ACCEPTPUSH
     * reply is parsed, and each poll sends it back.
     */
    private String maxId = null;

    /**
     * While false, every timer tick opens a new main client; this class itself only ever sets it
     * to true.
     */
    public static boolean connectionOk = true;
    /**
     * True while the service is waiting for a login: ticks call startServices instead of
     * broadcastTime, and the one-minute thread stops the other services if it is still true.
     */
    public static boolean serviceStartPending;
    /**
     * When true, the next shutdown leaves the app running, and shutdown then clears it, so it
     * covers one shutdown only.
     */
    public static boolean skipAppExit;
    /**
     * Only ever set to true here, by startServices.
     */
    public static boolean servicesStarted;

    /**
     * Created with the no-argument constructor on the thread that builds the service, so the reply
     * handlers run on that thread instead of on the WebSocket callback thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4629:
                    handleOutline();
                    break;
                case 4630:
                    handleRelogin();
                    break;
            }
        }
    };

    /**
     * Only used to post the delayed stopForeground call.
     */
    Handler foregroundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this service for onFlagsChanged; onDestroy clears the registration.
        AppConfig.setFlagListener(this);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "InitHomePriceService";
            String channelName = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(getApplicationContext(),
                    channelId)
                    .build();
            // On O and later the foreground notification with id 1 is shown, and the post below
            // removes it about one second later.
            startForeground(1, notification);
            foregroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            }, 1000);
        }
        shutServiceSign = false;
        shutServiceCounter = 0;
        serviceStartPending = false;
        skipAppExit = false;
        // Must run before timer.schedule, because the timer, formatter, intents and bundle are
        // created here.
        initFields();

        connectMainClient();

        connectionOk = true;

        // First tick after one second, then every second on the Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 构造时间,更新UI
                if (!serviceStartPending) {
                    broadcastTime();
                } else {
                    startServices();
                }
                // Incremented after the clock work, so the first tick tested below is 1.
                tickCounter++;

                // 保持在线
                if (tickCounter % 30 == 0 && tickCounter >= 10) {
                    // loginId is read at every keep-alive, so a new login's id is sent.
                    loginId = AppConfig.getLoginId();
                    // Because of the modulo test the keep-alive fires at ticks 30, 60, 90 and so
                    // on; the ">= 10" part never excludes one of these ticks.
                    if (mainClient == null || !mainClient.isConnected()) {
                        connectMainClient();
                    } else {
                        mainClient.send(onLineSign + AppConfig.getAccount() + "\",\"LOGINID\":\"" + loginId + "\"}");
                    }
                }

                // 确保服务连接
                if (!connectionOk) {
                    // Checked on every tick, not on the 30-tick period.
                    connectMainClient();
                }

                // 挂单推送，每隔6s检查一次
                if (tickCounter % 6 == 0 && tickCounter >= 6 && flags[0]) {
                    // Runs at ticks 6, 12, 18 and so on, and only while flags[0] is set; if the
                    // socket is down the poll is skipped and a reconnect is made instead.
                    sendPushStr = "{\"PATH\":\"PUSHSERVER\",\"COMMAND\":\"ACCEPTPUSH\",\"ACCOUNT\":\"" + AppConfig.getAccount() + "\",\"MAXID\":\"" + maxId + "\"}";
                    Log.e(tag, "timer " + sendPushStr);
                    if (pushClient == null || !pushClient.isConnected()) {
                        connectPush();
                    } else {
                        pushClient.send(sendPushStr);
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * @des 程序启动的服务
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, reloading the settings and opening the push socket again
        // when pushes are enabled.
        initService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before shutdown so that no flag callbacks reach a service that is stopping.
        AppConfig.setFlagListener(null);
        shutdown();
    }

    private void initFields() {
        timer = new Timer();
        fmt = new SimpleDateFormat("HH:mm:ss");
        intent = new Intent();
        reconnectIntent = new Intent();
        stopIntent = new Intent();
        bundle = new Bundle();
    }

    private void initService() {
        // AppConfig must be initialised before the notify settings and the account are read.
        AppConfig.init(this);
        flags = AppConfig.getNotifySettings();
        notificationDefaults = computeDefaults(flags);
        // Appends to the current value, so the string grows on repeated starts; the timer replaces
        // it at each poll anyway.
        sendPushStr = sendPushStr + AppConfig.getAccount() + "\",\"MAXID\":\"" + maxId + "\"}";

        if (flags[0]) {
            connectPush();
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void connectMainClient() {
        // A single fixed header is sent with the handshake.
        List<HttpHeader> headers = Arrays.asList(new HttpHeader[]{new HttpHeader("Cookie1", "session=abcd1")});

        // The endpoint is the server URL joined with the init path; the listener below maps
        // ONLINESIGN replies to handler messages.
        mainClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getInitPath()), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onMessage(String message) {
                Log.e(tag, "onMessage String >>>>>> " + message);
                JSONObject object = null;
                try {
                    object = new JSONObject(message);
                    // Replies of type Error are ignored. A reply without a "type" field throws and
                    // is only printed.
                    if (object.getString("type").equals("Error")) {
                        return;
                    }
                    if (object.getString("type").equals("ONLINESIGN")) {
                        JSONObject content = object.getJSONObject("message");
                        // "0" posts 4630, which runs handleRelogin; "1" posts 4629, which runs
                        // handleOutline.
                        if (content.getString("ONLINESIGN").equals("0")) {
                            Message msg = new Message();
                            msg.what = 4630;
                            handler.sendMessage(msg);
                            Log.e(tag, "在别处登录");
                        } else if (content.getString("ONLINESIGN").equals("1")) { // 在线
                            Message msg = new Message();
                            msg.what = 4629;
                            handler.sendMessage(msg);
                            Log.e(tag, "ONLINESIGN OK");
                        } else {
                            // Any other ONLINESIGN value only broadcasts a reconnection action;
                            // the socket is left open.
                            reconnectIntent.setAction("com.hui.androidtrade.reconnection");
                            sendBroadcast(reconnectIntent);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onMessage(byte[] data) {
                Log.e(tag, "onMessagebyte[] " + String.format("Got binary message! %s", String.valueOf(data)));
            }

            @Override
            public void onDisconnect(int code, String reason) {
                Log.e(tag, "onLineConnect  onDisconnect() code=" + code);
            }

            @Override
            public void onError(Exception error) {
                Log.e(tag, "onLineConnect  onError() " + error.getMessage());
                // An error on the main socket shuts down the whole service chain and, unless
                // skipAppExit is set, exits the app.
                shutdown();
            }

        }, headers);
        mainClient.connect();
    }

    /**
     * Runs on the timer thread on each tick that is not waiting for a login; the broadcast always
     * goes out before the login and activity checks.
     */
    private void broadcastTime() {
        String time = formatTime();

        boolean inetStatus = isNetworkAvailable(this);

        bundle.putString("time", time);
        bundle.putString("internet", inetStatus ? "true" : "false");
        intent.putExtras(bundle);

        intent.setAction("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        sendBroadcast(intent);
        // The first tick while logged out starts a single delayed-stop thread and switches ticks
        // over to startServices through serviceStartPending.
        if (!AppConfig.isLoggedIn(this) && !shutServiceSign) { // 未登录，1分钟后关闭服务
            shutServiceCounter = 0;
            serviceStartPending = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If startServices clears serviceStartPending within this minute, the
                        // thread stops nothing.
                        Thread.sleep(1000 * 60); // 等待1分钟
                        if (serviceStartPending) {
                            stopService(new Intent(TimeService.this, ChartRefreshService.class));
                            stopService(new Intent(TimeService.this, HomePriceService.class));
                        }
                    } catch (Exception e) {
                    }
                }
            }) .start();
            shutServiceSign = true;
        } else if (!ActivityChecker.isActivityRunning(this, "com.galrarel.androidtrade.activity.BaseActivity")) {
            shutServiceCounter++;
            // The counter must reach 3 since its last reset, so the third tick without
            // BaseActivity stops this service and the other two.
            if (shutServiceCounter > 2) {
                stopService(new Intent(TimeService.this, TimeService.class));
                stopService(new Intent(TimeService.this, HomePriceService.class));
                stopService(new Intent(TimeService.this, ChartRefreshService.class));
                // Cancelling the timer ends all ticking, so no further keep-alives or polls are
                // sent.
                timer.cancel();
            }
        }
    }

    /**
     * Runs on the handler's thread for ONLINESIGN "1"; it broadcasts the outlines action and
     * disconnects the main client, which the next keep-alive tick then reconnects.
     */
    private void handleOutline() {
        stopIntent.setAction("com.hui.androidtrade.outlines");
        sendBroadcast(stopIntent);
        connectionOk = true;
        if (mainClient != null && mainClient.isConnected()) {
            mainClient.disconnect();
        }
    }

    /**
     * Same as handleOutline except for the broadcast action; it is reached for ONLINESIGN "0".
     */
    private void handleRelogin() {
        stopIntent.setAction("com.hui.androidtrade.relogin");
        sendBroadcast(stopIntent);
        connectionOk = true;
        if (mainClient != null && mainClient.isConnected()) {
            mainClient.disconnect();
        }
    }

    /**
     * @des 客户端初始化发送命令，返回MaxID
     */
    private void readInitMaxId(JSONObject msg) {
        try {
            // Reads "MaxID" as a long and stores it as text, for example 1024 becomes "1024"; if
            // the field is missing, the old maxId is kept.
            maxId = String.valueOf(msg.getLong("MaxID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 接收挂单推送
     */
    private void handleAcceptPush(JSONObject msg) {
        try {
            // This reply uses the key "MaxId", unlike the "MaxID" of the INITPUSH reply. maxId is
            // updated before the orders are read, so a bad entry later still leaves the new value.
            maxId = String.valueOf(msg.getLong("MaxId"));
            JSONArray array = msg.getJSONArray("reData");
            for (int i = 0; i < array.length(); i++) {
                String orderNo = array.getJSONObject(i).getString("order_no");
                // One notification per entry; if entry three fails to parse, the first two have
                // already been shown.
                sendOrderNotification(orderNo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 发送挂单推送
     */
    private void sendOrderNotification(String orderNo) {
        try {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_android);
            String channelName = getResources().getString(R.string.price_message);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Both branches build the same title and text, the order number placed between the
                // notiOrder and notiOK strings.
                String channelId = "com.galrarel.android.difeng";
                // The package name is the channel id, the price_message text its displayed name.
                // Creating an existing channel again leaves its sound,
                // vibration and light settings as they are.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true); //是否闪灯
                channel.setLightColor(Color.GREEN); //指示灯颜色
                channel.enableVibration(true); //是否允许震动

                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.canBypassDnd();
                channel.getGroup(); // 获取通知渠道分组
                channel.setShowBadge(true); // 桌面launcher消息圆点
                channel.setBypassDnd(true); //可否绕过，请勿打扰模式
                channel.setVibrationPattern(new long[]{100, 200, 300, 400});
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

                manager.createNotificationChannel(channel);

                // On O and later, sound and vibration come from the channel, so setDefaults
                // only takes effect below O.
                Notification.Builder builder = new Notification.Builder(TimeService.this).setChannelId(channelId);
                notification = builder.setLargeIcon(bmp).setContentTitle(getResources().getString(R.string.notitle))
                        .setContentText(getResources().getString(R.string.notiOrder) + orderNo + getResources().getString(R.string.notiOK))
                        .setTicker("")
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.icon_android)
                        .setLargeIcon(bmp)
                        .setDefaults(notificationDefaults).setAutoCancel(true)
                        .build();
            } else {
                Notification.Builder builder = new Notification.Builder(TimeService.this);
                notification = builder.setAutoCancel(true)
                        .setTicker("")
                        .setSmallIcon(R.drawable.icon_android)
                        .setContentTitle(getResources().getString(R.string.notitle))
                        .setContentText(getResources().getString(R.string.notiOrder) + orderNo + getResources().getString(R.string.notiOK))
                        .setDefaults(notificationDefaults)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setWhen(System.currentTimeMillis())
                        .build();
            }

            // notificationId advances only after a successful notify: 8 becomes 9, which wraps to
            // 1.
            notificationManager.notify(notificationId, notification);

            // id递增
            notificationId++;
            // 1 - 8
            notificationId = notificationId < 9 ? notificationId : 1;
        } catch (Exception e) {
            // Any failure is only logged, and notificationId is not advanced.
            Log.e(tag, "sendNotifition: " + e.getMessage());
        }

    }

    private void shutdown() {
        // Called from onDestroy and from the main socket's onError, so it may run twice for one
        // stop.
        if (mainClient.isConnected()) {
            mainClient.disconnect();
        }
        timer.cancel();
        stopService(new Intent(TimeService.this, HomePriceService.class));
        stopService(new Intent(TimeService.this, ChartRefreshService.class));
        // Exits the app unless skipAppExit was set for this one shutdown.
        if (!skipAppExit) {
            AppManager.getAppManager().AppExit(this);
        }
        skipAppExit = false;
    }

    private void startServices() {
        // Called every tick while serviceStartPending is true; it does nothing until AppConfig
        // reports a login.
        if (!AppConfig.isLoggedIn(this)) {
            return;
        }
        if (!serviceStartPending) {
            return;
        }
        // Clearing serviceStartPending both returns ticks to broadcastTime and keeps the
        // one-minute thread from stopping the services it starts next.
        servicesStarted = true;
        serviceStartPending = false;

        // 启动服务
        startService(new Intent(TimeService.this, ChartRefreshService.class));
        startService(new Intent(TimeService.this, HomePriceService.class));
        shutServiceSign = false;
    }

    /**
     * Index 1 is sound and index 2 is vibration: for example {x, true, false} gives DEFAULT_SOUND
     * and {x, false, true} gives DEFAULT_VIBRATE. With neither, DEFAULT_LIGHTS is used, and index
     * 0 is never read.
     */
    private int computeDefaults(boolean[] flags) {
        boolean sound = flags[1];
        boolean vibrate = flags[2];
        if (sound && vibrate) {
            return Notification.DEFAULT_ALL;
        }
        if (sound && !vibrate) {
            return Notification.DEFAULT_SOUND;
        }
        if (!sound && vibrate) {
            return Notification.DEFAULT_VIBRATE;
        }
        return Notification.DEFAULT_LIGHTS;
    }

    /**
     * @return 分隔符结构("HH:mm:ss")
     * @des 返回当前时间
     */
    private String formatTime() {
        // Called only from the timer thread, so the shared formatter is used by a single thread;
        // the output is 24-hour, for example 14:05:09.
        Date date = new Date();
        String strTime = fmt.format(date);
        return strTime;
    }

    /**
     * Returns false for a null context or when no network is active; otherwise it reports whether
     * the active network is available.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    public void connectPush() {
        try {
            // The push endpoint uses the server URL joined with the server path, and no headers
            // are sent with the handshake.
            pushClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getServerPath()), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    // INITPUSH is sent as soon as the socket opens; its reply gives the starting
                    // maxId.
                    pushClient.send("{\"PATH\":\"PUSHSERVER\",\"COMMAND\":\"INITPUSH\",\"ACCOUNT\":\"" + AppConfig.getAccount() + "\"}");
                }

                @Override
                public void onMessage(String message) {
                    Log.e(tag, "onMessage String " + message);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(message);
                        if (object.getString("type").equals("Error")) {
                            return;
                        }
                        // The "message" object is read before the type is checked, so a reply
                        // without it throws and is only printed.
                        JSONObject content = object.getJSONObject("message");
                        // Only INITPUSH and ACCEPTPUSH replies are acted on; other types are
                        // ignored.
                        if (object.getString("type").equals("INITPUSH")) {
                            readInitMaxId(content);
                        } else if (object.getString("type").equals("ACCEPTPUSH")) {
                            handleAcceptPush(content);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onMessage(byte[] data) {
                    Log.e(tag, "onMessagebyte[]" + String.format("Got binary message! %s", String.valueOf(data)));
                }

                @Override
                public void onDisconnect(int code, String reason) {

                }

                @Override
                public void onError(Exception error) {
                    // After an error the socket is closed; the next 6-tick poll sees it
                    // disconnected and calls connectPush again.
                    pushClient.disconnect();
                }
            }, null);
            // Any exception while building or connecting is swallowed, and the next poll tries
            // again.
            pushClient.connect();
        } catch (Exception e) {

        }
    }

    /**
     * @des xml保存的偏好设置改变时的回调
     */
    @Override
    public void onFlagsChanged(int flagId) {
        // Only flag id 1 is handled. The defaults are recomputed only while pushes are enabled.
        // Turning pushes off closes and clears the push socket so the timer stops polling.
        if (flagId == 1) {
            // Enabling pushes here opens no socket; the next 6-tick poll finds pushClient null or
            // disconnected and calls connectPush.
            flags = AppConfig.getNotifySettings();
            if (flags[0]) { //接收挂单消息
                notificationDefaults = computeDefaults(flags);
            } else {
                if (pushClient != null && pushClient.isConnected()) {
                    pushClient.disconnect();
                    pushClient = null;
                }
            }
        }
    }

}
