/*
 * Searches the customer accounts visible to the current account and lets the user switch to one. A
 * search opens a WebSocket and asks for page pageIndex of 15 accounts. Each non-empty reply
 * appends its customers to allCustomers and opens a new connection for the next page. The first
 * empty reply ends the loop: the accumulated customers whose account contains the typed text
 * become searchResults, the text is saved to history, and resultHandler swaps the history panel
 * for the results panel. Meanwhile a background thread animates the progress bar until the
 * progressing flag is cleared.
 */
package com.galrarel.androidtrade.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.Customer;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;
import app.trade.adapter.CustomerSearchAdapter;
import app.trade.adapter.SearchHistoryAdapter;

import config.AppConfig;

/**
 * 用户查询界面
 */
public class SearchActivity extends Activity implements View.OnClickListener {
    private ListView searchList,historyList;
    private ImageView backButton,clearTextButton;
    private TextView searchTextView,clearHistoryText;
    private EditText searchEdit;
    private WebSocketClient socket;
    private String currentAccount,requestJson;
    private LinearLayout historyLayout,customerLayout;
    private ChartIdGenerator historyStore;
    private SearchHistoryAdapter historyAdapter;
    private CustomerSearchAdapter customerAdapter;
    /**
     * Backs historyAdapter and is refilled in place, so the adapter keeps seeing the same list.
     */
    private List historyItems = new ArrayList();
    private DecimalFormat amountFormat;
    private ProgressBar progressBar;
    InputMethodManager inputManager;
    /**
     * Shared with the animation thread, which checks it every 50 ms; clearing it stops that
     * thread.
     */
    private boolean progressing = true;
    int progressStep;
    int progressTotal;
    /**
     * The next page to request, incremented after each non-empty page.
     */
    private int pageIndex = 1;
	
	/**
	 * arg1 == 1 marks the end of a search: the results panel is shown, the bar is set to 100 and
	 * the adapter redraws searchResults.
	 */
	public Handler resultHandler= new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.arg1 == 1) {
	            progressing = false;
				historyLayout.setVisibility(View.GONE);
				customerLayout.setVisibility(View.VISIBLE);
				progressBar.setProgress(100);
				customerAdapter.notifyDataSetChanged();
			}
		}
	};
  
    private TextWatcher searchWatcher = new TextWatcher() {
    	public void afterTextChanged(Editable editable) {}
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after){}
        
		// Non-empty text shows the clear button. Empty text, including after the clear button or
		// setText(""), returns to the history panel and reloads history from historyStore.
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		    try {
	           if (SearchActivity.this.searchEdit.length() > 0) {
	        	   SearchActivity.this.clearTextButton.setVisibility(View.VISIBLE);
	        	   SearchActivity.this.searchTextView.setTextColor(0x9F6633CC);
	           } else {
	        	   SearchActivity.this.clearTextButton.setVisibility(View.GONE);
	        	   SearchActivity.this.searchTextView.setTextColor(0x90A8A8A8);
	        	   SearchActivity.this.historyLayout.setVisibility(View.VISIBLE);
	        	   SearchActivity.this.customerLayout.setVisibility(View.GONE);
	        	   SearchActivity.this.historyItems.clear();
	        	   SearchActivity.this.historyItems.addAll(SearchActivity.this.historyStore.readHistory());
	        	   SearchActivity.this.historyAdapter.notifyDataSetChanged();
	                } 
		    }catch(Exception e) {
		    	
		    }
		}
	};

	/**
	 * Backs customerAdapter and is filled only when the last, empty page arrives.
	 */
	private List searchResults = new ArrayList();
	/**
	 * Runs on the main thread through resultHandler.post; the reply's "message" array holds one
	 * page of accounts.
	 */
	private void handleSearchResponse(String message) {
		try {
			JSONArray resultArray = new JSONObject(message)
					.getJSONArray("message");
			// Cleared on every page, so the shown results come only from the final filter over
			// allCustomers.
			searchResults.clear();
			if (resultArray.length() > 0) {
				for (int i = 0; i < resultArray.length(); i++) {
					Customer customer = new Customer();
					JSONObject myObject = resultArray.getJSONObject(i);
					customer.setAccount(myObject.getString("ac_no"));

					customer.setUserName(myObject.getString("Name"));

					// ProductType "1" maps to the foreign-exchange label, and any other value maps
					// to the metal label.
					customer.setProduct((myObject.getString("ProductType"))
							.equals("1") ? getResources().getString(
							R.string.foreign_exchange) : getResources()
							.getString(R.string.metal));
					customer.setMarketPL(myObject.getString("MarketPL"));

					// "#0.00" keeps two decimals and at least one integer digit, e.g. NetEquity
					// "1234.5" becomes "1234.50" and ".5" becomes "0.50".
					customer.setAssetVaule(
							amountFormat.format(Double.parseDouble(myObject.getString("NetEquity"))));
					customer.setIsGroup((myObject.getString("IsGroup")));

					allCustomers.add(customer);
				}

				// Each page opens a fresh socket for the next page, so the loop ends only when the
				// server returns an empty array.
				pageIndex++;
				connectSearchSocket();
			} else {
				// Matching is a substring test on the account number, e.g. typed "123" matches
				// "001234".
				for (Customer customer : (List<Customer>) allCustomers) {
					if (customer.getAccount().contains(
							searchEdit.getText().toString())) {
						searchResults.add(customer);
					}
				}
				historyStore.saveHistory(searchEdit
						.getText().toString());
    		    // Cleared here, so the progress loop stops before the handler's message runs.
    		    progressing = false;
    			Message newMessage = resultHandler.obtainMessage();
    			newMessage.arg1 = 1;
    			resultHandler.sendMessage(newMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The step grows 1, 2, 3 and so on, and the total is their running sum, k(k+1)/2 after k
	 * steps. Steps 1 to 12 raise the bar to 78. Step 13 brings the total to 91, which is at least
	 * 86, so the bar jumps to 95 and the loop ends after about 650 ms even with no reply.
	 */
	private void startProgressAnimation() {
        progressStep = 0;
        progressTotal = 0;
        progressing = true;
       // The loop checks progressing before each step, so a finished search stops the bar before
       // it reaches 95.
       new Thread() {
			public void run() {
				while (progressing) {
					int step = ++progressStep;
					progressTotal += step;
					try {
						Thread.sleep(50L);
						if (progressTotal >= 86) {
							SearchActivity.this.progressing = false;
							SearchActivity.this.progressBar
									.setProgress(95);
						} else {
							SearchActivity.this.progressBar
									.incrementProgressBy(SearchActivity.this.progressStep);
						}
					}catch(Exception e) {
						
					}
				}
			}
		}.start();
    }
	
	List allCustomers = new ArrayList();
	/**
	 * Builds a new client for every page and keeps only the latest one in socket. The account
	 * range 000000000–999999999 and the page size 15 are fixed.
	 */
	private void connectSearchSocket() {
		try {
			 socket = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()),
			 new WebSocketClient.Listener() {
				 public void onConnect() {
					 // Built at connect time, so it uses the pageIndex current for this page.
					 requestJson = "{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"GETACCOUNTLIST\",\"ACCOUNT\":\""+ currentAccount+"\",\"ACCOUNTFROM\":\"000000000\",\"ACCOUNTTO\":\"999999999\",\"PAGEINDEX\":\""+String.valueOf(pageIndex)+"\",\"PAGESIZE\":\"15\"}";
					 socket.send(requestJson);
				 }
				 public void onDisconnect(int code, String reason) {}
				 public void onError(Exception e) {}
				 public void onMessage(String message) {
					 // Replies arrive on the socket's thread; posting moves the parsing and list
					 // changes to the main thread.
					 resultHandler.post(() -> SearchActivity.this
								.handleSearchResponse(message));
				 }
				 public void onMessage(byte[] bytes) {
				 }
			 }, 
			 null);
			socket.connect();
		} catch (Exception e) {
		}
	}

    
    private void initViews() {
        this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        historyLayout = (LinearLayout) findViewById(R.id.history_linlay);
        customerLayout = (LinearLayout) findViewById(R.id.searchcust_linlay);
        backButton = (ImageView) findViewById(R.id.search_back);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        clearTextButton = (ImageView) findViewById(R.id.search_dele);
        searchTextView = (TextView) findViewById(R.id.search_txt);
        clearHistoryText = (TextView) findViewById(R.id.search_clear);
        searchList = (ListView) findViewById(R.id.search_list);
        historyList = (ListView) findViewById(R.id.searchhistory_list);
        progressBar = (ProgressBar) findViewById(R.id.searchproBar1);

        searchEdit.setText("");
		clearTextButton.setVisibility(View.GONE);
		historyLayout.setVisibility(View.VISIBLE);
	    customerLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(this);
        clearTextButton.setOnClickListener(this);
        searchTextView.setOnClickListener(this);
        clearHistoryText.setOnClickListener(this);
        searchEdit.addTextChangedListener(searchWatcher);
    }
    
  

    private void initData() {
        currentAccount = AppConfig.getAccount();
        historyStore = new ChartIdGenerator(this);
        historyItems.clear();
        historyItems.addAll(historyStore.readHistory());
        // The clear-history link is shown only when stored history exists.
        if (historyItems.size() > 0) {
        	clearHistoryText.setVisibility(View.VISIBLE);
        }
        historyAdapter = new SearchHistoryAdapter(this,historyItems);
        customerAdapter = new CustomerSearchAdapter(this,searchResults);
        historyList.setAdapter(historyAdapter);
        searchList.setAdapter(customerAdapter);

        
    }

    
   
    private void showClearHistoryDialog() {
        AlertDialog dialog = new AlertDialog.Builder(SearchActivity.this).setTitle(R.string.isdeletehis)
              .setPositiveButton(R.string.AppException03,new DialogInterface.OnClickListener() {
                  // 确定删除
            	public void onClick(DialogInterface dialog,int which) {
            		// The on-screen list is cleared only when the store reports success; otherwise
            		// the dialog closes and the history stays shown.
            		if (historyStore.clearHistory()) {
            			clearHistoryText.setVisibility(View.GONE);
            			historyItems.clear();
                        historyAdapter.notifyDataSetChanged();
            		}
            		dialog.cancel();
            	}
            })
              .setNegativeButton(R.string.AppException04,new DialogInterface.OnClickListener() {
                  // 取消删除
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.cancel();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) { 
      // Wraps the base context with the user's chosen language, so resources load in that
      // language.
      super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase))); //应用用户设置的语言
    }
	@Override
	@SuppressLint({ "ShowToast", "WrongConstant" })
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.search_back:
			inputManager.hideSoftInputFromWindow(
					searchEdit.getWindowToken(), 0);
			finish();
			break;
		case R.id.search_txt:
			inputManager.hideSoftInputFromWindow(
					searchEdit.getWindowToken(), 0);
			// A search runs only for non-empty text: the bar is reset to 0, the animation starts
			// and the first page is requested.
			if (searchEdit.length() > 0) {
				if (searchEdit.getText().toString().equals("")) {
					Toast.makeText(SearchActivity.this, "用户ID不能为空", 1000).show();
				}else {
	        		progressBar.setProgress(0);
	        		startProgressAnimation();
	        		connectSearchSocket();
				}
			}
			break;

		case R.id.search_dele:
			// Fires the text watcher, which returns to the history panel.
			searchEdit.setText("");
			break;

		case R.id.search_clear:
			inputManager.hideSoftInputFromWindow(
					searchEdit.getWindowToken(), 0);
			showClearHistoryDialog();
			break;
		default:
			break;
		}
	}
    
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.setContentView(R.layout.custo_search);
		amountFormat = new DecimalFormat("#0.00");
		initViews();
		initData();
		this.historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	         public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				SearchActivity.this.inputManager.hideSoftInputFromWindow(SearchActivity.this.searchEdit.getWindowToken(), 0);
				// Setting the text fires the watcher, which just shows the clear button for a
				// non-empty entry; the search then starts as from the search button.
				SearchActivity.this.searchEdit.setText((CharSequence) SearchActivity.this.historyItems.get(position));
				progressBar.setProgress(0);
				startProgressAnimation();
				connectSearchSocket();
		    }
		});
		
		this.searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Picking the account that is already current does nothing. Any other account
				// becomes current, its group flag goes into TradeStatic.isgroup and
				// BaseActivity.pendingClientMode is raised before this screen closes.
				if (!((Customer) searchResults.get(position)).getAccount()
						.equals(AppConfig.getAccount())) {

					AppConfig.setCurrentAccount(
							((Customer) searchResults.get(position)).getAccount());
					TradeStatic.isgroup = ((Customer) searchResults
							.get(position)).getIsGroup();
					BaseActivity.pendingClientMode = true;
					SearchActivity.this.finish();
				}
		    }
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the most recently created client is checked and closed.
		if (socket != null && socket.isConnected()) {
			socket.disconnect();
		}
	}
}
