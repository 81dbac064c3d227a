/*
 * Runs as a JUnit test but serves as a start command. It starts TradeServer with ticking prices
 * and logs in through LoginActivity with the account and password system properties. It then
 * captures the login screen and the main screen. Each capture writes a PNG of the decor view and a
 * UTF-8 text file of the visible texts, in view order, into target/start. Native graphics mode
 * makes Robolectric draw real pixels into the bitmaps.
 */
package com.galrarel.androidtrade;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import tradeserver.ServerData;

/**
 * The start command (see README), not part of the test run: starts the stand-in trading server, launches the
 * manifest's launcher activity, logs in with -Daccount (default the demo client) and -Dpassword, and writes the
 * login screen and the main screen as PNG files with their visible texts into target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends TradeTestBase {

    @Test
    public void start() throws Exception {
        // The base class's @Before switched ticking off; this run wants the prices to move.
        server.setTicking(true);
        String account = System.getProperty("account", ServerData.DEMO_ACCOUNT);
        String password = System.getProperty("password", ServerData.PASSWORD);
        File out = new File("target/start");
        out.mkdirs();

        LoginActivity login = openLogin();
        // The sales radio button has to be chosen before login for the sales account, as login()
        // in the base class also does.
        if (ServerData.SALES_ACCOUNT.equals(account)) {
            login.findViewById(R.id.rb_sales).performClick();
        }
        ((EditText) login.findViewById(R.id.use_name)).setText(account);
        ((EditText) login.findViewById(R.id.use_password)).setText(password);
        write(login, new File(out, "1-login"));
        login.findViewById(R.id.login_btn).performClick();

        // Waits up to 20 s for the intent that LoginActivity starts after the server accepts the
        // login, then builds the main screen from that intent.
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class, nextActivity(login, 20)).setup().get();
        // Robolectric only records service starts, so the price services run from here.
        startRequestedServices();
        waitUntil("the first pushed prices", 10, () -> {
            ListView l = main.findViewById(R.id.home_listview);
            // A screen without home_listview also counts as ready, so that case does not time out.
            return l == null || (l.getAdapter() != null && l.getAdapter().getCount() > 0);
        });
        // Three more seconds, within a 5 s limit, while waitUntil keeps running the looper so
        // ticks reach the list before the capture.
        long end = System.currentTimeMillis() + 3000;
        waitUntil("prices to move", 5, () -> System.currentTimeMillis() > end);
        write(main, new File(out, "2-main"));
        System.out.println("Screens written to " + out.getAbsolutePath());
    }

    private static void write(Activity activity, File base) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(base.getPath() + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            texts(root, text);
        }
    }

    private static void texts(View view, PrintWriter out) {
        // An invisible or gone view is skipped along with all its children, so the text file holds
        // only what shows on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            // Empty texts are left out; EditText is a TextView, so typed field contents are
            // included.
            if (s.length() > 0) {
                out.println(s);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child order, so the lines follow the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
