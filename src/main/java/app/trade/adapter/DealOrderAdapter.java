/*
 * Backs an expandable list of deal orders. Each group row shows an order's product, side, original
 * lots, amount and deal price. Its single child row shows the order number, commission, input date
 * and input user. Both rows read the same DealOrderStorage entry by group position, since getChild
 * returns null and the child is located through groupPosition alone. Group rows reuse views
 * through a holder tag, while child rows are inflated anew each time.
 */
package app.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.util.DealOrderStorage;

import java.text.DecimalFormat;
import java.util.List;

public class DealOrderAdapter extends BaseExpandableListAdapter{  
    private Context context;  
    LayoutInflater inflater = null;
    List orders;
    /**
     * getChildView overwrites these four views on every call, so they only refer to the child row
     * built most recently.
     */
    TextView oddNumsText,commissionText,inputDateText,userText;
    DecimalFormat formatter;
    
    public DealOrderAdapter(Context context,List orders){    
        this.context = context;  
        this.orders = orders;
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
    	
    	// No recycling here: convertView is replaced by a fresh inflation, so the lookups below
    	// run on each call.
    	convertView = inflater.inflate(R.layout.eplistview_order_item, null);
    	
    	oddNumsText = (TextView)convertView.findViewById(R.id.odd_nums);
		commissionText = (TextView)convertView.findViewById(R.id.tv_commission);
		inputDateText = (TextView)convertView.findViewById(R.id.tv_input_date);
		userText = (TextView)convertView.findViewById(R.id.tv_input_user);

		oddNumsText.setText(((DealOrderStorage)orders.get(groupPosition)).getOrderNo());
		commissionText.setText(((DealOrderStorage)orders.get(groupPosition)).getCommission());
		inputDateText.setText(((DealOrderStorage)orders.get(groupPosition)).getInputDate());
		userText.setText(((DealOrderStorage)orders.get(groupPosition)).getInputUser());
	    
        return convertView;    
    }  

    @Override
    public int getChildrenCount(int groupPosition) {    
        // Each order has exactly one detail child, which is why getChildView ignores
        // childPosition.
        return 1;    
    }  

    @Override
    public Object getGroup(int groupPosition) {    
        return orders.get(groupPosition);    
    }  

    @Override
    public int getGroupCount() {    
    	// A null list gives zero groups. getGroup and the view methods still expect a non-null
    	// list containing the requested index.
    	return orders == null ? 0 : orders.size();
    }  

    @Override
    public long getGroupId(int groupPosition) {    
        return groupPosition;    
    }  
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,   
            View convertView, ViewGroup parent) {
    	OrderGroupHolder getHolder;
    	if(convertView == null){
        	convertView = inflater.inflate(R.layout.listview_order_item, null);
        	getHolder = new OrderGroupHolder();
        	
        	getHolder.nameText = (TextView)convertView.findViewById(R.id.list_odd_name);
        	getHolder.sellbuyText = (TextView)convertView.findViewById(R.id.list_odd_sb);
        	getHolder.lotText = (TextView)convertView.findViewById(R.id.list_odd_lot);
        	getHolder.colonText = (TextView)convertView.findViewById(R.id.list_odd_colon);
        	getHolder.lotsOriginText = (TextView)convertView.findViewById(R.id.list_odd_sbnum);
        	getHolder.amountText = (TextView)convertView.findViewById(R.id.market_porl);
        	getHolder.dealPriceText = (TextView)convertView.findViewById(R.id.list_odd_trans);
        	getHolder.buttonLayout = (LinearLayout)convertView.findViewById(R.id.line_button);
        	convertView.setTag(getHolder);
        }else {
        	getHolder = (OrderGroupHolder)convertView.getTag();
        }
    	
    	// The expand state is applied on every bind because a recycled row may come from a group
    	// in the other state.
    	if(isExpanded){
    		getHolder.buttonLayout.setBackgroundResource(R.drawable.sto_open);
    	}else {
    		getHolder.buttonLayout.setBackgroundResource(R.drawable.sto_close);
    	}
    	
    	getHolder.nameText.setText(((DealOrderStorage)orders.get(groupPosition)).getProduct());
		getHolder.sellbuyText.setText(((DealOrderStorage)orders.get(groupPosition)).getSellbuyName());
		getHolder.lotsOriginText.setText(((DealOrderStorage)orders.get(groupPosition)).getLotsOrigin());
		
		// sellbuy "1" and the other side use different text colors
		if(((DealOrderStorage)orders.get(groupPosition)).getSellbuy().equals("1")){
			// Both branches color all four views, so a recycled row never keeps the other side's
			// color. getSellbuy must be non-null because equals is called on it, and any value but
			// "1", such as "2" or "", takes the else branch.
			getHolder.sellbuyText.setTextColor(0xff6633cc);
			getHolder.colonText.setTextColor(0xff6633cc);
			getHolder.lotText.setTextColor(0xff6633cc);
			getHolder.lotsOriginText.setTextColor(0xff6633cc);
		}else {
			getHolder.sellbuyText.setTextColor(0xffcc9900);
			getHolder.colonText.setTextColor(0xffcc9900);
			getHolder.lotText.setTextColor(0xffcc9900);
			getHolder.lotsOriginText.setTextColor(0xffcc9900);
		}
		
		getHolder.amountText.setText(((DealOrderStorage)orders.get(groupPosition)).getAmountOrigin());
		getHolder.dealPriceText.setText(((DealOrderStorage)orders.get(groupPosition)).getDealPrice());
		
        return convertView;    
    }  

    @Override
    public boolean hasStableIds() {    
        return true;    
    }  

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {    
        // Child rows are selectable, so the list reports clicks on the detail row.
        return true;    
    }  


    /**
     * Caches the group row's views and is attached as the row's tag on inflation. lotText and
     * colonText are only colored here, never given text.
     */
    class OrderGroupHolder{
    	TextView nameText,sellbuyText,lotText,lotsOriginText,amountText,colonText,dealPriceText;
    	LinearLayout buttonLayout;
    }
}
