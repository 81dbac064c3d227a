/*
 * Screen for placing or editing a limit order. Picking a product parses its lot steps and price
 * config, and choosing buy or sell derives a default order price plus stop-loss and take-profit
 * seeds from the live quote. Step buttons then nudge each price by one tick. Submitting builds the
 * order JSON, opens a WebSocket that sends it on connect, and the reply travels through the
 * main-thread handler into a result dialog. In edit mode a chain of posted runnables restores the
 * product, side, duration and remaining fields in order.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;
import config.AppConfig;
import dialog.LoadingDialog;
import http.HttpHeader;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.math.BigDecimal;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LimitedAddActivity extends TimeActivity {
	/**
	 * The '#' pattern drops trailing zeros, keeping up to 11 fraction digits, so lot steps show as
	 * "1" or "0.5".
	 */
	private static final DecimalFormat trimmedFormat = new DecimalFormat("###################.###########");

	private LinearLayout priceRangeLayout;
	private LinearLayout pursuitLayout;
	private LinearLayout limitRangeLayout;
	private TextView multipleText;
	private TextView productIdText;
	private TextView nowPriceText;
	EditText orderPriceInput;
	private TextView timeText;
	private TextView userIdText;

	RadioGroup buySellGroup;
	RadioGroup dealTypeGroup;

	Spinner productSpinner;
	private Spinner sellSpinner;
	private Spinner amountSpinner;
	Spinner validitySpinner;

	private Button orderLeftButton;
	private Button orderRightButton;
	private Button limitLeftButton;
	private Button limitRightButton;
	private Button stopLeftButton;
	private Button stopRightButton;

	EditText stopLossInput;
	EditText stopProfitInput;

	private Button backButton;
	private Button presentButton;

	CheckBox profitCheck;
	CheckBox stopLossCheck;
	private String stopPriceRange;
	private TextView stopRangeText;
	private String limitPriceRange;
	private TextView limitRangeText;
	private double limitPrice;
	private double orderPrice;
	private double stopPrice;
	private double buyPrice;
	private double sellPrice;

	/**
	 * Seed for the stop-loss box: one config[0] step on the losing side of the order price.
	 */
	private double anchorPrice;
	/**
	 * Seed for the take-profit box: one config[0] step on the winning side of the order price.
	 */
	private double counterPrice;

	List priceLists;
	String[] productNames;
	private ArrayAdapter productAdapter;
	String[] sellBuyOptions;
	private ArrayAdapter sellBuyAdapter;

	String[] validityOptions;
	ArrayAdapter validityAdapter;

	private LoadingDialog loadingDialog;
	/**
	 * Created on the main thread, so socket replies posted here are handled on the UI thread;
	 * 0x1210 equals 4624, the code the socket listener sends.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0x1210) {
				System.out.println("msg.obj.toString()" + msg.obj.toString());
				handleOrderResult(msg.obj.toString());
			}
		}
	};
	String orderJson;
	private String ccyPairId;

	String[] priceParts;
	String[] lotOptions;
	int lotsIndex = 0;
	ArrayAdapter lotsAdapter;
	private Button lotsLeftButton;
	private Button lotsRightButton;
	EditText lotsInput;
	WebSocketClient socketClient;
	private String[] productConfig;
	int orderType;
	PriceDao priceRepository;
	ChartIdGenerator tradeConfig;
	PriceReceiver priceReceiver;
	String orderNo;
	int buySell;
	String selectedPriceList;
	public int pursuitMode = 0;
	private boolean rangeEnabled;
	private boolean stopLossEnabled;
	private boolean profitEnabled;
	private boolean isEdit;
	private String selectedAmount;
	/**
	 * "1" matches validity position 0, the spinner's initial item.
	 */
	private String validityCode = "1";

	/**
	 * Updates the clock and, once a side has been chosen, the current quote and the allowed stop
	 * and limit ranges.
	 */
	class PriceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(action)) {
				String time = intent.getExtras().getString("time");
				timeText.setText(time);
			} else if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(action)) {
				// rangeEnabled is set only by the buy/sell listener, and productConfig and
				// decimalDigits come from refreshPrices, so ranges appear only after a product and
				// a side exist.
				if (rangeEnabled) {
					String price = priceRepository.getPriceString(selectedPriceList);
					String[] prices = price.split(",");
					double points = Double.parseDouble(productConfig[0]);
					if (buySell == 1) {
						System.out.println("onMessage: PRICE_CHANGED_ACTION  $price = " + prices[1] + " $buyPrice = " + buyPrice);
						nowPriceText.setText(prices[1]);
						double pr = Double.parseDouble(prices[1]);
						// Buy example: quote 1.2000, config[0]=10, config[1]=4 gives stop range
						// 1.2010~1.3800 (quote ×1.15); with config[3]=20 the limit range is
						// 1.0200~1.1980.
						String stopLow = formatPrice(pr + points / Math.pow(10, Integer.parseInt(productConfig[1])), decimalDigits);
						String stopHigh = formatPrice(pr * 1.15, decimalDigits);
						String limitLow = pr * 0.85 + "";
						String limitHigh = pr - Double.parseDouble(productConfig[3]) / Math.pow(10, Integer.parseInt(productConfig[1])) + "";

						stopPriceRange = stopLow + "~" + stopHigh;
						limitPriceRange = formatPrice(Double.parseDouble(limitLow), decimalDigits) + "~" + formatPrice(Double.parseDouble(limitHigh), decimalDigits);
					} else {
						nowPriceText.setText(prices[0]);
						double pr = Double.parseDouble(prices[0]);
						// Sell mirrors buy: stop runs from quote ×0.85 up to one config[0] step
						// below the quote, limit from config[3] steps above the quote up to ×1.15.
						String stopLow = formatPrice(pr * .85, decimalDigits);
						String stopHigh = formatPrice(pr - points / Math.pow(10, Integer.parseInt(productConfig[1])), decimalDigits);
						stopPriceRange = stopLow + "~" + stopHigh;
						double limitLow = pr + Double.parseDouble(productConfig[3]) / Math.pow(10, Integer.parseInt(productConfig[1]));
						String limitHigh;
						limitHigh = pr * 1.15 + "";
						limitPriceRange = formatPrice(limitLow, decimalDigits) + "~" + formatPrice(Double.parseDouble(limitHigh), decimalDigits);
					}

					limitRangeText.setText(limitPriceRange);
					stopRangeText.setText(stopPriceRange);
					System.out.println("onMessage: PRICE_CHANGED_ACTION  $limitPriceRange = " + limitPriceRange + " $stopPriceRange = " + stopPriceRange);

				}
			}

		}

	}

	private void registerPriceReceiver() {
		priceReceiver = new PriceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		filter.addAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		// The export flag is passed only where the API accepts it (33 and up); with it the
		// receiver takes only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(priceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(priceReceiver, filter);
		}
	}

	List requestHeaders;

	/**
	 * Posting defers the work until the spinner's queued layout has run. A value not in the
	 * adapter leaves the selection as it is, but onSelected still runs, so edit chains always
	 * continue.
	 */
	final void selectSpinnerItem(final Spinner spinner, final ArrayAdapter adapter, final String value, final Runnable onSelected) {
		spinner.post(new Runnable() {
			@Override
			public void run() {
				int position = adapter.getPosition(value);
				if (position >= 0) {
					spinner.setSelection(position, false);
				}
				if (onSelected != null) {
					onSelected.run();
				}
			}
		});
	}

	/**
	 * The dialog cancels itself after 8 seconds if no reply has dismissed it first; each call
	 * starts a new timer thread.
	 */
	private void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.CustomProgressDialog);
		}
		this.loadingDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(8000L);
					if (LimitedAddActivity.this.loadingDialog.isShowing()) {
						LimitedAddActivity.this.loadingDialog.cancel();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Opens a new client on every submit; orderJson must already be built because onConnect sends
	 * it as the first frame.
	 */
	private void connectSocket() {
		try {
			String uri = AppConfig.getServerUrl() + AppConfig.getSocketPath();
			this.socketClient = new WebSocketClient(URI.create(uri), new WebSocketClient.Listener() {
				public void onMessage(String text) {
					System.out.println("onMessage: " + text);
					Message message = new Message();
					message.obj = text;
					// 4624 is 0x1210, the code messageHandler dispatches to handleOrderResult.
					message.what = 4624;
					LimitedAddActivity.this.messageHandler.sendMessage(message);
				}

				public void onMessage(byte[] data) {
				}

				public void onConnect() {
					System.out.println("onOpen");
					System.out.println("我连接了ma ?" + LimitedAddActivity.this.orderJson);
					LimitedAddActivity.this.socketClient.send(LimitedAddActivity.this.orderJson);
					System.out.println("发送保存信息");
				}

				public void onDisconnect(int code, String reason) {
					System.out.println("onDisconnect");
				}

				public void onError(Exception error) {
					System.out.println("onError");
				}
			}, this.requestHeaders);
			this.socketClient.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"message":{"InsertResult":...}}. Result 100 shows the success message as type 0;
	 * any other code is looked up with a "4" or "3" prefix depending on AppConfig, so result "7"
	 * becomes key "47" or "37", shown as type 1. Replies that fail to parse show nothing.
	 */
	private void handleOrderResult(String data) {
			ChartIdGenerator tradeConfig = new ChartIdGenerator(LimitedAddActivity.this);
			try {
				JSONObject jsonObject = new JSONObject(data);
				JSONObject message = jsonObject.getJSONObject("message");
				if (Integer.parseInt(message.getString("InsertResult")) == 100) {
					loadingDialog.dismiss();
					showResultDialog(tradeConfig.getErrorMessage("100"), 0);
				} else {
					if (AppConfig.isAlternateCodeSet()) {
						showResultDialog(tradeConfig.getErrorMessage("4" + message.getString("InsertResult")), 1);
					} else {
						showResultDialog(tradeConfig.getErrorMessage("3" + message.getString("InsertResult")), 1);
					}
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
	}

	/**
	 * Edit mode starts by selecting the order's product; EditPrefillRunnable runs after that
	 * selection, and it chains on to the duration and the remaining fields.
	 */
	private void applyEditMode() {
		Intent intent = this.getIntent();
		final Bundle bundle = intent.getBundleExtra("limit");
		this.isEdit = bundle.getBoolean("isEdit", false);
		if (isEdit) {
			final Runnable editRunnable = new EditPrefillRunnable(this, bundle);
			String productName = bundle.getString("productName");
			selectSpinnerItem(productSpinner, productAdapter, productName, editRunnable);
		}
	}

	/**
	 * Splits an underscore list whose last part is the contract multiple; each earlier part
	 * divided by it becomes a lot step. For "10_20_50_10" the steps are "1","2","5" and the label
	 * reads "×10". Called on every product selection, so the step listeners and adapter are
	 * replaced each time.
	 */
	public void parseProductConfig(String config) {
		priceParts = config.split("_");
		lotOptions = new String[priceParts.length - 1];
		for (int i1 = 0; i1 < priceParts.length - 1; i1++) {
			// Going through String.valueOf of the float keeps the BigDecimal at the float's short
			// decimal form, e.g. 0.5 rather than a long binary expansion.
			BigDecimal value = new BigDecimal(String.valueOf(Float.parseFloat(priceParts[i1]) / Integer.parseInt(priceParts[(priceParts.length - 1)])));
			lotOptions[i1] = trimmedFormat.format(value);
		}
		multipleText.setText("×" + priceParts[(priceParts.length - 1)]);
		// A lot step chosen on a product with more options stays within this product's options.
		lotsIndex = Math.max(0, Math.min(lotsIndex, lotOptions.length - 1));
		if (lotOptions.length > 0) {
			lotsInput.setText(lotOptions[lotsIndex]);
		}
		lotsLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Stepping stops at the first option instead of wrapping.
				lotsIndex--;
				if (lotsIndex < 0) {
					lotsIndex = 0;
					lotsInput.setText(lotOptions[lotsIndex]);
				} else {
					lotsInput.setText(lotOptions[lotsIndex]);
				}
			}
		});
		lotsRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Stepping stops at the last option instead of wrapping.
				lotsIndex++;
				if (lotsIndex > lotOptions.length - 1) {
					lotsIndex = (lotOptions.length - 1);
					lotsInput.setText(lotOptions[lotsIndex]);
				} else {
					lotsInput.setText(lotOptions[lotsIndex]);
				}
			}
		});
		lotsAdapter = new ArrayAdapter(this, R.layout.limited_spinner, lotOptions);
		amountSpinner.setAdapter(lotsAdapter);
		amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the raw config part, not the divided lot step shown to the user.
				selectedAmount = priceParts[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	int resultType = 0;

	/**
	 * resultType is kept in a field because the button listener reads it after this method
	 * returns; only type 0 (success) closes the socket and the screen, while errors leave the form
	 * for another try.
	 */
	protected void showResultDialog(String message, int type) {
		resultType = type;
		// Null or empty messages fall back to the generic error string.
		if (message == null || message.equals("")) {
			message = getResources().getString(R.string.otherError);
			System.out.println("message:" + message);
		}
		System.out.println("添加限价单的错误信息： " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(type == 0 ? R.string.MyApplication02 : R.string.AppException01);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int which) {
				if (resultType == 0) {
					LimitedAddActivity.this.socketClient.disconnect();
					LimitedAddActivity.this.finish();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * productNames lines up index for index with priceLists; the product spinner listener relies
	 * on this to map a position back to a price list.
	 */
	public void loadPriceLists() {
		{
			validityOptions = getResources().getStringArray(R.array.validity);
			sellBuyOptions = getResources().getStringArray(R.array.sellbuy);
			priceLists = new ArrayList();
			priceRepository = new PriceDao(this);
			tradeConfig = new ChartIdGenerator(this);
			priceLists = priceRepository.getSelectedPriceLists();
			productNames = new String[priceLists.size()];
			for (int j = 0; j < priceLists.size(); j++) {
				// CN prefers the Chinese name and falls back to the plain name when it is null;
				// countries other than CN, TW and HK always use the plain name.
				if (BaseActivity.systemCountry.equals("CN")) {
					if (((PriceList) priceLists.get(j)).getPricelistNameCH() != null) {
						productNames[j] = ((PriceList) priceLists.get(j)).getPricelistNameCH();
					} else {
						productNames[j] = ((PriceList) priceLists.get(j)).getPricelistName();
					}
				} else if (BaseActivity.systemCountry.equals("TW")
						|| BaseActivity.systemCountry.equals("HK")) {
					if (((PriceList) priceLists.get(j)).getPricelistNameCH() != null) {
						productNames[j] = ((PriceList) priceLists.get(j)).getPricelistNameHK();
					} else {
						productNames[j] = ((PriceList) priceLists.get(j)).getPricelistName();
					}
				} else {
					productNames[j] = ((PriceList) priceLists.get(j)).getPricelistName();
				}
			}
		}
	}

	/**
	 * The price string is comma separated: index 1 feeds the buy side and index 0 the sell side.
	 * The config string is underscore separated: [1] is the power of ten dividing the offsets, [2]
	 * the display decimals, [3] the order-price offset and [0] the stop/limit offset.
	 */
	public void refreshPrices(String config) {
		String priceString = priceRepository.getPriceString(this.selectedPriceList);
		String[] prices = priceString.split(",");
		this.productConfig = tradeConfig.getPriceConfig(selectedPriceList).split("_");
		decimalDigits = Integer.parseInt(productConfig[2]);
		System.out.println("mantisssa : " + decimalDigits);
		// Buy example: quote 1.2000, config "10_4_4_20" gives order 1.2000 − 20/10^4 = 1.1980,
		// stop seed 1.1970 and limit seed 1.1990.
		if (buySell == 1) {
			String price = prices[1];
			nowPriceText.setText(price);
			buyPrice = Double.parseDouble(price);
			orderPrice = buyPrice - Double.parseDouble(productConfig[3])
					/ Math.pow(10, Integer.parseInt(productConfig[1]));
			stopPrice = orderPrice - Double.parseDouble(productConfig[0]) / Math.pow(10, Integer.parseInt(productConfig[1]));
			anchorPrice = stopPrice;
			counterPrice = orderPrice + Double.parseDouble(productConfig[0]) / Math.pow(10, Integer.parseInt(productConfig[1]));
		} else {
			String price = prices[0];
			nowPriceText.setText(price);
			// Sell example with the same config and quote 1.2000: order 1.2020, stop seed 1.2030
			// and limit seed 1.2010.
			sellPrice = Double.parseDouble(price);
			orderPrice = sellPrice + Double.parseDouble(productConfig[3])
					/ Math.pow(10, Integer.parseInt(productConfig[1]));
			stopPrice = orderPrice + Double.parseDouble(productConfig[0]) / Math.pow(10, Integer.parseInt(productConfig[1]));
			anchorPrice = stopPrice;
			counterPrice = orderPrice - Double.parseDouble(productConfig[0]) / Math.pow(10, Integer.parseInt(productConfig[1]));
		}
		limitPrice = counterPrice;
		System.out.println("morderPrice" + orderPrice);
		orderPriceInput.setText(this.formatPrice(this.orderPrice, decimalDigits));

	}

	/**
	 * Moves the price by one unit at the (decimalDigits−1)th decimal: with 5 digits, 1.23450 →
	 * 12345.0 − 1 → 1.2344.
	 */
	public double minusTick(double price) {
		double temp = price * Math.pow(10, decimalDigits - 1);
		temp = (temp - 1) / Math.pow(10, decimalDigits - 1);
		System.out.println(temp);
		return temp;
	}

	/**
	 * Same scale as minusTick, upward: with 5 digits, 1.23450 becomes 1.2346.
	 */
	public double plusTick(double price) {
		double temp = price * Math.pow(10, decimalDigits - 1);
		temp = (temp + 1) / Math.pow(10, decimalDigits - 1);
		System.out.println(temp);
		return temp;
	}

	/**
	 * Builds a pattern of "0." followed by one zero per decimal, so 3 decimals turn 1.5 into
	 * "1.500"; the pattern is also kept in priceFormat.
	 */
	public String formatPrice(double price, int decimals) {
		String format1 = "";
		for (int i = 0; i < decimals; i++) {
			format1 = format1 + "0";
		}
		format1 = "0." + format1;
		priceFormat = new DecimalFormat(format1);
		return priceFormat.format(price);
	}

	private DecimalFormat priceFormat;
	/**
	 * Default display precision until refreshPrices reads config[2].
	 */
	private int decimalDigits = 5;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limitedadd_main);

		this.requestHeaders = Arrays.asList(new HttpHeader[] { new HttpHeader("Cookie", "session=abcd") });

		// Must run before the adapters below, which read productNames, sellBuyOptions and
		// validityOptions.
		loadPriceLists();

		multipleText = (TextView) findViewById(R.id.multiple);
		productIdText = (TextView) findViewById(R.id.product_ID);
		nowPriceText = (TextView) findViewById(R.id.now_Price);
		productSpinner = (Spinner) findViewById(R.id.product_spinner);
		orderPriceInput = (EditText) findViewById(R.id.orderPrice);
		timeText = (TextView) findViewById(R.id.app_time);
		userIdText = (TextView) findViewById(R.id.user_id);
		sellSpinner = (Spinner) findViewById(R.id.sell_spinner);
		amountSpinner = (Spinner) findViewById(R.id.amount_spinner);
		validitySpinner = (Spinner) findViewById(R.id.validity_spinner);
		orderLeftButton = (Button) findViewById(R.id.order_left);
		orderRightButton = (Button) findViewById(R.id.order_right);
		limitLeftButton = (Button) findViewById(R.id.limited_left);
		limitRightButton = (Button) findViewById(R.id.limited_right);
		stopLeftButton = (Button) findViewById(R.id.stop_left);
		stopRightButton = (Button) findViewById(R.id.stop_right);
		stopLossInput = (EditText) findViewById(R.id.stoplossprice);
		stopProfitInput = (EditText) findViewById(R.id.stopProfitprice);
		backButton = (Button) findViewById(R.id.news_backButton);
		presentButton = (Button) findViewById(R.id.present);

		profitCheck = (CheckBox) findViewById(R.id.Profit_check);
		stopLossCheck = (CheckBox) findViewById(R.id.loss_check);
		stopRangeText = (TextView) findViewById(R.id.tv_stop_price_range);
		limitRangeText = (TextView) findViewById(R.id.tv_limit_price_range);
		lotsLeftButton = (Button) findViewById(R.id.btn_lots_left);
		lotsRightButton = (Button) findViewById(R.id.btn_lots_right);
		lotsInput = (EditText) findViewById(R.id.et_lots);
		buySellGroup = (RadioGroup) findViewById(R.id.rg_buy_sell);
		dealTypeGroup = (RadioGroup) findViewById(R.id.rg_deal_type);
		priceRangeLayout = (LinearLayout) findViewById(R.id.ll_price_range);
		pursuitLayout = (LinearLayout) findViewById(R.id.ll_pursuit_price_range);
		limitRangeLayout = (LinearLayout) findViewById(R.id.ll_limit_price_range);

		userIdText.setText(AppConfig.getUserId());
		pursuitMode = AppConfig.getPursuitMode();

		registerPriceReceiver();

		this.productAdapter = new ArrayAdapter(this, R.layout.limited_spinner, this.productNames);
		this.sellBuyAdapter = new ArrayAdapter(this, R.layout.limited_spinner, this.sellBuyOptions);
		this.validityAdapter = new ArrayAdapter(this, R.layout.limited_spinner, this.validityOptions);

		this.productSpinner.setAdapter(productAdapter);
		this.productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Changing product clears both boxes, so stop and limit are re-seeded from the new
			// product's prices when ticked again.
			public void onItemSelected(AdapterView<?> parent, View view, int productSelected, long id) {
				profitCheck.setChecked(false);
				stopLossCheck.setChecked(false);
				selectedPriceList = ((PriceList) priceLists.get(productSelected)).getPricelistName();
				System.out.println("产品名:" + selectedPriceList);
				String config = tradeConfig.getHands(selectedPriceList);
				parseProductConfig(config);
				productIdText.setText(productNames[productSelected]);
				refreshPrices(tradeConfig.getPriceConfig(selectedPriceList));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (pursuitMode == 1) {
			pursuitLayout.setVisibility(View.VISIBLE);
		} else {
			pursuitLayout.setVisibility(View.GONE);
		}
		limitRangeLayout.setVisibility(View.VISIBLE);

		// The first side choice reveals the range panel and starts live range updates in the
		// receiver.
		buySellGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				priceRangeLayout.setVisibility(View.VISIBLE);
				rangeEnabled = true;
				profitCheck.setChecked(false);
				stopLossCheck.setChecked(false);
				if (checkedId == R.id.buy_radio) {
					buySell = 1;
				} else {
					buySell = 2;
				}
				refreshPrices(tradeConfig.getPriceConfig(selectedPriceList));
			}
		});
		dealTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.store_add) {
					orderType = 1;
				} else if (checkedId == R.id.store_sub) {
					orderType = 2;
				}
			}
		});
		this.validitySpinner.setAdapter(this.validityAdapter);
		this.validitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0–2 map to codes "1"–"3"; any other position keeps the previous code.
				if (position == 0) {
					validityCode = "1";
				} else if (position == 1) {
					validityCode = "2";
				} else if (position == 2) {
					validityCode = "3";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		this.orderLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				System.out.println();
				// An empty field leaves orderPrice unchanged, but both seeds are still recomputed
				// from it.
				if (!orderPriceInput.getText().toString().equals("")) {
					orderPrice = minusTick(Double.parseDouble(String.valueOf(orderPriceInput.getText())));
					orderPriceInput.setText(formatPrice(orderPrice, decimalDigits));
				}
				// Re-derives the seeds so ticking a box after moving the order price starts one
				// config[0] step from the new price.
				String[] configs = tradeConfig.getPriceConfig(selectedPriceList).split("_");
				if (buySell == 1) {
					anchorPrice = orderPrice - Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
					counterPrice = orderPrice + Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
				} else {
					anchorPrice = orderPrice + Double.parseDouble(configs[0]) / Math.pow(10, Integer.parseInt(configs[1]));
					counterPrice = orderPrice - Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
				}

			}
		});
		this.orderRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!orderPriceInput.getText().toString().equals("")) {
					orderPrice = plusTick(Double.parseDouble(String.valueOf(orderPriceInput.getText())));
					orderPriceInput.setText(formatPrice(orderPrice, decimalDigits));
				}
				String[] configs = tradeConfig.getPriceConfig(selectedPriceList).split("_");
				if (buySell == 1) {
					anchorPrice = orderPrice - Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
					counterPrice = orderPrice + Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
				} else {
					anchorPrice = orderPrice + Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
					counterPrice = orderPrice - Double.parseDouble(configs[0])
							/ Math.pow(10, Integer.parseInt(configs[1]));
				}
			}
		});
		this.limitLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Nothing happens while the field is empty; the buttons are clickable only while
				// the take-profit box is ticked.
				if (!stopProfitInput.getText().toString().equals("")) {
					limitPrice = minusTick(Double.parseDouble(String.valueOf(stopProfitInput.getText())));
					stopProfitInput.setText(formatPrice(limitPrice, decimalDigits));

				}
			}


		});
		this.limitRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!stopProfitInput.getText().toString().equals("")) {
					limitPrice = plusTick(Double.parseDouble(String.valueOf(stopProfitInput.getText())));
					stopProfitInput.setText(formatPrice(limitPrice, decimalDigits));
				}
			}
		});
		this.stopLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!stopLossInput.getText().toString().equals("")) {
					stopPrice = minusTick(Double.parseDouble(String.valueOf(stopLossInput.getText())));
					stopLossInput.setText(formatPrice(stopPrice, decimalDigits));
				}
			}
		});
		this.stopRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!stopLossInput.getText().toString().equals("")) {
					stopPrice = plusTick(Double.parseDouble(String.valueOf(stopLossInput.getText())));
					stopLossInput.setText(formatPrice(stopPrice, decimalDigits));

				}
			}
		});
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// Builds the order JSON by string concatenation and then connects; the socket sends it on
		// connect.
		this.presentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (TextUtils.isEmpty(lotsInput.getText().toString())) {
					lotsInput.setText("0");
				}
				LimitedAddActivity.this.showLoadingDialog();
				ccyPairId = LimitedAddActivity.this.priceRepository.getNameId(LimitedAddActivity.this.selectedPriceList);
				String stopLossText = String.valueOf(stopLossInput.getText());
				// A stop or limit is sent as "0" when its field is empty or its box is unticked.
				String stopLoss = stopLossText.equals("") || !stopLossEnabled ? "0" : stopLossText;
				String stopProfitText = String.valueOf(stopProfitInput.getText());
				String stopProfit = stopProfitText.equals("") || !profitEnabled ? "0" : stopProfitText;
				String priceText = LimitedAddActivity.this.orderPriceInput.getText().toString();
				String price = priceText.equals("") ? "0" : priceText;
				String[] accounts = AppConfig.getLoginInfo();
				double lots = Double.parseDouble(lotsInput.getText().toString());
				// Lots times the contract multiple: 1.5 lots with multiple 10 sends AMOUNT "15.0".
				double amount = lots * Double.parseDouble(priceParts[(priceParts.length - 1)]);
				// The last value's closing quote is left open here; both branches below supply it
				// and close the object.
				orderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENLIMITORDER\",\"ACCOUNT\":\"" + accounts[0] + "\",\"CCYPAIRID\":\"" + LimitedAddActivity.this.ccyPairId
						+ "\",\"PRICE\":\"" + price + "\",\"AMOUNT\":\"" + amount + "\",\"BUYSELL\":\"" + LimitedAddActivity.this.buySell + "\",\"STOP\":\"" + stopLoss
						+ "\",\"LIMIT\":\"" + stopProfit + "\",\"DURATION\":\"" + validityCode + "\",\"INPUTUSER\":\"" + accounts[1] + "\",\"LOGINID\":\"" + accounts[2]
						+ "\",\"OrderType\":\"" + orderType;
				if (isEdit) {
					orderJson = orderJson + "\",\"EditStopLimitOrderNo\":\"" + orderNo + "\"}";
				} else {
					orderJson = orderJson + "\"}";
				}
				LimitedAddActivity.this.connectSocket();
			}
		});
		// Step buttons for stop and limit stay inert until their box is ticked.
		limitLeftButton.setClickable(false);
		limitRightButton.setClickable(false);
		stopLeftButton.setClickable(false);
		stopRightButton.setClickable(false);
		// Every toggle first clears and disables; a tick then seeds from counterPrice and
		// re-enables the buttons.
		profitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				stopProfitInput.setText("");
				limitLeftButton.setClickable(false);
				limitRightButton.setClickable(false);
				profitEnabled = false;
				if (isChecked) {
					limitPrice = counterPrice;
					stopProfitInput.setText(formatPrice(limitPrice, decimalDigits));
					limitLeftButton.setClickable(true);
					limitRightButton.setClickable(true);
					profitEnabled = true;
				}

			}
		});
		// Mirrors the take-profit box, seeding from anchorPrice.
		stopLossCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				stopLossInput.setText("");
				stopLeftButton.setClickable(false);
				stopRightButton.setClickable(false);
				stopLossEnabled = false;
				if (isChecked) {
					stopPrice = anchorPrice;
					stopLossInput.setText(formatPrice(stopPrice, decimalDigits));
					stopLeftButton.setClickable(true);
					stopRightButton.setClickable(true);
					stopLossEnabled = true;
				}
			}
		});
		// Runs last so the adapters and listeners the edit chain triggers already exist.
		applyEditMode();
	}

	/**
	 * Releases what onCreate set up: the price database, the config helper and the broadcast
	 * receiver.
	 */
	public void onDestroy() {
		super.onDestroy();
		this.priceRepository.closeDatabase();
		this.tradeConfig.close();
		unregisterReceiver(priceReceiver);
	}
}
