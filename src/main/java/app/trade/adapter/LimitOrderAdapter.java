/*
 * Lists pending limit orders, one row each with product, order number, price, side, quantity, stop
 * loss, take profit and validity. getView reuses a LimitViewHolder from the recycled view's tag,
 * gets the product's decimal places from PriceDao, and formats price, stop loss and profit with
 * formatPrice to that many places. Coded fields map to text from string arrays. The delete view
 * posts to the Handler a Message with what 4616, the position in arg1 and the order number under
 * "number".
 */
package app.trade.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.pricedb.PriceDao;
import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.Limit;

import java.text.DecimalFormat;
import java.util.List;

public class LimitOrderAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    // 撤单
    private Handler handler = null;
    Context context;
    private List items;

    public LimitOrderAdapter(Context context, List items,
                                  Handler handler) {
        super();
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    /**
     * Rebuilt on every formatPrice call, so it holds only the latest pattern; calls must stay on
     * one thread since DecimalFormat is not synchronized.
     */
    private DecimalFormat decimalFormat;

    /**
     * Builds a pattern of "0." followed by mantissa zeros and formats with it; for example,
     * mantissa 2 gives "0.00", so 3.14159 becomes "3.14" and 1.5 becomes "1.50".
     */
    public String formatPrice(double price, int mantissa) {
        String mant = "";
        for (int i = 0; i < mantissa; i++) {
            mant += "0";
        }
        decimalFormat = new DecimalFormat("0." + mant);
        return decimalFormat.format(price);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null || items.size() == 0) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int i) {
        return i == 0 ? 0 : i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        LimitViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.limitedprice_main,null);
            holder = new LimitViewHolder();
            holder.leftTextView = (TextView) view.findViewById(R.id.textLeft);
            holder.deleteView = (TextView)view.findViewById(R.id.delete);
            holder.numberView = (TextView)view.findViewById(R.id.news_number);
            holder.productView = (TextView)view.findViewById(R.id.news_product);
            holder.priceView = (TextView)view.findViewById(R.id.news_price);
            holder.dealView = (TextView)view.findViewById(R.id.news_deal);
            holder.amountView = (TextView)view.findViewById(R.id.news_amount);
            holder.stopLossView = (TextView)view.findViewById(R.id.new_stoploss);
            holder.stopProfitView = (TextView)view.findViewById(R.id.news_stopProfit);
            holder.validityView = (TextView)view.findViewById(R.id.validitytime);

            view.setTag(holder);
        } else {
            holder = (LimitViewHolder) view.getTag();
        }
        holder.leftTextView.setText(String.valueOf(((Limit) items
                .get(position)).getProductCH()));
        // The listener is reattached on every call, so a recycled row deletes the order at its
        // current position; the order number travels in the bundle so the receiver gets it along
        // with the position.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 4616;
                msg.arg1 = position;

                Bundle bundle = new Bundle();
                bundle.putString("number",((Limit)items.get(position)).getOddNumber());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
        holder.numberView.setText(((Limit)items.get(position)).getOddNumber());
        holder.productView.setText(((Limit) items.get(position)).getProductCH());

        // A new PriceDao is made per row; the product code, not the displayed name, selects the
        // mantissa, which then fixes the decimal places of price, stop loss and profit alike.
        PriceDao priceDao = new PriceDao(context);
        int mantissa = priceDao.getPriceMantissa(((Limit) items.get(position)).getProduct());
        // The price string must parse as a double, or parseDouble throws NumberFormatException.
        holder.priceView.setText(formatPrice(Double.parseDouble(((Limit) items.get(position)).getPrice()),mantissa));

        String[] sellBuy = context.getResources().getStringArray(R.array.sellbuy);
        // Side "1" maps to the first entry of the sellbuy array and "2" to the second; any other
        // value leaves the text untouched.
        if (((Limit)items.get(position)).getSellorbuy().equals("1")){
            holder.dealView.setText(sellBuy[0]);
        }else if (((Limit)items.get(position)).getSellorbuy().equals("2")){
            holder.dealView.setText(sellBuy[1]);
        }
        holder.amountView.setText(((Limit)items.get(position)).getNumber());
        // A stop loss of "0" after trimming spaces means none and shows blank; any other value is
        // parsed and formatted, so "1.2" with mantissa 3 shows "1.200".
        if (((Limit) items.get(position)).getStoploss().trim().equals("0")){
            holder.stopLossView.setText("");
        }else {
            holder.stopLossView.setText(formatPrice(Double.parseDouble(((Limit) items.get(position)).getStoploss()),mantissa));
        }

        if (((Limit) items.get(position)).getProfit().trim().equals("0")){
            holder.stopProfitView.setText("");
        }else {
            holder.stopProfitView.setText(formatPrice(Double.parseDouble(((Limit) items.get(position)).getProfit()),mantissa));
        }

        String[] validityTimes = context.getResources().getStringArray(R.array.validity);
        // Validity codes "1", "2" and "3" pick entries 0, 1 and 2 of the validity array; anything
        // else shows blank.
        if (((Limit)items.get(position)).getValiditytime().equals("1")){
            holder.validityView.setText(validityTimes[0]);
        }else if (((Limit)items.get(position)).getValiditytime().equals("2")){
            holder.validityView.setText(validityTimes[1]);
        }else if (((Limit)items.get(position)).getValiditytime().equals("3")){
            holder.validityView.setText(validityTimes[2]);
        }else {
            holder.validityView.setText("");
        }
        return view;

    }

    class LimitViewHolder{
        TextView leftTextView,deleteView,numberView,productView,priceView,dealView,amountView,stopLossView,stopProfitView,validityView;
    }


}
