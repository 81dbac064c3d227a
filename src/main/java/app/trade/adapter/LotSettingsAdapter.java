/*
 * Edits a list of lot settings where each row has an editable amount, a lot value and a checkbox.
 * getView inflates a fresh row on each call, writes the bean's values into it, and wires two
 * listeners that write back to the shared list. Typing updates that bean's amount. A checkbox
 * click clears every bean's choice, marks this one as chosen and refreshes the list, leaving one
 * chosen row.
 */
package app.trade.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.LotSettingsBean;

import java.util.List;

public class LotSettingsAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    public List lots;

    public LotSettingsAdapter(Context context, List lots) {
        this.lots = lots;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // lots must be non-null, since size is called on it directly.
        return lots.size();
    }

    @Override
    public Object getItem(int i) {
        return lots.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View content = inflater.inflate(
                R.layout.lot_settings_listview_item, null);
        EditText etAmount = (EditText) content.findViewById(R.id.et_amount);
        TextView tvLot = (TextView) content.findViewById(R.id.tv_lot);
        CheckBox cbLot = (CheckBox) content.findViewById(R.id.cb_lot);
        etAmount.setText(String.valueOf(((LotSettingsBean) lots.get(position))
                .getAmount()));
        // The position is kept on the EditText so the text watcher can find which bean to update.
        etAmount.setTag(position);
        tvLot.setText(" * "
                + ((LotSettingsBean) lots.get(position)).getLot());
        cbLot.setChecked(((LotSettingsBean) lots.get(position))
                .isChoose());
        cbLot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing all beans first keeps the choice single; notifyDataSetChanged redraws
                // every row so the other checkboxes show unchecked.
                for (int i = 0; i < lots.size(); i++) {
                    ((LotSettingsBean) lots.get(i))
                            .setChoose(false);
                }
                ((LotSettingsBean) lots.get(position))
                        .setChoose(true);
                cbLot.setChecked(true);
                notifyDataSetChanged();
            }
        });
        // Added after the setText above, so filling in the initial amount does not fire it; each
        // edit stores the raw string, even an empty one.
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                int i = (Integer) etAmount.getTag();
                ((LotSettingsBean) lots.get(i)).setAmount(s
                        .toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return content;
    }
}
