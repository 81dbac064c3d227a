/*
 * Fills the home price list. Each row shows a product name chosen by the device region in
 * BaseActivity.systemCountry, three sell and three buy price fields, and the low and high values
 * of a PriceList bean. The name color follows the entry's active flag, and the second sell and buy
 * fields are colored by integer color codes. A holder kept in the view tag lets recycled rows skip
 * the view lookups.
 */
package app.trade.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.bean.PriceList;

import java.util.List;

public class PriceListAdapter extends BaseAdapter{
    
	private LayoutInflater inflater;
	private List priceLists;
	
	public PriceListAdapter(Context context,List list){
		inflater = LayoutInflater.from(context);
		priceLists = list;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null list is shown as empty instead of failing.
		return priceLists == null ? 0 : priceLists.size();
	}

	@Override
	public Object getItem(int position) {
		if(priceLists == null || priceLists.size() == 0) return null;
		return priceLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(position == 0)return 0;
		return position;
	}
    Context context;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PriceListHolder getHolder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listview_home_item, null);

			getHolder = new PriceListHolder();
			
			getHolder.nameText = (TextView)convertView.findViewById(R.id.pricelist_name);
			getHolder.sell1Text = (TextView)convertView.findViewById(R.id.pricelist_sell1);
			getHolder.sell2Text = (TextView)convertView.findViewById(R.id.pricelist_sell2);
			getHolder.sell3Text = (TextView)convertView.findViewById(R.id.pricelist_sell3);
			getHolder.buy1Text = (TextView)convertView.findViewById(R.id.pricelist_buy1);
			getHolder.buy2Text = (TextView)convertView.findViewById(R.id.pricelist_buy2);
			getHolder.buy3Text = (TextView)convertView.findViewById(R.id.pricelist_buy3);
			getHolder.sellLowText = (TextView)convertView.findViewById(R.id.pricelist_lowsell);
			getHolder.buyHighText = (TextView)convertView.findViewById(R.id.pricelist_highbuy);
			
			convertView.setTag(getHolder);
		}else {
			getHolder = (PriceListHolder)convertView.getTag();
		}
		
		// Most fields come from this one fetched entry, while the active-flag checks below read
		// the entry again by position. systemCountry must be non-null since equals is called on
		// it, and a region such as "US" falls through to the plain name.
		PriceList list = (PriceList)priceLists.get(position);
		// product name by system region: CN, TW/HK, or default
		if(BaseActivity.systemCountry.equals("CN")){
			getHolder.nameText.setText(list.getPricelistNameCH());
		}else if(BaseActivity.systemCountry.equals("TW") || BaseActivity.systemCountry.equals("HK")){
			getHolder.nameText.setText(list.getPricelistNameHK());
		}else {
			getHolder.nameText.setText(list.getPricelistName());
		}
		
		// A null or empty active flag leaves the name color unchanged. "0" and "1" select the two
		// colors, and any other value also leaves the color as it is.
		if(!TextUtils.isEmpty(((PriceList)priceLists.get(position)).getActive())){
			if(((PriceList)priceLists.get(position)).getActive().equals("0")){
				getHolder.nameText.setTextColor(context.getResources().getColor(R.color.price_color3));
			}else if(((PriceList)priceLists.get(position)).getActive().equals("1")){
				getHolder.nameText.setTextColor(context.getResources().getColor(R.color.hgc1c1c1));
			}
		}
		
		getHolder.sell1Text.setText(list.getPricelistSell1());
		
		// color 0: green, 1: white, otherwise red
		if(list.getPriceSellColor() == 0){
			// A code outside 0 and 1, for example 2 or -1, takes the last branch. The buy side
			// below applies the same mapping to buy2Text.
			getHolder.sell2Text.setTextColor(0xff46ed00);
		}else if(list.getPriceSellColor() == 1){
			getHolder.sell2Text.setTextColor(0xffffffff);
		}else {
			getHolder.sell2Text.setTextColor(0xffff0200);
		}
		
		getHolder.sell2Text.setText(list.getPricelistSell2());
		
		getHolder.sell3Text.setText(list.getPricelistSell3());
		getHolder.buy1Text.setText(list.getPricelistBuy1());
		
		if(list.getPriceBuyColor() == 0){
			getHolder.buy2Text.setTextColor(0xff46ed00);
		}else if(list.getPriceBuyColor() == 1){
			getHolder.buy2Text.setTextColor(0xffffffff);
		}else {
			getHolder.buy2Text.setTextColor(0xffff0200);
		}
		
		getHolder.buy2Text.setText(list.getPricelistBuy2());
		getHolder.buy3Text.setText(list.getPricelistBuy3());
		// Low and high values are shown exactly as the bean returns them, with no formatting.
		getHolder.sellLowText.setText(list.getPricelistSellLow());
		getHolder.buyHighText.setText(list.getPricelistBuyHigh());
			
		return convertView;
	}
	
	/**
	 * Holds the nine text views of one row so that rebinding skips findViewById.
	 */
	class PriceListHolder{
		TextView nameText,sell1Text,sell2Text,sell3Text,buy1Text,buy2Text,buy3Text,sellLowText,buyHighText;
	}
}
