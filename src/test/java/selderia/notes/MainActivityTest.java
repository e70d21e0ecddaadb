package selderia.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test public void firstStartAsksRoleThenShowsTheRolesTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);   // 老师版
        assertTrue(Pref.isTeacher(a));
        MaterialToolbar tb = a.findViewById(R.id.toolbar);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertEquals("老师端", tb.getSubtitle().toString());
        assertEquals(R.id.nav_courses, nav.getSelectedItemId());
        assertEquals("学员课程", tb.getTitle().toString());
        assertEquals("记账（学费收入）", nav.getMenu().findItem(R.id.nav_ledger).getTitle().toString());
    }
}
