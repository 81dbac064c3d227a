/*
 * Shows closed orders in a RecyclerView, one card per CloseOrder with open and close details, buy
 * or sell side, commissions, lots and profit and loss. onCreateViewHolder inflates a card and
 * CloseOrderViewHolder looks up its views once; onBindViewHolder delegates to bindOrder, which
 * fills labels and values on every bind. A click on the detail toggle flips the order's expanded
 * flag through toggleExpanded, and the rebind that follows shows or hides four extra table rows.
 * The expanded state lives on the order bean, not the view, so recycled views show the right
 * state.
 */
package app.trade.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.CloseOrder;

import java.util.List;

public class CloseOrderAdapter  extends RecyclerView.Adapter{

    private Context context;

    private List orders;


    public CloseOrderAdapter(Context context, List orders) {
        this.context = context;
        this.orders = orders;
    }


    /**
     * Flipping the flag on the bean rather than on the view keeps the state with the data;
     * notifyItemChanged then makes RecyclerView call onBindViewHolder again for that position,
     * which is where the row visibility and toggle text are actually updated.
     */
    private void toggleExpanded(CloseOrder order, int position, View v) {
        // toggle
        order.setExpanded(!order.getExpanded());
        notifyItemChanged(position);
    }


    @Override
    public int getItemCount() {
        // A null list yields zero items.
        return orders == null ? 0 : orders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder creates only one kind of holder, so every holder passed here can be
        // cast to CloseOrderViewHolder.
        bindOrder((CloseOrderViewHolder)holder,position);
    }


    /**
     * Sets every label from string resources and every value from the order on each bind, because
     * a recycled holder still carries the previous order's text; for example, an order with
     * buySell 1 shows the buy string in the buy colour, and any other value shows the sell string
     * in the sell colour.
     */
    public void bindOrder(CloseOrderViewHolder holder, int position) {
        final CloseOrder order = (CloseOrder) orders.get(position);
        holder.productNameView.setText(order.getProductName());
        holder.openOrderNoLabelView.setText(context.getString(R.string.open_order_no));
        holder.openOrderNoView.setText(order.getOpenOrderNo());
        holder.openPriceLabelView.setText(context.getString(R.string.open_price));
        // toPlainString avoids exponent notation, so a BigDecimal such as 1E+3 prints as 1000; the
        // price, commission and lots getters must not return null here.
        holder.openPriceView.setText(order.getOpenPrice().toPlainString());
        holder.buySellLabelView.setText(context.getString(R.string.buy_sell));
        holder.buySellView.setText(order.getBuySell() == 1 ? context.getString(R.string.buy) : context.getString(R.string.sell));
        holder.buySellView.setTextColor(order.getBuySell() == 1 ? context.getResources().getColor(R.color.buy_color) : context.getResources().getColor(R.color.sell_color));
        holder.openCommissionLabelView.setText(context.getString(R.string.open_commission));
        holder.openCommissionView.setText(order.getOpenCommission().toPlainString());
        holder.lotsLabelView.setText(context.getString(R.string.lots));
        holder.lotsView.setText(order.getLots().toPlainString());
        holder.closeOrderNoLabelView.setText(context.getString(R.string.close_order_no));
        holder.closeOrderNoView.setText(order.getCloseOrderNo());
        holder.closePriceLabelView.setText(context.getString(R.string.close_price));
        holder.closePriceView.setText(order.getClosePrice().toPlainString());
        holder.closeCommissionLabelView.setText(context.getString(R.string.close_commission));
        holder.closeCommissionView.setText(order.getCloseCommission().toPlainString());
        holder.pnlLabelView.setText(context.getString(R.string.pnl));
        holder.pnlView.setText(String.valueOf(order.getPnl()));
        // The listener is replaced on each bind, so a click acts on the order and position bound
        // most recently to this holder.
        holder.viewDetailView.setOnClickListener(v -> toggleExpanded(order, position, v));

        holder.openUserLabelView.setText(context.getString(R.string.open_user));
        holder.openUserView.setText(order.getOpenUser());
        holder.openDateLabelView.setText(context.getString(R.string.open_date));
        holder.openDateView.setText(order.getOpenDate());
        holder.closeUserLabelView.setText(context.getString(R.string.close_user));
        holder.closeUserView.setText(order.getCloseUser());
        holder.closeDateLabelView.setText(context.getString(R.string.close_date));
        holder.closeDateView.setText(order.getCloseDate());
        // GONE removes the detail rows from layout entirely, so a collapsed card takes no space
        // for them; the toggle text switches between the close-detail and view-detail strings to
        // match.
        int visiable = order.getExpanded() ? View.VISIBLE : View.GONE;
        if(order.getExpanded())  holder.viewDetailView.setText(context.getString(R.string.close_detail));
        else holder.viewDetailView.setText(context.getString(R.string.view_detail));
        holder.openUserRow.setVisibility(visiable);
        holder.openDateRow.setVisibility(visiable);
        holder.closeUserRow.setVisibility(visiable);
        holder.closeDateRow.setVisibility(visiable);
    }

    @Override
    public CloseOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the card use the parent's layout params
        // while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_close_trade, parent, false);
        return new CloseOrderViewHolder(view);
    }


    /**
     * Static, so it holds no reference to the adapter; it keeps every view of one card, found once
     * at creation.
     */
    static class CloseOrderViewHolder extends RecyclerView.ViewHolder {
        TextView productNameView;
        TextView openOrderNoLabelView;
        TextView openOrderNoView;
        TextView openPriceLabelView;
        TextView openPriceView;
        TextView buySellLabelView;
        TextView buySellView;
        TextView openCommissionLabelView;
        TextView openCommissionView;
        TextView lotsLabelView;
        TextView lotsView;
        TextView closeOrderNoLabelView;
        TextView closeOrderNoView;
        TextView closePriceLabelView;
        TextView closePriceView;
        TextView closeCommissionLabelView;
        TextView closeCommissionView;
        TextView pnlLabelView;
        TextView pnlView;
        TextView viewDetailView;

        TextView openUserLabelView, openUserView;

        TextView openDateLabelView, openDateView;

        TextView closeUserLabelView, closeUserView;

        TextView closeDateLabelView, closeDateView;

        TableRow openUserRow, openDateRow, closeUserRow, closeDateRow;

        /**
         * All lookups happen here, once per created card, so bindOrder only sets text, colour and
         * visibility.
         */
        CloseOrderViewHolder(View itemView) {
            super(itemView);
            productNameView = (TextView) itemView.findViewById(R.id.tv_product_name);
            openOrderNoLabelView = (TextView) itemView.findViewById(R.id.tv_open_order_no_label);
            openOrderNoView = (TextView) itemView.findViewById(R.id.tv_open_order_no);
            openPriceLabelView = (TextView) itemView.findViewById(R.id.tv_open_price_label);
            openPriceView = (TextView) itemView.findViewById(R.id.tv_open_price);
            buySellLabelView = (TextView) itemView.findViewById(R.id.tv_buy_sell_label);
            buySellView = (TextView) itemView.findViewById(R.id.tv_buy_sell);
            openCommissionLabelView = (TextView) itemView.findViewById(R.id.tv_open_commission_label);
            openCommissionView = (TextView) itemView.findViewById(R.id.tv_open_commission);
            lotsLabelView = (TextView) itemView.findViewById(R.id.tv_lots_label);
            lotsView = (TextView) itemView.findViewById(R.id.tv_lots);
            closeOrderNoLabelView = (TextView) itemView.findViewById(R.id.tv_close_order_no_label);
            closeOrderNoView = (TextView) itemView.findViewById(R.id.tv_close_order_no);
            closePriceLabelView = (TextView) itemView.findViewById(R.id.tv_close_price_label);
            closePriceView = (TextView) itemView.findViewById(R.id.tv_close_price);
            closeCommissionLabelView = (TextView) itemView.findViewById(R.id.tv_close_commission_label);
            closeCommissionView = (TextView) itemView.findViewById(R.id.tv_close_commission);
            pnlLabelView = (TextView) itemView.findViewById(R.id.tv_pnl_label);
            pnlView = (TextView) itemView.findViewById(R.id.tv_pnl);
            viewDetailView = (TextView) itemView.findViewById(R.id.tv_view_detail);

            openUserLabelView = (TextView) itemView.findViewById(R.id.tv_open_user_label);

            openUserView = (TextView) itemView.findViewById(R.id.tv_open_user);

            openDateLabelView = (TextView) itemView.findViewById(R.id.tv_open_date_label);

            openDateView = (TextView) itemView.findViewById(R.id.tv_open_date);

            closeUserLabelView = (TextView) itemView.findViewById(R.id.tv_close_user_label);

            closeUserView = (TextView) itemView.findViewById(R.id.tv_close_user);

            closeDateLabelView = (TextView) itemView.findViewById(R.id.tv_close_date_label);

            closeDateView = (TextView) itemView.findViewById(R.id.tv_close_date);

            // These four rows hold the open user, open date, close user and close date pairs that
            // bindOrder shows only while the order is expanded.
            openUserRow = (TableRow) itemView.findViewById(R.id.tr_open_user);

            openDateRow = (TableRow) itemView.findViewById(R.id.tr_open_date);

            closeUserRow = (TableRow) itemView.findViewById(R.id.tr_close_user);

            closeDateRow = (TableRow) itemView.findViewById(R.id.tr_close_date);



        }
    }

}
