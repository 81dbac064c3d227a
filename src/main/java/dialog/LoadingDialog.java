/*
 * Builds a dialog in code that shows an indeterminate spinner followed by a message, and keeps it
 * open when the user touches outside it. The two-argument constructor takes its message from
 * R.string.loadding and passes it to the three-argument one.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

/**
 * 加载对话框: a spinner with a message. The theme is a style resource; 0 or any other value that
 * is not a resource id (LoginActivity passes 1) means R.style.CustomProgressDialog.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		this(context, theme, context.getString(R.string.loadding));
	}

	public LoadingDialog(Context context, int theme, String message) {
		// App resource ids carry the package id in their top byte, so they are always above
		// 0xFFFF. Example: theme 1 fails the test and gives CustomProgressDialog, while a real
		// style id is used as it is.
		super(context, theme > 0xFFFF ? theme : R.style.CustomProgressDialog);
		// 16 dp converted to pixels and truncated; at density 2 this gives 32.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setPadding(padding, 0, 0, 0);
		layout.addView(text);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
	}
}
