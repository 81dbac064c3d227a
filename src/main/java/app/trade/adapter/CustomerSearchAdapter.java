/*
 * Binds a list of Customer beans to search-result rows, each showing five text fields taken from
 * the Customer's getters. Each row keeps a holder in its view tag, so the views are looked up once
 * when the row is inflated and reused when the list recycles it.
 */
package app.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.Customer;

import java.util.List;

public class CustomerSearchAdapter extends BaseAdapter {
    
	private LayoutInflater inflater;
	private List customers;
	
	public CustomerSearchAdapter(Context context,List list){
		inflater = LayoutInflater.from(context);
		customers = list;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return customers == null ? 0 : customers.size();
	}

	@Override
	public Object getItem(int position) {
		if(customers == null || customers.size() == 0) return null;
		return customers.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(position == 0)return 0;
		return position;
	}
    Context context;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomerHolder getHolder;
		// The holder lookups run only on inflation. A recycled view brings its holder back through
		// getTag, which relies on every row being built by this method.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.search_cus_listitem, null);
			
			getHolder = new CustomerHolder();
			getHolder.userNameText = (TextView)convertView.findViewById(R.id.sea_userName);
			getHolder.accountText = (TextView)convertView.findViewById(R.id.sea_account);
			getHolder.productText = (TextView)convertView.findViewById(R.id.sea_product);
			getHolder.marketPLText = (TextView)convertView.findViewById(R.id.sea_marketPL);
			getHolder.assetValueText = (TextView)convertView.findViewById(R.id.sea_assetVaule);
			
			convertView.setTag(getHolder);
		}else {
			getHolder = (CustomerHolder)convertView.getTag();
		}
        
		
		// All five fields are overwritten on each bind, so nothing from the row's previous
		// customer remains.
		getHolder.userNameText.setText(((Customer)customers.get(position)).getUserName());
		getHolder.accountText.setText(((Customer)customers.get(position)).getAccount());
		getHolder.productText.setText(((Customer)customers.get(position)).getProduct());
		getHolder.marketPLText.setText(((Customer)customers.get(position)).getMarketPL());
		getHolder.assetValueText.setText(((Customer)customers.get(position)).getAssetVaule());

		return convertView;
	}
	
	class CustomerHolder{
		TextView userNameText,accountText,productText,marketPLText,assetValueText;
	}
}
