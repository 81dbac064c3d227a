/*
 * Shows past search strings as rows. Each list element is cast to CharSequence and bound into one
 * text view, which is cached through a holder in the row's tag.
 */
package app.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter{
    
	private LayoutInflater inflater;
	private List history;
	
	public SearchHistoryAdapter(Context context,List list){
		inflater = LayoutInflater.from(context);
		history = list;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null history list yields no rows, and getItem likewise returns null when the list is
		// null or empty.
		return history == null ? 0 : history.size();
	}

	@Override
	public Object getItem(int position) {
		if(history == null || history.size() == 0) return null;
		return history.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(position == 0)return 0;
		return position;
	}
    Context context;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryHolder getHolder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.search_his_listitem, null);
			
			getHolder = new HistoryHolder();
			getHolder.historyText = (TextView)convertView.findViewById(R.id.search_histext);
			
			convertView.setTag(getHolder);
		}else {
			getHolder = (HistoryHolder)convertView.getTag();
		}
        
		// Elements must be CharSequence instances such as String; any other type makes this cast
		// throw ClassCastException.
		getHolder.historyText.setText((CharSequence)history.get(position));
			
		return convertView;
	}
	
	class HistoryHolder{
		TextView historyText;
	}
}
