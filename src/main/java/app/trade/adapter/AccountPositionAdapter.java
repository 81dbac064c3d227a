/*
 * Binds a list of account position records to list rows, each showing product name, buy hands, net
 * value and sell hands. getView inflates a row only when no recycled view is supplied, caches its
 * four TextViews in a PositionViewHolder stored as the view's tag, and reuses that holder on later
 * calls. The list is held by reference, so the widget sees whatever the owner puts in it the next
 * time it asks for the count and rows.
 */
package app.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.AccPosList;

import java.util.List;

public class AccountPositionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Context context;
    private List items;

    public AccountPositionAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget draws no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        if (items == null || items.size() == 0) {
            return null;
        } else {
            return items.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself; the zero branch yields the same value as the other.
        return i == 0 ? 0 : i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PositionViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.account_item,null);
            holder = new PositionViewHolder();
            holder.productNameView = (TextView) view.findViewById(R.id.position_products_name);
            holder.buyHandsView = (TextView) view.findViewById(R.id.position_buyhands_num);
            holder.netValueView = (TextView) view.findViewById(R.id.position_netvalue_num);
            holder.sellHandsView = (TextView) view.findViewById(R.id.position_sellhands_num);
            view.setTag(holder);

        } else {
            holder = (PositionViewHolder) view.getTag();
        }
        // Every element must be an AccPosList, or this cast throws ClassCastException.
        final AccPosList positionList = (AccPosList) items.get(position);


        holder.productNameView.setText(positionList.getPosProduct());
        holder.buyHandsView.setText(positionList.getPosBuyhand());
        holder.netValueView.setText(positionList.getPosNetValue());
        holder.sellHandsView.setText(positionList.getPosSsellhand());
        return view;


    }

    class PositionViewHolder{
        TextView productNameView,buyHandsView,netValueView,sellHandsView;
    }


}
