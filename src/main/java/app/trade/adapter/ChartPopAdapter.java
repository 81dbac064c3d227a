/*
 * Feeds a list widget with one text row per element of a list of maps, showing each map's
 * "name_ch" value cast to CharSequence; the list recycles rows and every call rebinds the text.
 */
package app.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartPopAdapter extends BaseAdapter {
    
	private LayoutInflater inflater;
	private ArrayList items;
	
	public ChartPopAdapter(Context context,ArrayList list){
		inflater = LayoutInflater.from(context);
		items = list;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only a fresh row needs inflating, because a recycled row already has the layout; the
		// text is set below on every call either way.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chartpop_item, null);
		}
		
		((TextView)convertView.findViewById(R.id.poplist_text)).setText((CharSequence)((HashMap)items.get(position)).get("name_ch"));
		
		return convertView;
	}

}
