/*
 * Captures screenshots of a full walk through the app. It opens the role dialog, answers it, then
 * selects each of the five bottom-navigation tabs in turn. Each view is drawn into a bitmap at the
 * configured 360x640dp xhdpi size and written out as a PNG.
 */
package selderia.notes;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches MainActivity in Robolectric against the server replacement
 * from stubs/ (on a loopback port, through the app's own server_url setting), answers the role
 * question with -Drole (student unless "teacher"), and saves a PNG of each screen to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    static void shot(View v, String name) throws Exception {
        // A view that was never laid out, such as a dialog's decor, reports width 0. Measuring at
        // most 720x1280 pixels, which is 360x640dp at xhdpi, gives it a size to draw at.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Filling white first keeps transparent regions from coming out blank in the PNG.
        b.eraseColor(0xFFFFFFFF);
        v.draw(new Canvas(b));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("screen: " + f.getAbsolutePath());
    }

    @Test public void start() throws Exception {
        System.out.println("server: " + prefs().getString("server_url", ""));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "0-role");
        // Any value other than exactly "teacher", including an unset property, answers with the
        // negative button.
        press("teacher".equals(System.getProperty("role")) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        int[] tabs = {R.id.nav_notes, R.id.nav_ledger, R.id.nav_courses, R.id.nav_consume, R.id.nav_mine};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            waitFor("tab", () -> true);
            // File names put the position first, then the tab's title, for example "1-便签" for the
            // notes tab.
            shot(a.getWindow().getDecorView(), (i + 1) + "-" + nav.getMenu().findItem(tabs[i]).getTitle());
        }
    }
}
