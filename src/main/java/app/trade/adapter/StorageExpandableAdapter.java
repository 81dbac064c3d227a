/*
 * Backs an expandable list of Storage entries. Each group row summarizes an entry and has a clear
 * action that opens StoreClearActivity. Its single child row shows details plus actions that start
 * other screens, passing the entry's data in a Bundle. The child layout depends on the shared flag
 * TradeStatic.isgroup: "1" shows stop-loss and stop-profit entries that open StorageStopPrice, and
 * any other value shows a group-setting entry that opens StoreGroupActivity. Group rows are
 * recycled through a holder tag, while child rows are inflated anew on every call.
 */
package app.trade.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.StorageStopPrice;
import com.galrarel.androidtrade.activity.StoreClearActivity;
import com.galrarel.androidtrade.activity.StoreGroupActivity;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.util.DecimalUtils;
import com.galrarel.androidtrade.util.Storage;

import java.text.DecimalFormat;
import java.util.List;

public class StorageExpandableAdapter extends BaseExpandableListAdapter{  
    private Context context;  
    LayoutInflater inflater = null;
    List storages;
    /**
     * getChildView reassigns these child-row views on each call, so they refer only to the latest
     * child row. The click listeners do not use them.
     */
    TextView statusText,oddNumsText,smNumberText,marketPriceText,sellbuyNameText,stopLossText,stopProfitText,groupSetText;
    LinearLayout hiddenLayout,groupLayout;
    
    DecimalFormat formatter;
    
    public StorageExpandableAdapter(Context context,List storages){    
        this.context = context;  
        this.storages = storages; 
        inflater = LayoutInflater.from(context);
        formatter = new DecimalFormat("0.00");
    }  
    @Override
    public Object getChild(int groupPosition, int childPosition) {    
        return null;   
    }  

    @Override
    public long getChildId(int groupPosition, int childPosition) {    
        return childPosition;    
    }  

    @Override
    public View getChildView(final int groupPosition, int childPosition,   
            boolean isLastChild, View convertView, ViewGroup parent) {    
    	
    	// A fresh inflation each time means visibility, texts and listeners start from the
    	// layout's defaults, so each isgroup branch only changes the layouts it differs in.
    	convertView = inflater.inflate(R.layout.eplistview_storage_item, null);
    	
    	hiddenLayout = (LinearLayout)convertView.findViewById(R.id.store_hiden);
    	groupLayout = (LinearLayout)convertView.findViewById(R.id.store_group);
    	oddNumsText = (TextView)convertView.findViewById(R.id.odd_nums);
		statusText = (TextView)convertView.findViewById(R.id.status);
		marketPriceText = (TextView)convertView.findViewById(R.id.list_odd_market);
		sellbuyNameText = (TextView)convertView.findViewById(R.id.buy_number_name);
		smNumberText = (TextView)convertView.findViewById(R.id.buy_number);
		stopLossText = (TextView)convertView.findViewById(R.id.stop_loss);
		stopProfitText = (TextView)convertView.findViewById(R.id.stop_profit);
		
		sellbuyNameText.setText(((Storage)storages.get(groupPosition)).getSellbuyName());
		oddNumsText.setText(((Storage)storages.get(groupPosition)).getOddnumbers());
		statusText.setText(((Storage)storages.get(groupPosition)).getStatus());
		marketPriceText.setText(((Storage)storages.get(groupPosition)).getMarketPrice());
		smNumberText.setText(((Storage)storages.get(groupPosition)).getSmNumber());
		
		// isgroup is read at bind time, so a change to it shows only when child rows are rebuilt.
		// It must be non-null, since equals is called on it.
		if(TradeStatic.isgroup.equals("1")){
			groupLayout.setVisibility(View.GONE);
			
			// Both strings default to "0.0" and change only when the stored value is non-zero.
			// They are then passed on as sLosspro.
			String vaule = "0.0",profit="0.0";
			// getStopLoss must hold a parsable number: Double.parseDouble throws
			// NumberFormatException for text like "" and NullPointerException for null. For "0" or
			// "0.00" the parse gives 0.0, formatting is skipped and the text view keeps its layout
			// text.
			if(Double.parseDouble(((Storage)storages.get(groupPosition)).getStopLoss()) != 0.0){
				vaule = DecimalUtils.getFormatDecimal(context,((Storage)storages.get(groupPosition)).getStopLoss(),((Storage)storages.get(groupPosition)).getProduct());
				// A formatted result of exactly "0.0" is not shown, though vaule keeps it for the
				// click handler.
				if(!vaule.equals("0.0"))
					stopLossText.setText(vaule);
			}
			
			// The same rule applies to the profit value, which feeds stopProfitText and shigh.
			if(Double.parseDouble(((Storage)storages.get(groupPosition)).getProfit()) != 0.0){
				profit = DecimalUtils.getFormatDecimal(context,((Storage)storages.get(groupPosition)).getProfit(),((Storage)storages.get(groupPosition)).getProduct());
				if(!profit.equals("0.0"))
					stopProfitText.setText(profit);
			}
				
		    // Final copies let the anonymous listeners capture the values as they were when the
		    // row was bound.
		    final String sloss = vaule,shigh = profit;
		    // Entry fields are read from storages when the click happens, using the captured
		    // groupPosition. sLosspro carries the value captured at bind time.
		    stopLossText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("sOdd", ((Storage)storages.get(groupPosition)).getOddnumbers());
					bundle.putString("sProduct", ((Storage)storages.get(groupPosition)).getProduct());
					bundle.putString("sProductCH", ((Storage)storages.get(groupPosition)).getProductCH());
					bundle.putString("sprice", ((Storage)storages.get(groupPosition)).getMarketPrice());
					bundle.putString("sBuysell", ((Storage)storages.get(groupPosition)).getSellbuy());
					bundle.putString("sAmount", ((Storage)storages.get(groupPosition)).getNumber());
					bundle.putString("sLosspro", sloss);
					bundle.putInt("position", groupPosition);
					// Marks this launch with "1". The profit listener sends the same keys with "2"
					// and shigh instead.
					bundle.putString("sloss", "1");
					Intent intent = new Intent(context,StorageStopPrice.class);
					intent.putExtra("stores", bundle);
					context.startActivity(intent);
				}
	        });
		    
			stopProfitText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("sOdd", ((Storage)storages.get(groupPosition)).getOddnumbers());
						bundle.putString("sProduct", ((Storage)storages.get(groupPosition)).getProduct());
						bundle.putString("sProductCH", ((Storage)storages.get(groupPosition)).getProductCH());
						bundle.putString("sprice", ((Storage)storages.get(groupPosition)).getMarketPrice());
						bundle.putString("sBuysell", ((Storage)storages.get(groupPosition)).getSellbuy());
						bundle.putString("sAmount", ((Storage)storages.get(groupPosition)).getNumber());
						bundle.putString("sLosspro", shigh);
						bundle.putInt("position", groupPosition);
						bundle.putString("sloss", "2");
						Intent intent = new Intent(context,StorageStopPrice.class);
						intent.putExtra("stores", bundle);
						context.startActivity(intent);
					}
				});
	    }else {
			// Outside group mode the stop fields are hidden and the group-setting entry is shown.
			// Its launch sends no price, stop value or position.
			hiddenLayout.setVisibility(View.GONE);
			groupLayout.setVisibility(View.VISIBLE);
			
			groupSetText = (TextView)convertView.findViewById(R.id.group_set);
			groupSetText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("sOdd", ((Storage)storages.get(groupPosition)).getOddnumbers());
					bundle.putString("sProduct", ((Storage)storages.get(groupPosition)).getProduct());
					bundle.putString("sProductCH", ((Storage)storages.get(groupPosition)).getProductCH());
					bundle.putString("sBuysell", ((Storage)storages.get(groupPosition)).getSellbuy());
					bundle.putString("sAmount", ((Storage)storages.get(groupPosition)).getNumber());
					Intent intent = new Intent(context,StoreGroupActivity.class);
					intent.putExtra("stgroup", bundle);
					context.startActivity(intent);
				}
			});
		}
	    
        return convertView;    
    }  

    @Override
    public int getChildrenCount(int groupPosition) {    
        // Every entry has exactly one child, the detail row, which getChildView finds through
        // groupPosition alone since getChild returns null.
        return 1;    
    }  

    @Override
    public Object getGroup(int groupPosition) {    
        return storages.get(groupPosition);    
    }  

    @Override
    public int getGroupCount() {    
    	// A null list yields no groups, while the other accessors index storages directly.
    	return storages == null ? 0 : storages.size();
    }  

    @Override
    public long getGroupId(int groupPosition) {    
        return groupPosition;    
    }  
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,   
            View convertView, ViewGroup parent) {
    	StorageGroupHolder getHolder;
    	if(convertView == null){
        	convertView = inflater.inflate(R.layout.listview_storage_item, null);
        	getHolder = new StorageGroupHolder();
        	
        	getHolder.nameText = (TextView)convertView.findViewById(R.id.list_odd_name);
        	getHolder.sellbuyText = (TextView)convertView.findViewById(R.id.list_odd_sb);
        	getHolder.colonText = (TextView)convertView.findViewById(R.id.list_odd_colon);
        	getHolder.sbNumText = (TextView)convertView.findViewById(R.id.list_odd_sbnum);
        	getHolder.marketPorlText = (TextView)convertView.findViewById(R.id.market_porl);
        	getHolder.transText = (TextView)convertView.findViewById(R.id.list_odd_trans);
        	getHolder.clearText = (TextView)convertView.findViewById(R.id.list_odd_clear);
        	getHolder.buttonLayout = (LinearLayout)convertView.findViewById(R.id.line_button);
        	convertView.setTag(getHolder);
        }else {
        	getHolder = (StorageGroupHolder)convertView.getTag();
        }
    	
    	// Expansion state is reapplied on each bind because the recycled view may have belonged to
    	// a group in the other state.
    	if(isExpanded){
    		getHolder.buttonLayout.setBackgroundResource(R.drawable.sto_open);
    	}else {
    		getHolder.buttonLayout.setBackgroundResource(R.drawable.sto_close);
    	}
    	
		// The row shows the product's CH name, while the clear action also sends the plain product
		// name.
		getHolder.nameText.setText(((Storage)storages.get(groupPosition)).getProductCH());
		getHolder.sellbuyText.setText(((Storage)storages.get(groupPosition)).getSellbuyName());
		getHolder.sbNumText.setText(((Storage)storages.get(groupPosition)).getSmNumber());
		
		// sellbuy "1" and the other side use different text colors
		if(((Storage)storages.get(groupPosition)).getSellbuy().equals("1")){
			// getSellbuy must be non-null. Every value other than "1" gets the second color, and
			// both branches set all three views so that recycled rows are recolored.
			getHolder.sellbuyText.setTextColor(0xff6633cc);
			getHolder.colonText.setTextColor(0xff6633cc);
			getHolder.sbNumText.setTextColor(0xff6633cc);
		}else {
			getHolder.sellbuyText.setTextColor(0xffcc9900);
			getHolder.colonText.setTextColor(0xffcc9900);
			getHolder.sbNumText.setTextColor(0xffcc9900);
		}
		
		getHolder.marketPorlText.setText(((Storage)storages.get(groupPosition)).getMarketPorl());
		// The transaction price is formatted per product. An empty result clears the view, so a
		// recycled row does not keep the previous entry's price.
		String vaule = DecimalUtils.getFormatDecimal(context, ((Storage)storages.get(groupPosition)).getTransaction(), ((Storage)storages.get(groupPosition)).getProduct());
		if(!TextUtils.isEmpty(vaule))
			getHolder.transText.setText(vaule);
		else
			getHolder.transText.setText("");
		
		// A new listener replaces the old one on every bind, so a recycled row's clear action
		// points at its current groupPosition. Entry fields are read at click time.
		getHolder.clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("oddNum", ((Storage)storages.get(groupPosition)).getOddnumbers());
				bundle.putString("oddName", ((Storage)storages.get(groupPosition)).getProduct());
				bundle.putString("oddNameCH", ((Storage)storages.get(groupPosition)).getProductCH());
				bundle.putString("oddSB", ((Storage)storages.get(groupPosition)).getSellbuy());
				bundle.putString("oddMark", ((Storage)storages.get(groupPosition)).getMarketPrice());
				bundle.putString("oddTrans", ((Storage)storages.get(groupPosition)).getTransaction());
				bundle.putString("oddSBNum", ((Storage)storages.get(groupPosition)).getNumber());
				
				// StoreClearActivity receives the bundle under "clearOdd", carrying the raw
				// transaction string rather than the formatted one shown in the row.
				Intent intent = new Intent(context,StoreClearActivity.class);
				intent.putExtra("clearOdd", bundle);
				context.startActivity(intent);
			}
		});
        return convertView;    
    }

    @Override
    public boolean hasStableIds() {    
        return true;    
    }  

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {    
        return true;    
    }  


    /**
     * Caches the group row's views in the row's tag; colonText is only colored here, never given
     * text.
     */
    class StorageGroupHolder{
    	TextView nameText,sellbuyText,colonText,sbNumText,marketPorlText,transText,clearText;
    	LinearLayout buttonLayout;
    }
}
