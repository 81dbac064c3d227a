/*
 * Renders order groups in a list widget and reports row actions to the owner through a Handler.
 * getView builds or reuses a GroupViewHolder, fills thirteen TextViews with the group name and its
 * stop and profit fields, then attaches click listeners that post a Message carrying the row
 * position in arg1. The delete button posts what 0x1233; the edit button and a click anywhere on
 * the row both post 0x1235. The handler's owner tells the actions apart by what and finds the
 * group by indexing its list with arg1.
 */
package app.trade.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.GroupList;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Receives the delete and edit messages; it must be non-null before any button or row is
     * clicked.
     */
    Handler handler;
    Context context;
    private List groups;

    public GroupListAdapter(Context context, List groups, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Null for a null or empty list; any other index must be in range.
        if (groups == null || groups.size() == 0) {
            return null;
        } else {
            return groups.get(position);
        }
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id; both branches return it.
        return i == 0 ? 0 : i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // On a recycled row the holder comes from the tag, so the findViewById lookups below run
        // once per created row.
        GroupViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.storegroup_list,null);
            holder = new GroupViewHolder();
            holder.groupNameView = (TextView) view.findViewById(R.id.group_name);
            holder.groupDiedView = (TextView) view.findViewById(R.id.group_died);
            holder.groupOddView = (TextView) view.findViewById(R.id.group_odd);
            holder.deleteButton = (Button) view.findViewById(R.id.group_delete);
            holder.editButton = (Button) view.findViewById(R.id.group_edit);
            holder.stopOddView = (TextView) view.findViewById(R.id.grstop_odd);
            holder.profitOddView = (TextView) view.findViewById(R.id.grprofit_odd);
            holder.stopTypeView = (TextView) view.findViewById(R.id.grstop_type);
            holder.profitTypeView = (TextView) view.findViewById(R.id.grprofit_type);
            holder.stopPriceView = (TextView) view.findViewById(R.id.grstop_price);
            holder.profitPriceView = (TextView) view.findViewById(R.id.grprofit_price);
            holder.stopNumView = (TextView) view.findViewById(R.id.grstop_num);
            holder.profitNumView = (TextView) view.findViewById(R.id.grprofit_num);
            holder.stopNum1View = (TextView) view.findViewById(R.id.grstop_num1);
            holder.profitNum1View = (TextView) view.findViewById(R.id.grprofit_num1);

            view.setTag(holder);

        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        // Every element must be a GroupList; each line casts and fetches the same element again.
        holder.groupNameView.setText(((GroupList)groups.get(position)).getGroupName());
        holder.groupDiedView.setText(((GroupList)groups.get(position)).getGroupDeid());
        holder.groupOddView.setText(((GroupList)groups.get(position)).getGroupOdd());
        holder.stopOddView.setText(((GroupList)groups.get(position)).getgrStopOdd());
        holder.profitOddView.setText(((GroupList)groups.get(position)).getgrProfitOdd());
        holder.stopTypeView.setText(((GroupList)groups.get(position)).getgrStopType());
        holder.profitTypeView.setText(((GroupList)groups.get(position)).getgrProfitType());
        holder.stopPriceView.setText(((GroupList)groups.get(position)).getgrStopPrice());
        holder.profitPriceView.setText(((GroupList)groups.get(position)).getgrProfitPrice());
        holder.stopNumView.setText(((GroupList)groups.get(position)).getgrStopNum());
        holder.profitNumView.setText(((GroupList)groups.get(position)).getgrProfitNum());
        holder.stopNum1View.setText(((GroupList)groups.get(position)).getgrStopNum1());
        holder.profitNum1View.setText(((GroupList)groups.get(position)).getgrProfitNum1());

        // Listeners are set again on every call, not only at inflation, so a recycled row reports
        // the position it now shows rather than the one it was built for.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Message per click; arg1 carries the position, so the receiver indexes the
                // same list this adapter holds.
                Message msg = new Message();
                msg.arg1 = position;
                msg.what = 0x1233;
                handler.sendMessage(msg);
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.arg1 = position;
                msg.what = 0x1235;
                handler.sendMessage(msg);
            }
        });
        // Tapping anywhere on the row sends the same code as the edit button, so a row tap and an
        // edit press are handled alike.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.arg1 = position;
                msg.what = 0x1235;
                handler.sendMessage(msg);
            }
        });

        return  view;
    }



    class GroupViewHolder{
        TextView groupNameView,groupDiedView,groupOddView,stopOddView,profitOddView,
                stopTypeView,profitTypeView,stopPriceView,profitPriceView,stopNumView,profitNumView,stopNum1View,profitNum1View;
        Button deleteButton,editButton;
    }
}
