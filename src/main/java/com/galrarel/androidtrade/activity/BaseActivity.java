/*
 * Hosts the app's main screen, which swaps tab fragments in and out of the single R.id.content
 * frame based on network state, server-connection state and user type ("CLIENT", "SALES" or
 * anything else). onCreate registers two broadcast receivers, starts the price and time services,
 * binds the footer tabs and shows a first fragment. Tab clicks and the mode callbacks begin a
 * transaction in the shared transaction field, hide every known fragment, then add or show one.
 * The receivers update the network and connection flags and raise a no-internet page, a reconnect
 * dialog or a forced relogin dialog.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.fragment.AccountFragment;
import com.galrarel.androidtrade.fragment.ChartFragment;
import com.galrarel.androidtrade.fragment.CustomerFragmnt;
import com.galrarel.androidtrade.fragment.DealOrderFragment;
import com.galrarel.androidtrade.fragment.HomeFragment;
import com.galrarel.androidtrade.fragment.LimitedPriceFragment;
import com.galrarel.androidtrade.fragment.NoInternet;
import com.galrarel.androidtrade.fragment.StorageFragment;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.service.TimeService;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.AppManager;
import com.galrarel.androidtrade.util.Density;
import com.galrarel.androidtrade.util.Mylog;

import config.AppConfig;
import dialog.LoadingDialog;

/**
 * Implements both fragment listener interfaces so the sales customer list and the home fragment
 * call back here to switch between sales and client mode.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener,CustomerFragmnt.SalesModeListener,HomeFragment.CustomerActionListener {

	/**
	 * Bound in initViews; every tab sends its clicks to onClick, which branches on the view id.
	 */
	protected RadioButton accountTab, chartTab, homeTab, storageTab, orderTab,limitedPriceTab;

	/**
	 * Each fragment is created lazily; null means it has never been created, and hideAllFragments
	 * skips null fields.
	 */
	protected CustomerFragmnt  customerFragment;
    protected HomeFragment homeFragment;
    protected ChartFragment chartFragment;
    protected StorageFragment storageFragment;
    protected AccountFragment accountFragment;
    protected DealOrderFragment dealOrderFragment;
    protected NoInternet noInternetFragment;
    protected LimitedPriceFragment limitedPriceFragment;

	private LinearLayout footerLayout;
	/**
	 * Static and set in initViews; setContentLayout adds views to it only once it is non-null.
	 */
	private static FrameLayout contentFrame;

    /**
     * Set on every mode switch so the next limited-price tap builds a fresh fragment carrying the
     * new user type; cleared after one rebuild.
     */
    private boolean recreateLimitedPrice;
	TimeChangedReceiver timeChangedReceiver;
	
	/**
	 * Filled in onCreate with the country of the current configuration locale.
	 */
	public  static String systemCountry = "";

	/**
	 * Kept so onDestroy and the relogin dialogs can stop the same TimeService that was started.
	 */
	public Intent timeServiceIntent = null;

	/**
	 * Reassigned on each startHomePriceService call; the latest intent is the one used to stop the
	 * service.
	 */
	public Intent homePriceServiceIntent = null;
	/**
	 * Compared with "CLIENT" and "SALES"; any other value gets the client layout, with the home
	 * fragment and a visible footer.
	 */
	private String userType  = "";
	/**
	 * Last account shown in client mode; onAccountSelected compares against it to decide whether
	 * the home fragment must be rebuilt.
	 */
	private String selectedCustomerId = "";

	/**
	 * Read by WebBreakReceiver: a reconnect that arrives while paused defers the home re-click to
	 * onResume.
	 */
	boolean isPaused=false;

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; a second press
	 * within 2000 ms finishes the activity.
	 */
	private long lastBackPressTime=0;

	/**
	 * Static and written only by TimeChangedReceiver; every tab checks it before showing content.
	 */
	public  static  boolean  	isNetworkAvailable = true;
    /**
     * When true, the next home tap rebuilds the home fragment instead of reusing it, then clears
     * the flag.
     */
    public boolean needHomeRefresh = false;
    /**
     * Cleared by a web-break broadcast and set again only when that broadcast reports a successful
     * reconnect.
     */
    boolean isWebConnected = true;
	private FragmentManager fragmentManager;
	/**
	 * Shared by onClick, showLimitedPriceFragment and the mode switches; each path begins a new
	 * transaction here and commits it before returning.
	 */
	private FragmentTransaction transaction;
	private WebBreakReceiver webBreakReceiver;

	/**
	 * Created on first use and reused for every later disconnect.
	 */
	private LoadingDialog reconnectDialog;

	private boolean switchingFragments;

    public static boolean initialized = true;
    /**
     * Static request, set from outside this shown code; onResume switches to client mode once and
     * clears it.
     */
    public static boolean pendingClientMode;

	/**
	 * Set to the current activity in onCreate.
	 */
	public static BaseActivity instance;

	/**
	 * The back key is always consumed while the dialog is up, and it closes the dialog only once
	 * HomePriceService.priceConnected is true, so the user cannot leave it during a disconnect.
	 */
	private void showReconnectDialog() {
		if (reconnectDialog == null) {
			reconnectDialog = new LoadingDialog(this, 0, getResources().getString(R.string.conagain));
			reconnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (HomePriceService.priceConnected) {
							reconnectDialog.dismiss();
						}
						return true;
					}
					return false;
				}
			});

		}
		reconnectDialog.show();
	}

	/**
	 * Wraps the base context with the stored app language before the activity uses it, so
	 * resources resolve in that language.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		String appLanguage = AppLanguageUtils.getAppLanguage(newBase);
		Context context = AppLanguageUtils.attachBaseContext(newBase, appLanguage);
		super.attachBaseContext(context);
	}

	/**
	 * Must run before showInitialFragment and getDefaultFragment, which use homeTab and
	 * footerLayout.
	 */
	private void initViews() {
        contentFrame = findViewById(R.id.content);
		homeTab = findViewById(R.id.radioButton_home1);
		chartTab = findViewById(R.id.radioButton_chart1);
		storageTab = findViewById(R.id.radioButton_storage1);
		accountTab = findViewById(R.id.radioButton_account1);
		orderTab = findViewById(R.id.radioButton_order);
		limitedPriceTab = findViewById(R.id.radioButton_limitedprice1);
		footerLayout = findViewById(R.id.main_linearlayout_footer);

		homeTab.setOnClickListener(this);
		chartTab.setOnClickListener(this);
		storageTab.setOnClickListener(this);
		orderTab.setOnClickListener(this);
		accountTab.setOnClickListener(this);
		limitedPriceTab.setOnClickListener(this);
	}

	/**
	 * Returns the cached fragment when it exists. Footer visibility is set only when the fragment
	 * is first created, so a reused fragment leaves the footer as it is. The new home fragment
	 * gets isStart, isShow and isDialog all false.
	 */
	private Fragment getDefaultFragment() {
		if (userType.equals("CLIENT")) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isStart", false);
                bundle.putBoolean("isShow", false);
                bundle.putBoolean("isDialog", false);
                homeFragment.setArguments(bundle);
                homeFragment.setCustomerActionListener(this);
                footerLayout.setVisibility(View.VISIBLE);
            }
            return homeFragment;
        }else if(userType.equals("SALES")){
            if (customerFragment == null) {
				customerFragment = new CustomerFragmnt();
				customerFragment.setAccountSelectListener(this);
				footerLayout.setVisibility(View.GONE);
			}
            return customerFragment;
        }else{
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isStart", false);
                bundle.putBoolean("isShow", false);
                bundle.putBoolean("isDialog", false);
                homeFragment.setArguments(bundle);
                homeFragment.setCustomerActionListener(this);
                footerLayout.setVisibility(View.VISIBLE);
            }
            return homeFragment;

        }
	}

	/**
	 * 隐藏所有 fragment（复用 transaction）
	 */
	private void hideAllFragments(FragmentTransaction transaction) {
		if (customerFragment != null) {
			transaction.hide(customerFragment);
		}
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (chartFragment != null) {
			transaction.hide(chartFragment);
		}
		if (storageFragment != null) {
			transaction.hide(storageFragment);
		}
		if (accountFragment != null) {
			transaction.hide(accountFragment);
		}
		if (dealOrderFragment != null) {
			transaction.hide(dealOrderFragment);
		}
		if (limitedPriceFragment != null) {
			transaction.hide(limitedPriceFragment);
		}
		if (noInternetFragment != null) {
			transaction.hide(noInternetFragment);
		}
	}

	/**
	 * 初次进入，展示默认 fragment（复用 getDefaultFragment）
	 */
	private void showInitialFragment() {
		switchingFragments = false;
        recreateLimitedPrice = false;
		homeTab.setChecked(true);
		// The only place fragmentManager is assigned, so every other transaction path depends on
		// onCreate having reached this call.
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();

		Fragment f;
		if (isNetworkAvailable) {
			f = getDefaultFragment();
		} else {
			if (noInternetFragment == null) {
				noInternetFragment = new NoInternet();
			}
			f = noInternetFragment;
		}
		transaction.replace(R.id.content, f);
		transaction.commit();
	}

	/**
	 * 重新创建“主页”fragment 的实例（按用户类型区分参数）
	 */
	private void prepareHomeFragment() {
		if (userType.equals("CLIENT")) {
			homeFragment = new HomeFragment();
			Bundle b = new Bundle();
			b.putBoolean("isStart", false);
			b.putBoolean("isShow", true);
			b.putBoolean("isDialog", false);
			homeFragment.setArguments(b);
			homeFragment.setCustomerActionListener(this);
			footerLayout.setVisibility(View.VISIBLE);
		} else if(userType.equals("SALES")){
			customerFragment = new CustomerFragmnt();
			customerFragment.setAccountSelectListener(this);
			footerLayout.setVisibility(View.GONE);
		}else{
			homeFragment = new HomeFragment();
			Bundle b = new Bundle();
			b.putBoolean("isStart", false);
			b.putBoolean("isShow", true);
			b.putBoolean("isDialog", false);
			homeFragment.setArguments(b);
			homeFragment.setCustomerActionListener(this);
			footerLayout.setVisibility(View.VISIBLE);
		}

	}
	// ====== 注册时间变化广播 ======
	private void registerTimeReceiver() {
		timeChangedReceiver = new TimeChangedReceiver();
		// Only the custom action below is matched, and onReceive checks it again before reading
		// extras.
		IntentFilter timeFilter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		// Android 13+ 需要指定导出标志
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            registerReceiver(timeChangedReceiver, timeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timeChangedReceiver, timeFilter);
        }
	}

    /**
     * Run from onResume when pendingClientMode is set. Both branches build a new home fragment
     * with isStart, isShow and isDialog all true. When an old instance exists, its removal and the
     * new add share one commit. The customer id is taken from AppConfig.getAccount().
     */
    private void switchToClientMode() {
		userType = "CLIENT";
        AppConfig.setLoginMode(3);
        transaction = fragmentManager.beginTransaction();
        selectedCustomerId = AppConfig.getAccount();
        hideAllFragments(transaction);
        switchingFragments = true;
        recreateLimitedPrice = true;

        // 始终移除旧实例并重新创建
        if (homeFragment != null) {
            transaction.remove(homeFragment);
            homeFragment = new HomeFragment();
            Bundle b = new Bundle();
            b.putBoolean("isStart", true);
            b.putBoolean("isShow", true);
            b.putBoolean("isDialog", true);
            homeFragment.setArguments(b);
            homeFragment.setCustomerActionListener(this);
            transaction.add(R.id.content, homeFragment);
            transaction.show(homeFragment);
        } else {
            homeFragment = new HomeFragment();
            Bundle b = new Bundle();
            b.putBoolean("isStart", true);
            b.putBoolean("isShow", true);
            b.putBoolean("isDialog", true);
            homeFragment.setArguments(b);
            homeFragment.setCustomerActionListener(this);
            transaction.add(R.id.content, homeFragment);
            transaction.show(homeFragment);
        }

        transaction.commit();
        footerLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Relies on onClick having begun the transaction and queued hideAllFragments. A first-time
     * fragment is added without an explicit show because added fragments start visible. isVisible
     * reflects committed state, so a fragment already on screen is kept even when
     * recreateLimitedPrice is set. After a mode switch has hidden it, the next tap rebuilds it
     * with the new "usetype".
     */
    private void showLimitedPriceFragment() {
        if (limitedPriceFragment == null) {
            limitedPriceFragment = new LimitedPriceFragment();
            Bundle bundle = new Bundle();
            bundle.putString("usetype", userType);
            limitedPriceFragment.setArguments(bundle);
            transaction.add(R.id.content, limitedPriceFragment);
        } else {
            if (recreateLimitedPrice && !limitedPriceFragment.isVisible()) {
                recreateLimitedPrice = false;
                transaction.remove(limitedPriceFragment);
                limitedPriceFragment = new LimitedPriceFragment();
                Bundle bundle = new Bundle();
                bundle.putString("usetype", userType);
                limitedPriceFragment.setArguments(bundle);
                transaction.add(R.id.content, limitedPriceFragment);
            }
            transaction.show(limitedPriceFragment);
        }
    }

	// ====== 启动 Service ======
	private void startTimeService() {
		// From Android O on, the service is started with startForegroundService.
		timeServiceIntent = new Intent(this, TimeService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(timeServiceIntent);
		} else {
			startService(timeServiceIntent);
		}
	}

	private void registerWebBreakReceiver() {
		// WebBreakReceiver handles all four actions below, branching on the intent action.
		webBreakReceiver = new WebBreakReceiver();

		IntentFilter webBreakFilter = new IntentFilter();
		webBreakFilter.addAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
		webBreakFilter.addAction("com.hui.androidtrade.outlines");
		webBreakFilter.addAction("com.hui.androidtrade.reconnection");
		webBreakFilter.addAction("com.hui.androidtrade.relogin");
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(webBreakReceiver, webBreakFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(webBreakReceiver, webBreakFilter);
        }
	}

	/**
	 * 切换到客户列表（销售模式）
	 * @param fragment
	 */
	@Override
	public void onCustomerSelected(HomeFragment fragment) {
		// The customer list is created once and reused. The home fragment is only hidden, so
		// picking the same customer again lets onAccountSelected show the existing instance.
		// Starting HomePriceService again delivers a new start command to it.
		footerLayout.setVisibility(View.GONE);
		userType = "SALES";
		switchingFragments = true;
        recreateLimitedPrice = true;
		AppConfig.enterSalesMode();
		transaction = fragmentManager.beginTransaction();
		hideAllFragments(transaction);
		if(customerFragment == null){
			customerFragment = new CustomerFragmnt();
			customerFragment.setAccountSelectListener(this);
			transaction.add(R.id.content, customerFragment);
		}
		transaction.show(customerFragment);
		transaction.commit();
		startHomePriceService();
	}

	/**
	 * 客户账号被选中
	 * @param fragmnt
	 * @param custSelected
	 */
	@Override
	public void onAccountSelected(CustomerFragmnt fragmnt, String custSelected) {
		// Three cases. If A is shown and the user picks B, the home fragment is removed and
		// rebuilt for B. If A is picked again, the existing fragment is shown. If there is no home
		// fragment yet, one is created for the pick. Every case commits and restarts the price
		// service. custSelected must be non-null because equals is called on it.
		footerLayout.setVisibility(View.VISIBLE);
		userType = "CLIENT";
		AppConfig.setLoginMode(3);
		transaction = fragmentManager.beginTransaction();
		hideAllFragments(transaction);
		switchingFragments = true;
        recreateLimitedPrice = true;
		if (!custSelected.equals(selectedCustomerId) && homeFragment != null) {
			AppConfig.setCurrentAccount(custSelected);
			selectedCustomerId = custSelected;

			transaction.remove(homeFragment);
			homeFragment = new HomeFragment();
			Bundle b = new Bundle();
			b.putBoolean("isStart", true);
			b.putBoolean("isShow", true);
			b.putBoolean("isDialog", true);
			homeFragment.setArguments(b);
			homeFragment.setCustomerActionListener(this);
			transaction.add(R.id.content, homeFragment);
			transaction.show(homeFragment);
			transaction.commit();
			startHomePriceService();
		} else if (homeFragment != null) {
			transaction.show(homeFragment);
			transaction.commit();
			startHomePriceService();
		} else {
			AppConfig.setCurrentAccount(custSelected);
            selectedCustomerId = custSelected;
			homeFragment = new HomeFragment();
			Bundle b = new Bundle();
			b.putBoolean("isStart", true);
			b.putBoolean("isShow", true);
			b.putBoolean("isDialog", true);
			homeFragment.setArguments(b);
			homeFragment.setCustomerActionListener(this);
			transaction.add(R.id.content, homeFragment);
			transaction.show(homeFragment);
			transaction.commit();
			startHomePriceService();
			
		}
	}

	public void applyDensity() {
		// Called in onCreate before setContentView.
		Density.setDefault(this);
	}

	// 启动HomePriceService
	public void startHomePriceService() {
		// From Android O on, uses startForegroundService; earlier versions use startService.
		homePriceServiceIntent = new Intent(this,
				HomePriceService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(homePriceServiceIntent);
		} else {
			startService(homePriceServiceIntent);
		}
	}

	@Override
	public void onClick(View v) {
		// 按ID分支处理
		switch (v.getId()) {
		case R.id.radioButton_home1:
			transaction = fragmentManager.beginTransaction();
			// 隐藏所有fragment
			hideAllFragments(transaction);
			if (! isNetworkAvailable || ! isWebConnected) {
				if (noInternetFragment == null){
                    noInternetFragment = new NoInternet();
                    transaction.add(R.id.content, noInternetFragment);
                }
                transaction.show(noInternetFragment);
			}else {
                // In sales mode the customer list is shown as is. Otherwise the old home fragment
                // is removed and replaced by the one prepareHomeFragment builds. The flag is
                // cleared so the rebuild happens once.
                if (needHomeRefresh) {
                    if (userType.equals("SALES")) {
                        transaction.show(getDefaultFragment());
                    }else{
                        transaction.remove(homeFragment);
                        prepareHomeFragment();
                        transaction.add(R.id.content, homeFragment); // 只在内容区域添加fragment
                        transaction.show(homeFragment);
                    }
                    needHomeRefresh = false;
                }else {
                    // After an offline start the default fragment is new here and not yet added.
                    Fragment home = getDefaultFragment();
                    if (!home.isAdded()) {
                        transaction.add(R.id.content, home);
                    }
                    transaction.show(home);
                }
			}
			break;

		case R.id.radioButton_chart1:
			transaction = fragmentManager.beginTransaction();
			hideAllFragments(transaction);
			if (!isNetworkAvailable || !isWebConnected) {
				if (noInternetFragment == null) {
					noInternetFragment = new NoInternet();
					transaction.add(R.id.content, noInternetFragment);
				} else {
					transaction.show(noInternetFragment);
				}

			}else{
				// The chart fragment is created once and kept; a newly added fragment is already
				// visible, so only the reuse path calls show.
				if (chartFragment == null) {
					chartFragment = new ChartFragment();
					transaction.add(R.id.content,chartFragment);
				} else {
					transaction.show(chartFragment);
				}

			}
			break;
		case R.id.radioButton_limitedprice1:
			transaction = fragmentManager.beginTransaction();
			hideAllFragments(transaction);
			if (! isNetworkAvailable || ! isWebConnected) {
				if (noInternetFragment == null){
					noInternetFragment = new NoInternet();
					transaction.add(R.id.content, noInternetFragment);
				} else {
					transaction.show(noInternetFragment);
				}
			}else{
				showLimitedPriceFragment();
			}
			break;
		// Storage, account and order share one pattern: tapping while the fragment is visible
		// breaks out with nothing queued, so the commit after the switch runs on an empty
		// transaction. Otherwise every other fragment is hidden and a new instance replaces the
		// old one, so these tabs reload on each tap.
		case R.id.radioButton_storage1:
			transaction = fragmentManager.beginTransaction();
			if (! isNetworkAvailable || ! isWebConnected) {
				hideAllFragments(transaction);
				if (noInternetFragment == null){
					noInternetFragment = new NoInternet();
					transaction.add(R.id.content, noInternetFragment);
				} else {
					transaction.show(noInternetFragment);
				}
			}else {
				if (storageFragment == null) {
					hideAllFragments(transaction);
					storageFragment = new StorageFragment();
				}else if (storageFragment.isVisible()){
					break;
				}else{
					hideAllFragments(transaction);
					transaction.remove(storageFragment);
					storageFragment = new StorageFragment();
				}
				transaction.add(R.id.content,storageFragment);
				transaction.show(storageFragment);
			}
			break;

		// Same rebuild-on-each-tap pattern as storage.
		case R.id.radioButton_account1:
			transaction = fragmentManager.beginTransaction();
			if (!isNetworkAvailable || !isWebConnected) {
				hideAllFragments(transaction);
				if (noInternetFragment == null){
					noInternetFragment = new NoInternet();
					transaction.add(R.id.content, noInternetFragment);
				} else {
					transaction.show(noInternetFragment);
				}
			}else {
				if (accountFragment == null) {
					hideAllFragments(transaction);
					accountFragment = new AccountFragment();
				}else if (accountFragment.isVisible()){
					break;
				}else{
					hideAllFragments(transaction);
					transaction.remove(accountFragment);
					accountFragment = new AccountFragment();
				}
				transaction.add(R.id.content,accountFragment);
				transaction.show(accountFragment);
			}
			break;

		// Same rebuild-on-each-tap pattern as storage.
		case R.id.radioButton_order:
			transaction = fragmentManager.beginTransaction();
			if (!isNetworkAvailable || !isWebConnected) {
				hideAllFragments(transaction);
				if (noInternetFragment == null) {
					noInternetFragment = new NoInternet();
					transaction.add(R.id.content, noInternetFragment);
				} else {
					transaction.show(noInternetFragment);
				}
			}else {
				if (dealOrderFragment == null) {
					hideAllFragments(transaction);
					dealOrderFragment = new DealOrderFragment();
				}else if (dealOrderFragment.isVisible()){
					break;
				}else{
					hideAllFragments(transaction);
					transaction.remove(dealOrderFragment);
					dealOrderFragment = new DealOrderFragment();
				}
				transaction.add(R.id.content,dealOrderFragment);
				transaction.show(dealOrderFragment);
			}
			break;
		default:

			break;
		}
		// 提交事务
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		TimeService.serviceStartPending = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		applyDensity();
		setContentView(R.layout.main);

		// Read from the launching intent's "usertype" extra.
		userType = getIntent().getStringExtra("usertype");
		systemCountry = this.getResources().getConfiguration().locale.getCountry();
		// Logs the locale country and the user type received.
		System.out.println("获取到的系統語言--------------" + systemCountry + "   userType  = " + userType);

		// 注册时间广播
		registerTimeReceiver();

		registerWebBreakReceiver();

		startHomePriceService();

		startTimeService();

		initViews();

		showInitialFragment();

		// Registered with AppManager here and removed again in onDestroy.
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * Adds an extra view to the content frame, which does nothing until initViews has found it.
	 */
	public void setContentLayout(View layout) {
        if (contentFrame != null) {
			contentFrame.addView(layout);
		}
	}

	/**
	 *  创建选项菜单时调用，添加菜单项
	 */
		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Adds two items with ids 1 and 2; onOptionsItemSelected returns false, so selections
			// are not handled here.
			menu.add(0, 1, 0, getResources().getString(R.string.baseActivity01));
			menu.add(0, 2, 0, getResources().getString(R.string.baseActivity02));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Unregisters both receivers and stops both services, using the intents stored when
		// onCreate started them.
		super.onDestroy();
		System.out.println("Activity----> 关闭了");
		// 取消注册广播
		unregisterReceiver(timeChangedReceiver);
		unregisterReceiver(webBreakReceiver);

		// 关闭后台线程服务
		stopService(homePriceServiceIntent);

		stopService(timeServiceIntent);

		AppManager.getAppManager().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽Menu键
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is swallowed, so the options menu is not opened from the hardware key.
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A press at 10000 ms shows the toast and stores 10000. The next press at 11500 gives
			// 1500, which is not over 2000, so the activity finishes. If that press came at 13000
			// instead, 3000 is over 2000, so the toast shows again.
			if (System.currentTimeMillis() - lastBackPressTime>2000) {
				Toast.makeText(getApplicationContext(), R.string.exit, Toast.LENGTH_SHORT)
				.show();
				lastBackPressTime=System.currentTimeMillis();
			} else {

                finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves menu selections unhandled by this activity.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebBreakReceiver reads this flag to decide whether to re-click home now or wait for
		// onResume.
		isPaused = true;
	}

    /**
     * Set on every successful reconnect, even when the activity is not paused, so the next
     * onResume re-clicks the home tab once.
     */
    boolean reclickHomeOnResume = false;
	@Override
	protected void onResume() {

		// The home re-click runs before any pending client-mode switch, and both run before
		// super.onResume.
		isPaused = false;

        if (reclickHomeOnResume) {
            homeTab.performClick();
            reclickHomeOnResume = false;
        }
        if (pendingClientMode) {
            switchToClientMode();
            pendingClientMode = false;
        }
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// ====== 广播接收器类 ======
	class TimeChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				String internet = extras.getString("internet");
				if (internet.equals("false")) {
					isNetworkAvailable = false;
					transaction = fragmentManager.beginTransaction();
					hideAllFragments(transaction);
					if (noInternetFragment == null) {
						noInternetFragment = new NoInternet();
						transaction.add(R.id.content,noInternetFragment);
					}else{
						transaction.show(noInternetFragment);
					}
					transaction.commitAllowingStateLoss();
				}else if (internet.equals("true")) {
					isNetworkAvailable = true;
				}

			}
		}
	}

	/**
	 * Receives the web-break, offline, reconnection and relogin actions registered in
	 * registerWebBreakReceiver.
	 */
	class WebBreakReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the network is available, the reconnect dialog is shown first, so
			// reconnectDialog is non-null in the success branch. The isCintOk extra then closes
			// it, restores both connection flags and redisplays the home tab.
			if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
				isWebConnected = false;
				Mylog.myLog("  baseactivity    WebBreakReceiver==");

				if (isNetworkAvailable) {
					Mylog.myLog("  baseactivity    WebBreakReceiver= 连接断开，正在打开重连窗口");
					showReconnectDialog();
				}

				if (intent.getBooleanExtra("isCintOk", false) && isNetworkAvailable) {
					Mylog.myLog("  baseactivity    WebBreakReceiver= 重连接成功，正在关闭重连窗口");
					reconnectDialog.cancel();
					isWebConnected = true;
                    reclickHomeOnResume = true;
					HomePriceService.priceConnected = true;
					// 未暂停时立即切换，否则在 onResume 时重新切换
					if (!isPaused) {
						homeTab.performClick();
					}
				}
			}else if (intent.getAction().equals("com.hui.androidtrade.outlines")) {
				// Stops the price and chart services and shows a non-cancelable dialog. Its button
				// opens LoginActivity, stops TimeService and finishes this activity.
				TimeService.skipAppExit = true;
				stopService(homePriceServiceIntent);
				Intent chartintent=new Intent(BaseActivity.this, ChartRefreshService.class);
				stopService(chartintent);
				final AlertDialog reloginAlertDialog;
				reloginAlertDialog = new AlertDialog.Builder(BaseActivity.this)
						.setTitle(R.string.out_line_title)
						.setMessage(R.string.out_line)
						.setPositiveButton(R.string.out_line_know,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										Intent intent=new Intent(BaseActivity.this,LoginActivity.class);
										startActivity(intent);
										stopService(timeServiceIntent);
										finish();
										dialog.cancel();
									}
								}).create();
				reloginAlertDialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失
				reloginAlertDialog.setCancelable(false);//设置返回键无法点击
				reloginAlertDialog.show();
			}else if (intent.getAction().equals("com.hui.androidtrade.relogin")) {
				// Follows the same shutdown and LoginActivity path as the offline action, with a
				// different title and message.
				TimeService.skipAppExit = true;
					// 关闭HomePriceService
					stopService(homePriceServiceIntent);
                    Intent chartintent=new Intent(BaseActivity.this, ChartRefreshService.class);
                    stopService(chartintent);
					final AlertDialog reloginAlertDialog;
					reloginAlertDialog = new AlertDialog.Builder(BaseActivity.this)
							.setTitle(R.string.notification_title)
							.setMessage(R.string.relogin)
							.setPositiveButton(R.string.out_line_know,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int which) {
											Intent intent=new Intent(BaseActivity.this,LoginActivity.class);
											startActivity(intent);
											stopService(timeServiceIntent);
											finish();
											dialog.cancel();
										}
									}).create();
					reloginAlertDialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失
					reloginAlertDialog.setCancelable(false);//设置返回键无法点击
					reloginAlertDialog.show();
			}
		}
	}
}
