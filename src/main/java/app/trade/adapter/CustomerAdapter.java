/*
 * Fills a list widget with customer rows showing user name, account, product, market profit and
 * loss, and asset value. getView inflates a row only when no recycled view is given, keeps its
 * five TextViews in a CustomerViewHolder set as the view's tag, and otherwise reuses that holder
 * before writing the customer at the position.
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

public class CustomerAdapter extends BaseAdapter {


    private LayoutInflater inflater;
    Context context;
    private List items;



    public CustomerAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }


    @Override
    public int getCount() {

        // A null list counts as empty, so no rows are drawn.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {

        // Returns null for a null or empty list; any other index goes straight to the list, so it
        // must be within its size.
        if (items == null || items.size() == 0) {
            return null;
        } else {
            return items.get(i);
        }

    }

    @Override
    public long getItemId(int i) {
        // The id is the position; both branches give the same value.
        return i == 0 ? 0 : i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        CustomerViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.customer_list_item,null);
            holder = new CustomerViewHolder();
            holder.userNameView = (TextView) view.findViewById(R.id.userName);
            holder.accountView = (TextView) view.findViewById(R.id.account);
            holder.productView = (TextView) view.findViewById(R.id.product);
            holder.marketPlView = (TextView) view.findViewById(R.id.marketPL);
            holder.assetValueView = (TextView) view.findViewById(R.id.assetVaule);
            view.setTag(holder);

        } else {
            holder = (CustomerViewHolder) view.getTag();
        }

        // Each element must be a Customer, or the cast throws ClassCastException.
        holder.userNameView.setText(((Customer)items.get(position)).getUserName());
        holder.accountView.setText(((Customer)items.get(position)).getAccount());
        holder.productView.setText(((Customer)items.get(position)).getProduct());
        holder.marketPlView.setText(((Customer)items.get(position)).getMarketPL());
        holder.assetValueView.setText(((Customer)items.get(position)).getAssetVaule());
        return  view;


    }


    class CustomerViewHolder{
        TextView userNameView,accountView,productView,marketPlView,assetValueView;
    }
}
