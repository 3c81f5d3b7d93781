/*
 * Checks MainActivity under Robolectric with no server running: the initial property page with its
 * refrigerant spinner and default inputs, the dialogs the two menu items open, and that opening
 * the menu turns on item icons. Each test gets its own activity, built when the fields are
 * initialized and destroyed afterward.
 */
package com.norvaria.liangjun.refpropertylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvaria.liangjun.refpropertylab.RefProperty.RefTypeClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume. JUnit makes a new test instance for each test method,
     * so no two tests share an activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void destroy() {
        // Finishes the lifecycle that setup() started, so each activity is destroyed before the
        // next test runs.
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsThePropertyPage() {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager holds exactly one page, and the spinner has to be found inside that page's
        // view.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0).findViewById(R.id.spinner_RefProperty_RefType) != null);
        Spinner spinner = activity.findViewById(R.id.spinner_RefProperty_RefType);
        String[] names = {"R22", "R134A", "R404A", "R410A"};
        assertEquals(names.length, spinner.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((RefTypeClass) spinner.getItemAtPosition(i)).name);
        }
        // The defaults are a pressure of 300 and a temperature of 20, which is the PT pair the
        // connected tests see sent as R22;PT;300;20;.
        assertEquals("压力(kPa)", text(R.id.tv_RefProperty_Var1));
        assertEquals("300", text(R.id.et_RefProperty_Var1));
        assertEquals("温度(℃)", text(R.id.tv_RefProperty_Var2));
        assertEquals("20", text(R.id.et_RefProperty_Var2));
    }

    private void assertMenuDialog(int itemId, String title, String message) {
        shadowOf(activity).clickMenuItem(itemId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is looked up by the appcompat alertTitle id, not a framework id. The message
        // only has to contain the given text.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
        dialog.dismiss();
    }

    @Test
    public void menuItemsOpenTheirDialogs() {
        assertMenuDialog(R.id.menu_about, "关于", "常用制冷剂物性计算");
        assertMenuDialog(R.id.menu_contact, "联系作者", "contact@mail.example");
    }

    @Test
    public void openedOverflowShowsItsItemsIcons() throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
        // getOptionalIconsVisible is not public, so it is read by reflection. True means
        // onMenuOpened asked the menu to show its item icons.
        Method iconsVisible = MenuBuilder.class.getDeclaredMethod("getOptionalIconsVisible");
        iconsVisible.setAccessible(true);
        assertTrue((Boolean) iconsVisible.invoke(menu));
    }
}
