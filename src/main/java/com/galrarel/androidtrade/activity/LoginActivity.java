/*
 * Runs the login screen. It builds a JSON login command from the typed credentials and sends it
 * over a WebSocket to the LOGIN endpoint of a server URL. That URL is chosen from the stored
 * server and login-type indices and the system locale. A countdown timer guards each attempt: when
 * it finishes it either retries on the alternate server (server 1 with a zh-CN locale) or posts a
 * timeout message to the handler. A LoginResult of "5" saves the returned session fields to the
 * "user" preferences. Sales accounts then open BaseActivity directly, while other accounts first
 * run an INIT socket that stores the product list, requests prices and fills the price cache. Any
 * other result clears the remembered password and posts a failure code that the handler turns into
 * a centred toast.
 */
package com.galrarel.androidtrade.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.hjq.permissions.XXPermissions;
import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.FlavorUtils;
import com.galrarel.androidtrade.util.MyApplication;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import config.AppConfig;
import dialog.LoadingDialog;
import http.HttpHeader;
import com.hjq.permissions.OnPermissionCallback;
import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;
import update.UpdateManager;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The server position becomes serverIndex and the login-type position becomes loginTypeIndex.
     * With the locale, these pick serverUrl: server 0 uses spn2url or spn3url; server 1 on zh-CN
     * uses spn1url or spn5url; otherwise spn0url or spn4url, for type 0 or 1.
     */
    private Spinner serverSpinner, loginTypeSpinner;  //服务器下拉框
    public int counter = 0;
    private LinearLayout mainLayout;
    private EditText userNameEdit;
    private EditText passwordEdit;

    private Button loginButton;
    String tag = "websoket";
    /**
     * Opening of the login JSON object; attemptLogin appends the quoted account and the remaining
     * fields, including the closing brace.
     */
    String loginPrefix = "{\"COMMAND\":\"LOGINNAME\",\"ACCOUNT\":";
    String accountPart = null;
    /**
     * Rebuilt on every attempt and sent unchanged by connectLogin's onConnect, so it must be set
     * before connectLogin runs.
     */
    String loginMessage = null;
    PriceDao priceCache;
    private ChartIdGenerator quoteHandler;
    private WebSocketClient initClient;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Timer timer = null;
    private LoadingDialog loadingDialog;
    /**
     * timeoutTimer guards the first connection and retryTimer guards the fallback connection; both
     * are cancelled once any LoginResult arrives.
     */
    private CountDownTimer timeoutTimer;
    private CountDownTimer retryTimer;
    /**
     * Completed in the INIT onConnect with AppConfig.getAccount() and a closing quote and brace.
     */
    private String initMessagePrefix = "{\"PATH\":\"INIT\",\"COMMAND\":\"INIT\",\"ACCOUNT\":\"";
    Toast toast;
    InputMethodManager inputMethodManager; // 软键盘缩回;
    private RadioGroup accountTypeGroup;  //账户类型
    private RadioButton clientRadio, salesRadio;
    /**
     * True only while the password field holds the remembered password; the first delete key then
     * wipes the whole field instead of one character.
     */
    private boolean autoFilled = false;   // 自动填满
    /**
     * Only the INIT listener sets this to false; the timers report a timeout only while it is
     * still true.
     */
    private boolean waitingResponse = true;  // 等待回复
    /**
     * Replaced by connectLogin on each attempt, and set to null when either spinner changes or
     * after a timeout.
     */
    private WebSocketClient loginClient = null;

    private String typedPassword = null;

    /**
     * Non-null means a remembered password exists: it is loaded from "userPass" and taken from
     * typedPassword on the first successful login. It is cleared on a failed result, on a
     * wrong-password code, or when the user presses delete.
     */
    private String savedPassword = null;
    private int serverIndex = 0, loginTypeIndex = 0;//服务器index
    private String[] slots = new String[4];
    private String serverUrl;
    private String mobileInfo;
    private String loginId;
    /**
     * Persisted as "socketNum"; startLogin changes it only for server 1, and fallbackLogin forces
     * 0.
     */
    private int socketNumber = 1; // 全球服：0，国内服：1
    private UpdateManager updateChecker;
    /**
     * Sent as the ACCOUTTYPE field; the radio group switches it between "CLIENT" and "SALES".
     */
    private String accountType = "CLIENT";
    /**
     * Comes from preferences at start and from the server's AccountType after login. It selects
     * the initial radio button and whether the sales or client path is taken.
     */
    private String userType;
    private String language;
    private String key = null;
    /**
     * 页面提示
     */
    Handler handler = new Handler() {
        // Codes 274, 4640 and 4641 are handled here and any other code is ignored; the timers and
        // handleLoginResult post 4640 and 4641.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 274: // 填入用户名
                    userNameEdit.setText(msg.obj.toString());
                    break;
                case 4640: // 登录超时
                    Toast.makeText(LoginActivity.this,
                            getResources().getString(R.string.login_outtime), Toast.LENGTH_SHORT).show();
                    if (loginClient.isConnected()) {
                        loginClient.disconnect();
                    }
                    // Dropping the reference means the next attempt always builds a fresh client.
                    loginClient = null;
                    break;
                case 4641: // 登录失败
                    // Stopping both timers keeps a pending onFinish from starting fallbackLogin or
                    // a timeout after the failure is already shown.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    if (retryTimer != null) {
                        retryTimer.cancel();
                    }
                    toast = Toast.makeText(LoginActivity.this,
                            getLoginErrorMessage(msg.obj.toString()), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
            }
        }
    };
    private String lastUserName = "";
    /**
     * Lockout state is kept per user name. For example, three "1" results for the same name leave
     * failCount at 3 and lockedOut true, so the fourth click shows error_exceed5 without
     * connecting. Typing a different name resets both.
     */
    private boolean lockedOut = false;
    private int failCount = 0;
    int retryCount = 0;
    /**
     * 15000 ms for server 0 or for non-zh-CN server 1; 10000 ms for zh-CN server 1, so its
     * fallback starts sooner.
     */
    private long timeoutMs = 10000L;

    boolean userFlag = false;
    String[] tokens = new String[2];
    private String accountNo = "";
    public int isNewStopLimit = 0; // 止损模式
    private String savedUserName = "";


    /**
     * Resolves serverUrl, shows the loading dialog and starts the timeout timer, but does not
     * connect; attemptLogin calls connectLogin right after it. If loginTypeIndex is neither 0 nor
     * 1, serverUrl keeps its previous value.
     */
    private void startLogin() {

        if (serverIndex == 0) {
            timeoutMs = 15000L;
            if (loginTypeIndex == 0) {
                serverUrl = getResources().getString(R.string.spn2url);
            } else if (loginTypeIndex == 1) {
                serverUrl = getResources().getString(R.string.spn3url);
            }

        } else if (serverIndex == 1) {
            // The locale is read again at login time, so the URL follows the current system locale
            // even if it changed after the spinner was set.
            if (isZhCN()) {
                socketNumber = 1;
                timeoutMs = 10000L;
                if (loginTypeIndex == 0) {
                    serverUrl = getResources().getString(R.string.spn1url);
                } else if (loginTypeIndex == 1) {
                    serverUrl = getResources().getString(R.string.spn5url);
                }
            } else {
                socketNumber = 0;
                timeoutMs = 15000L;
                if (loginTypeIndex == 0) {
                    serverUrl = getResources().getString(R.string.spn0url);
                } else if (loginTypeIndex == 1) {
                    serverUrl = getResources().getString(R.string.spn4url);
                }
            }
        }
        loadingDialog = new LoadingDialog(this, 1, getResources().getString(R.string.logining));
        loadingDialog.show();
        timeoutTimer = new CountDownTimer(timeoutMs, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // 当前为1号服且客户端为中国，未登录成功时改连0号服重新登录
                if(serverIndex == 1 && isZhCN()) {
                    fallbackLogin();
                } else {
                    // A timeout is reported only if the dialog is still shown and no INIT message
                    // has arrived.
                    if (loadingDialog.isShowing() && waitingResponse) {
                        Message msg = new Message();
                        msg.what = 4640;
                        loadingDialog.dismiss();
                        handler.sendMessage(msg);
                        waitingResponse = true;
                    }
                }
            }
        }.start();

        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming the back key keeps the dialog open for the whole attempt; every other
                // key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }


    private void bindViews() {
        mainLayout = (LinearLayout) findViewById(R.id.login_main);
        loginButton = (Button) findViewById(R.id.login_btn);
        userNameEdit = (EditText) findViewById(R.id.use_name);
        passwordEdit = (EditText) findViewById(R.id.use_password);
        serverSpinner = (Spinner) findViewById(R.id.login_spinner);
        loginTypeSpinner = (Spinner) findViewById(R.id.spinner_type);
        // Build-flavor checks hide one or both spinners. The indices loaded from preferences still
        // drive the URL choice, even when a spinner is hidden.
        if (FlavorUtils.isGfa() || FlavorUtils.isGfaInvest() || FlavorUtils.isNericoBrothers()) {
            loginTypeSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isEastern() || FlavorUtils.isEunitedCapital()) {
            loginTypeSpinner.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isYjt()) {
            loginTypeSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isDifeng() || FlavorUtils.isDf() || FlavorUtils.isWt() || FlavorUtils.isTs() || FlavorUtils.isWljy() || FlavorUtils.isJb() || FlavorUtils.isGoldVista()) {
            loginTypeSpinner.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
        }

        mainLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        accountTypeGroup = findViewById(R.id.rg_accout_type);
        clientRadio = findViewById(R.id.rb_client);
        salesRadio = findViewById(R.id.rb_sales);
        accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_client:
                        // The isChecked test makes sure only the button that became checked
                        // updates accountType.
                        if (clientRadio.isChecked()) {
                            accountType = "CLIENT";
                        }
                        break;
                    case R.id.rb_sales:
                        if (salesRadio.isChecked()) {
                            accountType = "SALES";
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Restores the radio from the stored or returned userType; any other value leaves both
        // buttons unchecked and accountType at "CLIENT".
        if (userType != null) {
            if (userType.equals("CLIENT")) {
                clientRadio.setChecked(true);
            } else if (userType.equals("SALES")) {
                salesRadio.setChecked(true);
            } else {
                return;
            }
        }
    }

    /**
     * 获取手机信息，用作登录信息(MOBILEINFO)的一部分
     */
    private String getDeviceInfo() {
        StringBuilder deviceInfoBuilder = new StringBuilder();
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Produces MODEL_BRAND; for example, model "X1" and brand "Acme" give "X1_Acme", which
        // attemptLogin places inside the MOBILEINFO quotes.
        deviceInfoBuilder.append(android.os.Build.MODEL);
        deviceInfoBuilder.append("_");
        deviceInfoBuilder.append(android.os.Build.BRAND);
        return deviceInfoBuilder.toString();
    }

    /**
     * 初始化连接
     */
    private void connectInit() {

        Mylog.myLog("*********************************");
        Mylog.myLog("INIT url ==  " + "初始化产品信息" + (serverUrl + AppConfig.getInitPath()));
        Mylog.myLog("*********************************");

        // The INIT socket carries its own header list, separate from the one the login socket
        // uses.
        List<HttpHeader> headers = Arrays.asList(new HttpHeader("Cookie1", "session=abcd1"));
        String url = serverUrl + AppConfig.getInitPath();
        initClient = new WebSocketClient(URI.create(url), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                // The INIT command uses AppConfig.getAccount(), not the text in the user name
                // field.
                String initMessage = initMessagePrefix + AppConfig.getAccount() + "\"}";
                initClient.send(initMessage);
            }

            @Override
            public void onMessage(String message) {
                try {
                    // Each frame is an outer JSON object whose "message" string holds the payload.
                    // The sequence is INIT, then a product list starting with [{"ItemN, then
                    // PRICE, then a price object that opens the main screen.
                    JSONObject jsonObject = new JSONObject(message);
                    String msg = jsonObject.getString("message");
                    // Any INIT frame, even one that later fails to parse, marks the attempt as
                    // answered, so the timers no longer report a timeout.
                    waitingResponse = false;
                    if (msg.startsWith("[{\"ItemN")) {
                        handleInitMessage(msg);
                    } else {
                        if (initClient != null && initClient.isConnected()) {
                            initClient.disconnect();
                        }
                        // getJSONObject throws if "message" is not an object; the JSONException is
                        // only printed and navigation does not happen.
                        enterClientMain(jsonObject.getJSONObject("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
            }

            @Override
            public void onError(Exception error) {
            }

        }, headers);
        initClient.connect();
    }

    /**
     * 获取登录失败的信息
     */
    private String getLoginErrorMessage(String errorCode) {
        String errorMessages;
        // Maps a LoginResult code to a localized string. Code "1" also resets the password state
        // and raises failCount, which drives the lockout check in attemptLogin.
        if (errorCode.equals("1")) {
            errorMessages = getResources().getString(R.string.upaerror);
            savedPassword = null;
            passwordEdit.setText("");
            lockedOut = true;
            failCount = failCount + 1;
        } else if (errorCode.equals("2")) {
            errorMessages = getResources().getString(R.string.stop_user);
        } else if (errorCode.equals("3")) {
            errorMessages = getResources().getString(R.string.error_exceed5);
        } else if (errorCode.equals("5")) {
            errorMessages = getResources().getString(R.string.regidter_succ);
        } else {
            errorMessages = getResources().getString(R.string.regidter_unknown);
        }
        return errorMessages;
    }

    /**
     * 连接登录服
     */
    private void connectLogin() {

        Mylog.myLog("*********************************");
        Mylog.myLog("login url ==" + serverUrl);
        Mylog.myLog("*********************************");
        Mylog.myLog("*********************************   >>>>> " + isZhCN()); // 客户端服务是中文

        List<HttpHeader> headers = Arrays.asList(new HttpHeader("Cookie", "session=abcd"));
        // Connects to serverUrl + "/LOGIN"; errors and disconnects are ignored here, so a failed
        // connection ends only when the timer finishes.
        loginClient = new WebSocketClient(URI.create(serverUrl + "/LOGIN"), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                loginClient.send(loginMessage);
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String msg = jsonObject.getString("message");
                    // Each frame's inner "message" string is itself JSON that handleLoginResult
                    // parses again.
                    handleLoginResult(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
            }

            @Override
            public void onError(Exception error) {
            }
        }, headers);
        loginClient.connect();
    }

    private void attemptLogin() {

        // The untrimmed text is used here, so a name like " a " is sent with its spaces even
        // though validateInput trims before checking.
        String userName = userNameEdit.getText().toString();
        // The first attempt only records the name; a later attempt with a different name clears
        // the lockout.
        if (TextUtils.isEmpty(lastUserName)) {
            lastUserName = userName;
        } else if (!lastUserName.equals(userName)) {
            lastUserName = userName;
            lockedOut = false;
            failCount = 0;
        }

        // Both flags must be set: lockedOut alone, after fewer than three wrong passwords, still
        // allows the attempt.
        if (lockedOut && failCount >= 3) {
            toast = Toast.makeText(LoginActivity.this,
                    getResources().getString(R.string.error_exceed5), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // 账号和密码经转义后写入，避免破坏JSON结构
        if (savedPassword == null) {
            typedPassword = passwordEdit.getText().toString();
            // JSONObject.quote adds the surrounding quotes and escapes, so a"b becomes "a\"b". For
            // user u1 and password p the message reads
            // {"COMMAND":"LOGINNAME","ACCOUNT":"u1","PASSWORD":"p","PLATFORM":"MobileTrade","MOBILEINFO":"X1_Acme","ACCOUTTYPE":"CLIENT","PATH":"LOGIN"}.
            accountPart = JSONObject.quote(userName) + ",\"PASSWORD\":" + JSONObject.quote(typedPassword) + ",\"PLATFORM\":\"MobileTrade\",\"MOBILEINFO\":\"";
            loginMessage = loginPrefix + accountPart + mobileInfo + "\",\"ACCOUTTYPE\":\"" + accountType + "\",\"PATH\":\"LOGIN\"}";
            startLogin();
            if (userName != null && typedPassword != null) {
                // Any previous connected client is disconnected before connectLogin replaces the
                // field.
                if (loginClient != null && loginClient.isConnected()) {
                    loginClient.disconnect();
                }
                connectLogin();
            }
        } else {
            // With a remembered password, whatever the field now holds, restored or edited,
            // becomes the new savedPassword before it is sent.
            savedPassword = passwordEdit.getText().toString();
            accountPart = JSONObject.quote(userName) + ",\"PASSWORD\":" + JSONObject.quote(savedPassword) + ",\"PLATFORM\":\"MobileTrade\",\"MOBILEINFO\":\"";
            loginMessage = loginPrefix + accountPart + mobileInfo + "\",\"ACCOUTTYPE\":\"" + accountType + "\",\"PATH\":\"LOGIN\"}";
            startLogin();
            // This branch connects only when AppConfig.getAccount() is non-null; otherwise the
            // dialog and timer from startLogin run until onFinish.
            if (AppConfig.getAccount() != null && savedPassword != null) {
                if (loginClient != null && loginClient.isConnected()) {
                    loginClient.disconnect();
                }
                connectLogin();
            }
        }
    }

    /**
     * 改变语言
     */
    private void changeLanguage(String language) {
        // Applies the language to both the activity and the application context, so later screens
        // that use either context pick it up.
        AppLanguageUtils.changeAppLanguage(this, language);
        AppLanguageUtils.changeAppLanguage(MyApplication.getContext(), language);
    }

    /**
     * 更新检测
     */
    private void requestInstallPermission() {
        // Asks for REQUEST_INSTALL_PACKAGES: if granted, UpdateTask runs the update check; if
        // denied, the library's permission settings screen opens.
        XXPermissions.with(this)
                .permission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        new UpdateTask().execute();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        XXPermissions.startPermissionActivity(LoginActivity.this, permissions);
                    }
                });
    }

    /**
     * 1号服登入失败回退至0号服
     */
    private void fallbackLogin() {
        // Reuses the dialog already showing and adds a 12 s timer. A zh-CN user on server 1
        // therefore waits at most about 10 s plus 12 s before the timeout toast.
        socketNumber = 0;
        retryTimer = new CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (loadingDialog.isShowing() && waitingResponse) {
                    Message msg = new Message();
                    msg.what = 4640;
                    loadingDialog.dismiss();
                    handler.sendMessage(msg);
                    waitingResponse = true;

                }
            }
        }.start();
        // Picks the same URLs a non-zh-CN device uses on server 1, then connects again with the
        // loginMessage already built.
        serverUrl = loginTypeIndex == 0 ? getResources().getString(R.string.spn0url) : getResources().getString(R.string.spn4url);
        connectLogin();
    }

    /**
     * 处理初始化结果
     */
    private void handleInitMessage(String itemList) {
        // After storing the list, the PRICE request goes out on the same socket; its reply reaches
        // the else branch of the INIT onMessage.
        quoteHandler.store(itemList);
        initClient.send("{\"PATH\":\"INIT\",\"COMMAND\":\"PRICE\",\"ACCOUNT\":\"" + AppConfig.getAccount() + "\"}");
    }

    /**
     * 处理json解析数据
     */
    private void handleLoginResult(String logResult) {
        JSONObject jsonObjectA = null;
        try {
            jsonObjectA = new JSONObject(logResult);
            // "5" means success; any other code is treated as a failure and passed to the handler.
            String loginResult = jsonObjectA.getString("LoginResult");
            if (loginResult.equals("5")) {
                // 登录成功
                if (!userNameEdit.getText().toString().equals(AppConfig.getAccount())) {
                    TradeStatic.isSameUser = false;
                }
                // getString and getInt throw if a field is missing. The empty catch then swallows
                // the error, leaving the dialog up until a timer finishes, with only the fields
                // read so far updated.
                loginId = jsonObjectA.getString("LoginId");
                TradeStatic.isgroup = jsonObjectA.getString("StopLimitMode");
                userType = jsonObjectA.getString("AccountType");
                key = jsonObjectA.getString("key");
                language = jsonObjectA.getString("Language");
                accountNo = jsonObjectA.getString("Account");
                isNewStopLimit = jsonObjectA.getInt("IsNewStopLimit");
                // Remembers the typed password after the first successful login, so it is saved
                // and prefilled next time.
                if (savedPassword == null) {
                    savedPassword = typedPassword;
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
                // Persists the returned session fields and the password before the flow branches.
                savePreferences();
                if ("SALES".equals(userType)) {
                    enterSalesMain();
                } else {
                    // Client accounts close the login socket and continue through INIT; sales
                    // accounts skip INIT entirely.
                    if (loginClient != null && loginClient.isConnected()) {
                        loginClient.disconnect();
                    }
                    connectInit();
                }
            } else {
                // 登录失败
                loadingDialog.dismiss();
                // Clearing and saving the password means the next launch shows an empty password
                // field.
                savedPassword = null;
                savePreferences();
                Message msg = new Message();
                msg.what = 4641;
                msg.obj = jsonObjectA.getString("LoginResult");
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 进入业务员
     */
    private void enterSalesMain() {
        // Maps the server's language code ("simp" to "zh", "tra" to "zh-hant", "eng" to "en"); any
        // other value keeps the current language. It then opens BaseActivity and calls finish so
        // back does not return here.
        if (initClient != null) {
            initClient.disconnect();
        }
        if (!TextUtils.isEmpty(language)) {
            switch (language) {
                case "simp":
                    changeLanguage("zh");
                    break;
                case "tra":
                    changeLanguage("zh-hant");
                    break;
                case "eng":
                    changeLanguage("en");
                    break;
            }
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Intent intent = new Intent(LoginActivity.this, BaseActivity.class);
        intent.putExtra("usertype", userType);
        startActivity(intent);
        finish();
    }

    private void focusMainLayout() {
        // Moves focus onto the root layout so that, with a remembered password shown, neither edit
        // field takes focus.
        mainLayout.setFocusable(true);
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.requestFocus();
    }

    private boolean validateInput() {
        // Trimming makes whitespace-only input count as empty, so "  " is rejected with a toast.
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (userName.equals("")) {
            Toast.makeText(LoginActivity.this, R.string.nouser,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (password.equals("")) {
            Toast.makeText(LoginActivity.this, R.string.nopassword,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 加载存储
     */
    public void loadPreferences() {
        // Reads the same "user" file and keys that savePreferences writes; missing keys give null
        // strings and index 0.
        prefs = getSharedPreferences("user", MODE_PRIVATE);
        savedUserName = prefs.getString("login_name", null);
        savedPassword = prefs.getString("userPass", null);
        serverIndex = prefs.getInt("spNum", 0);
        loginTypeIndex = prefs.getInt("typesp", 0);
        userType = prefs.getString("userType", null);
        language = prefs.getString("language", null);
        isNewStopLimit = prefs.getInt("isNewStopLimit", 0);
    }

    /**
     * 判断是否为中国
     *
     * @return 是否为中国
     */
    public boolean isZhCN() {
        Locale locale;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, the system locale is read rather than the app's overridden one,
            // so an in-app language change does not affect this check.
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            // 对于 API 级别小于 24 的设备，使用原来的方式
            locale = Locale.getDefault();
        }

        // Only language zh with country CN matches; for example "zh-TW" or "zh-" (empty country)
        // return false.
        String languageTag = locale.getLanguage()+ "-" + locale.getCountry();
        if ("zh-CN".equals(languageTag)) {
            return true;
        }
        return false;
    }

    /**
     * 存储
     */
    public void savePreferences() {
        prefs = getSharedPreferences("user", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // accountNo is written under both "account" and "userId".
        prefsEditor.putString("account", accountNo);
        prefsEditor.putString("userId", accountNo);
        prefsEditor.putString("login_name", userNameEdit.getText().toString());
        // Null values are written too; per SharedPreferences, a null string removes the key.
        prefsEditor.putString("userPass", savedPassword);
        prefsEditor.putInt("spNum", serverIndex);
        prefsEditor.putInt("typesp", loginTypeIndex);
        prefsEditor.putString("onLineId", loginId);
        prefsEditor.putInt("socketNum", socketNumber);
        prefsEditor.putString("userType", userType);
        prefsEditor.putString("key", key);
        prefsEditor.putString("language", language);
        prefsEditor.putInt("isNewStopLimit", isNewStopLimit);
        // commit writes synchronously; its boolean result is not checked.
        prefsEditor.commit();
    }

    /**
     * 进入普通用户
     */
    public void enterClientMain(JSONObject priceMessage) {
        // The price object is passed to the cache twice, then its "PriceTime" is stored. A missing
        // PriceTime is only printed, and navigation still goes ahead.
        priceCache.refreshPrices(priceMessage);
        priceCache.updatePrices(priceMessage);
        try {
            priceCache.updateTime(priceMessage.getString("PriceTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(language)) {
            switch (language) {
                case "simp":
                    changeLanguage("zh");
                    break;
                case "tra":
                    changeLanguage("zh-hant");
                    break;
                case "eng":
                    changeLanguage("en");
                    break;
            }
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Intent intent = new Intent(LoginActivity.this, BaseActivity.class);
        intent.putExtra("usertype", userType);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored app language, so every string resource used by
        // this screen follows it.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1025, the permission settings screen reopens while the install
        // permission is still missing.
        switch (requestCode) {
            case 1025:
                if (!XXPermissions.isGranted(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                    XXPermissions.startPermissionActivity(this, Manifest.permission.REQUEST_INSTALL_PACKAGES);
                }
                break;
        }
    }

    /**
     * 异步升级任务
     */
    public class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; onCreate creates updateChecker before
            // requestInstallPermission can start this task.
            updateChecker.checkUpdate();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }
    }

    /**
     * 监听方法
     */
    @SuppressLint("ShowToast")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // The keyboard is hidden first, so a validation toast is not covered by it.
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                if (!validateInput()) return;
                attemptLogin();
                break;
            case R.id.login_main:
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Preferences must load before bindViews, because bindViews uses userType to restore the
        // account-type radio.
        loadPreferences();
        mobileInfo = getDeviceInfo();
        bindViews();

        // The initial URL depends only on loginTypeIndex; the server choice is applied again in
        // startLogin and in the spinner listener.
        if (loginTypeIndex == 0) {
            serverUrl = getResources().getString(R.string.spn2url);
        } else {
            serverUrl = getResources().getString(R.string.spn3url);
        }
        quoteHandler = new ChartIdGenerator(this);
        priceCache = new PriceDao(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        userNameEdit.setHintTextColor(0xff959595); // #959595
        passwordEdit.setHintTextColor(0xff959595);
        if (savedUserName != null) {
            userNameEdit.setText(savedUserName);
        } else {
            userNameEdit.setText("");
        }

        // When an account is configured but no password is remembered, the cursor goes to the
        // password field.
        if (AppConfig.getAccount() != null && savedPassword == null) {
            passwordEdit.setFocusable(true);
            passwordEdit.setFocusableInTouchMode(true);
            passwordEdit.requestFocus();
        }
        ArrayAdapter<CharSequence> adapter = null;
        // One build flavor shows a different list of server labels.
        if (FlavorUtils.isDifeng()) {
            adapter = new ArrayAdapter<CharSequence>(this, R.layout.layout_spn_login, getResources().getStringArray(R.array.trade_servers));
        } else {
            adapter = new ArrayAdapter<CharSequence>(this, R.layout.layout_spn_login, getResources().getStringArray(R.array.servers));
        }
        serverSpinner.setAdapter(adapter);
        serverSpinner.setSelection(serverIndex);

        ArrayAdapter<CharSequence> ad = new ArrayAdapter<CharSequence>(this, R.layout.layout_spn_login, getResources().getStringArray(R.array.login_type));
        loginTypeSpinner.setAdapter(ad);
        loginTypeSpinner.setSelection(loginTypeIndex);

        // A remembered password is shown prefilled, focus moves away from it, and autoFilled arms
        // the one-shot wipe below.
        if (savedPassword != null) {
            focusMainLayout();
            autoFilled = true;
            passwordEdit.setText(savedPassword);
        }

        userNameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every delete key event in the name field wipes and saves the remembered
                // password. Returning false lets the field still delete the character.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    savedPassword = null;
                    passwordEdit.setText("");
                    savePreferences();
                }
                return false;
            }
        });

        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first delete after a prefill clears the field; autoFilled is then
                // false, so later deletes behave normally.
                if (keyCode == KeyEvent.KEYCODE_DEL && autoFilled) {
                    savedPassword = null;
                    passwordEdit.setText("");
                    savePreferences();
                    autoFilled = false;
                }
                return false;
            }
        });

        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                // Dropping loginClient when the server changes forces the next attempt to build a
                // client for the new URL.
                if (position == 0) {
                    serverIndex = 0;
                    loginClient = null;
                    if (loginTypeIndex == 0) {
                        serverUrl = getResources().getString(R.string.spn2url);
                    } else if (loginTypeIndex == 1) {
                        serverUrl = getResources().getString(R.string.spn3url);
                    }
                } else if (position == 1) {
                    serverIndex = 1;
                    loginClient = null;
                    if (isZhCN()) {
                        if (loginTypeIndex == 0) {
                            serverUrl = getResources().getString(R.string.spn1url);
                        } else if (loginTypeIndex == 1) {
                            serverUrl = getResources().getString(R.string.spn5url);
                        }
                    } else {
                        if (loginTypeIndex == 0) {
                            serverUrl = getResources().getString(R.string.spn0url);
                        } else if (loginTypeIndex == 1) {
                            serverUrl = getResources().getString(R.string.spn4url);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        // Mirrors the server spinner's URL table with the roles of the two indices swapped.
        loginTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                if (position == 0) {
                    loginTypeIndex = 0;
                    loginClient = null;
                    if (serverIndex == 0) {
                        serverUrl = getResources().getString(R.string.spn2url);
                    } else if (serverIndex == 1) {
                        if (isZhCN()) {
                            serverUrl = getResources().getString(R.string.spn1url);
                        } else {
                            serverUrl = getResources().getString(R.string.spn0url);
                        }
                    }

                } else if (position == 1) {
                    loginTypeIndex = 1;
                    loginClient = null;
                    if (serverIndex == 0) {
                        serverUrl = getResources().getString(R.string.spn3url);
                    } else if (serverIndex == 1) {
                        if (isZhCN()) {
                            serverUrl = getResources().getString(R.string.spn5url);
                        } else {
                            serverUrl = getResources().getString(R.string.spn4url);

                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }

        });

        // The update check runs at most once per isTellUp flag, which is cleared after use, and
        // two build flavors skip it.
        if (TradeStatic.isTellUp) {
            if (!FlavorUtils.isDifeng() && !FlavorUtils.isEunitedCapital()) {
                updateChecker = new UpdateManager(LoginActivity.this);
                requestInstallPermission();
            }
            TradeStatic.isTellUp = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saving on destroy keeps the typed name and the current remembered password even when no
        // login happened.
        savePreferences();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

}
