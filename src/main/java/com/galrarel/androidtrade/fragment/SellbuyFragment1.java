/*
 * Order-entry fragment for one product. onCreate builds the lot choices and their ratios from the
 * arguments, and the view then shows the current sell and buy position with profit or loss against
 * the latest prices. The arrow buttons move an index through the lot choices, and the radio
 * buttons set storeMode. Choices are published through static fields that can be read without an
 * instance. messageHandler receives position updates with code 4628 and price updates with code
 * 291, and either kind recalculates profit and loss through updateProfitLoss.
 */
package com.galrarel.androidtrade.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.util.DecimalUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;

public class SellbuyFragment1 extends BaseFragment implements View.OnClickListener {
	DecimalFormat priceFormat;
	/**
	 * Written as "SellLots_BuyLots", for example "2_0", or "0_0" when there is no position.
	 */
	public static String positionSummary;
	public static String selectedLots;
	/**
	 * "1", "2" or "3" from the three radio buttons; onCreateView resets it to "1" each time the
	 * view is built.
	 */
	public static String storeMode = "1";
	public static String selectedRatio = "";
	
	
	/**
	 * Split from an underscore-separated string; prices[0] is passed as the sell price and
	 * prices[1] as the buy price.
	 */
	private String[] prices;

	/**
	 * Always one element shorter than lots, whose extra last element is the maximum lot count.
	 */
	String[] ratios;
	private String productName;
	private JSONObject sellBuyData;
	private String orderJson = "{\"COMMAND\":\"NEWDEALORDER\",\"ACCOUNT\":\"1000000001\",\"ITEMNAME\":";
	private EditText numberEdit;
	private ImageView leftBtn1, leftBtn2, rightBtn1, rightBtn2;
	private RadioButton storeAdd, storeSub, storeSubAll;
	private TextView choiceNumberText, inputNumberText, buyPosition,
			buyAveragePrice, buyProfitLossText, sellPosition,
			sellAveragePrice, sellProfitLossText;

	/**
	 * Reads these arguments: sbData ("0" for no position, otherwise position JSON), sbPrice,
	 * sbName, sbHands and sbId. The two branches differ only in parsing sellBuyData. Any exception
	 * is swallowed, which can leave prices, lots or ratios null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		priceFormat = new DecimalFormat("0.00");
		dataHelper = new ChartIdGenerator(context);
		sbData = getArguments().getString("sbData");
		productName = getArguments().getString("sbName");
		try {
			if (getArguments().getString("sbData").equals("0")) {

				prices = getArguments().getString("sbPrice").split("_");

				if (TextUtils.isEmpty(getArguments().getString("sbHands"))) {
					// initialIndex is 1-based and becomes index 0 in onCreateView.
					initialIndex = "1";

					lots = dataHelper
							.getHands(productName)
							.split("_");

					// Each ratio is a lot count divided by the last, largest one. For example,
					// getHands "1_5_10" gives lots [1,5,10] and ratios ["0.1","0.5"], and the
					// maximum 10 gets no ratio of its own.
					ratios = new String[lots.length - 1];

					for (int i = 0; i < lots.length - 1; i++) {
						float lotsR = Float.parseFloat(lots[i])
								/ Float.parseFloat(lots[lots.length - 1]);//当前手数比最大手数
						ratios[i] = String.valueOf(lotsR);
					}

				} else {
					// sbHands is "startIndex_ratio1_ratio2...". Each lot is ratio times lotSize
					// truncated to int, and lotSize is appended as the maximum. "2_0.5_1" with
					// lotSize 10 gives lots [5,10,10]; a ratio of 0.25 would give 2.
					String lotSize = dataHelper.getLotSize(getArguments().getString("sbId"));
					String[] tmphands = getArguments().getString("sbHands")
							.split("_");
					initialIndex = tmphands[0];
					String newLots = "";
					for (int i = 1; i < tmphands.length; i++) {
						newLots += (int) (Double.parseDouble(tmphands[i]) * (Double
								.parseDouble(lotSize)))
								+ "_";
					}
					ratios = new String[tmphands.length - 1];
					System.arraycopy(tmphands, 1, ratios, 0,
							tmphands.length - 1);
					lots = (newLots + lotSize).split("_");
				}
			} else{
				sellBuyData = new JSONObject(getArguments()
						.getString("sbData"));
				prices = getArguments().getString("sbPrice").split("_");

				if (TextUtils.isEmpty(getArguments().getString("sbHands"))) {
					initialIndex = "1";

					lots = dataHelper
							.getHands(productName)
							.split("_");
					ratios = new String[lots.length - 1];//最大手数从比例中去掉
					for (int i = 0; i < lots.length - 1; i++) {
						float lotsR = Float.parseFloat(lots[i])
								/ Float.parseFloat(lots[lots.length - 1]);
						ratios[i] = String.valueOf(lotsR);
					}

				} else {
					String lotSize = dataHelper.getLotSize(getArguments().getString("sbId"));
					String[] tmphands = getArguments().getString("sbHands").split("_");
					initialIndex = tmphands[0];
					String newLots = "";
					for (int i = 1; i < tmphands.length; i++) {
						newLots += (int) (Double.parseDouble(tmphands[i]) * (Double
								.parseDouble(lotSize))) + "_";
					}
					ratios = new String[tmphands.length - 1];
					System.arraycopy(tmphands, 1, ratios, 0, tmphands.length - 1);
					lots = (newLots + lotSize).split("_");//所有手数
				}
			}

		} catch (Exception e) {
		}

		// The helper is closed once lots and ratios are read, since nothing after onCreate uses
		// it.
		dataHelper.close();

	}

	/**
	 * 0-based position in both ratios and lots, kept within 0 to ratios.length - 1 by the arrow
	 * buttons.
	 */
	int index = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.price_sell, null);
		bindViews(view);
		storeMode = "1";

		try {

			
			// Converts the 1-based start index. In the sbHands example "2_0.5_1" with lotSize 10,
			// index is 1, the edit shows "1" and selectedLots is "10". An out-of-range index
			// throws, and the catch leaves the view partly filled.
			int i = Integer.parseInt(initialIndex) - 1;
			selectedRatio = ratios[i];
			numberEdit.setText(selectedRatio);

			index = i;
			selectedLots = lots[i];

			if (!getArguments().getString("sbData").equals("0")) {

				// The label shows the last lot entry, which is the maximum.
				choiceNumberText.setText(lots[lots.length - 1]);
				
				sellPosition.setText(sellBuyData.getString("SellLots"));
				sellAveragePrice.setText(DecimalUtils.getFormatDecimal(
						getContext(), sellBuyData.getString("SellAvgPrice"), productName));
				buyPosition.setText(sellBuyData.getString("BuyLots"));
				buyAveragePrice.setText(DecimalUtils.getFormatDecimal(
						getContext(), sellBuyData.getString("BuyAvgPrice"), productName));

				// A value of "1" or "2" selects the matching radio button and mode; any other
				// value leaves mode "1" with no button checked by this code.
				if (sellBuyData.getString("WhetherPriorityClosed").equals("1")) {
					storeAdd.setChecked(true);
					storeMode = "1";
				} else if (sellBuyData.getString("WhetherPriorityClosed").equals(
						"2")) {
					storeSub.setChecked(true);
					storeMode = "2";
				}

				// sellBuyData is parsed only when sbData is not "0", so profit and loss is
				// computed only in this branch.
				updateProfitLoss(prices[0], prices[1]);

			} else {
				choiceNumberText.setText(lots[lots.length - 1]);
				
			}

		} catch (Exception e) {
		}

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private String initialIndex = "";
	private void bindViews(View view) {
		numberEdit = (EditText) view.findViewById(R.id.et_number);
		inputNumberText = (TextView) view.findViewById(R.id.input_number);
		choiceNumberText = (TextView) view.findViewById(R.id.choice_number);
		leftBtn1 = (ImageView) view.findViewById(R.id.left_btn1);
		leftBtn2 = (ImageView) view.findViewById(R.id.left_btn2);
		rightBtn1 = (ImageView) view.findViewById(R.id.right_btn1);
		rightBtn2 = (ImageView) view.findViewById(R.id.right_btn2);
		
		buyPosition = (TextView) view.findViewById(R.id.buy_position);
		buyAveragePrice = (TextView) view.findViewById(R.id.buy_average_price);
		buyProfitLossText = (TextView) view
				.findViewById(R.id.buy_market_pro_loss);
		sellPosition = (TextView) view.findViewById(R.id.sell_position);
		sellAveragePrice = (TextView) view.findViewById(R.id.sell_average_price);
		sellProfitLossText = (TextView) view
				.findViewById(R.id.sell_market_pro_loss);

		storeAdd = (RadioButton) view.findViewById(R.id.store_add);
		storeSub = (RadioButton) view.findViewById(R.id.store_sub);
		storeSubAll = (RadioButton) view.findViewById(R.id.store_suball);

		leftBtn1.setOnClickListener(this);
		leftBtn2.setOnClickListener(this);
		rightBtn1.setOnClickListener(this);
		rightBtn2.setOnClickListener(this);

		storeAdd.setOnClickListener(this);
		storeSub.setOnClickListener(this);
		storeSubAll.setOnClickListener(this);

	}

	private ChartIdGenerator dataHelper;

	/**
	 * Mirrors the latest position state: "0" means no position, and otherwise it holds the
	 * position JSON.
	 */
	private String sbData = "";
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 4628:
				// The object is either position JSON, which also replaces sellBuyData for later
				// calculations, or "0" for no position, which zeroes every field.
				if(!msg.obj.toString().equals("0")) {
					
					sbData = msg.obj.toString();
					
					try {
						JSONObject jsonObject = sellBuyData = new JSONObject(msg.obj.toString());

						positionSummary = jsonObject.getString("SellLots") +"_"+ jsonObject.getString("BuyLots");
						
						sellPosition.setText(jsonObject.getString("SellLots"));
						sellAveragePrice.setText(DecimalUtils
								.getFormatDecimal(getContext(), jsonObject.getString("SellAvgPrice"), productName));
						buyPosition.setText(jsonObject.getString("BuyLots"));
						buyAveragePrice.setText(DecimalUtils
								.getFormatDecimal(getContext(), jsonObject.getString("BuyAvgPrice"),productName));

						updateProfitLoss(prices[0], prices[1]);
						

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}else {
					sbData = "0";
					 //更新持仓数据
					positionSummary = "0" +"_"+ "0";
					 sellPosition.setText("0");
					 sellAveragePrice.setText("0");
					 buyPosition.setText("0");
					 buyAveragePrice.setText("0");
	
					 buyProfitLossText.setText("0");
					 sellProfitLossText.setText("0");
					 
				}
				
				break;
			case 291:
				
				prices = null;
				prices = msg.obj.toString().split("_");
				// Price updates always replace prices, but profit and loss is recalculated only
				// when position data is present.
				if (!sbData.equals(" ") && !sbData.equals("")
						&& !sbData.equals("0")) {

					updateProfitLoss(prices[0], prices[1]);
				}
				break;
			default:
				break;
			}
		}
	};
	String[] lots = null;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left_btn1:


			// Steps left one choice and stops at 0; from index 1 the test also lands on 0.
			if (index - 1 <= 0) {
				index = 0;//向左一直到只剩一手
			} else {
				index--;
			}

		
			selectedLots = lots[index];
			
			// Ratios of 1 or more show only their integer part, so "1.0" becomes "1" and "2.5"
			// becomes "2"; smaller ratios such as "0.5" show as stored.
			selectedRatio = (Double.parseDouble(ratios[index]) >= 1) ? (int)Double.parseDouble(ratios[index])+"":String.valueOf(ratios[index]);

			numberEdit.setText(selectedRatio);

			break;

		case R.id.left_btn2:

			index = 0;//向左一直到只剩一手

			selectedLots = lots[index];
			
			selectedRatio =Double.parseDouble(ratios[index]) >= 1?(int)Double.parseDouble(ratios[index])+"" : String.valueOf(ratios[index]);

			numberEdit.setText(selectedRatio);

			break;
		case R.id.right_btn1:

			// Steps right and stops at the last ratio. With 3 ratios and index 1, 2 >= 2 sets
			// index to 2.
			if (index + 1 >= ((ratios.length - 1))) {
				index = ratios.length - 1;
			} else {
				index++;
			}

			selectedLots = lots[index];
			
			selectedRatio = Double.parseDouble(ratios[index]) >= 1 ? (int)Double.parseDouble(ratios[index])+"" : String.valueOf(ratios[index]);
			
			numberEdit.setText(selectedRatio);

			break;
		case R.id.right_btn2:

			// Jumps straight to the largest choice.
			index = ratios.length - 1;
			selectedLots = lots[index];
			
			selectedRatio = Double.parseDouble(ratios[index]) >= 1  ? (int)Double.parseDouble(ratios[index]) +"" : String.valueOf(ratios[index]);
			
			numberEdit.setText(selectedRatio);
			
			break;
		case R.id.store_add:
			storeMode = "1";
			
			break;
		case R.id.store_sub:
			storeMode = "2";
					
			break;
		case R.id.store_suball:
			storeMode = "3";
			
			System.out.println("havePrice---"+sbData);
			// The position comes from the latest NEWDEALORDER reply; with no position the summary
			// is "0_0".
			if(!sbData.equals("0")) {
				try {
					positionSummary = (sellBuyData.getString("SellLots")+"_"+sellBuyData.getString("BuyLots"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				positionSummary = "0_0";
			}
			
			break;

		default:
			break;
		}

	}

	
	/**
	 * 按最新价格计算卖出和买入持仓的盈亏
	 * @param sellNum
	 * @param buyNum
	 */
	private void updateProfitLoss(String sellNum, String buyNum) {

		try {
			// Sell P/L is (SellAvgPrice − buy price) × SellLots × SellRate, and buy P/L is (sell
			// price − BuyAvgPrice) × BuyLots × BuyRate. For example, sell average 100, buy price
			// 98, 2 lots and rate 10 give 40, shown as "40.00".
			double SellPro = (Double.parseDouble(sellBuyData.getString("SellAvgPrice")) -
					(Double.parseDouble(buyNum))) * Double.parseDouble(sellBuyData.getString("SellLots")) * Double.parseDouble(sellBuyData.getString("SellRate"));

		
			
			double BuyPro = (Double.parseDouble(sellNum) - Double.parseDouble(sellBuyData.getString("BuyAvgPrice")))
					* Double.parseDouble(sellBuyData.getString("BuyLots")) * Double.parseDouble(sellBuyData.getString("BuyRate"));

			// Values strictly between −0.01 and 0.01 show as "0", so tiny results never appear as
			// "0.00" or "-0.00". Any parse or JSON failure is swallowed and leaves both labels
			// unchanged.
			if (SellPro - 0 < 0.01 && SellPro - 0 > -0.01) {
				sellProfitLossText.setText("0");
			} else {
				sellProfitLossText.setText(priceFormat.format(SellPro));
			}

			if (BuyPro - 0 < 0.01 && BuyPro - 0 > -0.01) {
				buyProfitLossText.setText("0");
			} else {
				buyProfitLossText.setText(priceFormat.format(BuyPro));
			}

		} catch (Exception e) {
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
