/*
 * Hosts the app's one screen: a ViewPager whose single page is the refrigerant property view built
 * by RefPropertyClass, plus an overflow menu that opens two information dialogs. onCreate builds
 * the RefPropertyClass, which also starts its server connection, and hands its page view to a
 * PagerAdapter backed by pageViewArray. onDestroy shuts down the receive loop that object runs.
 * onMenuOpened uses reflection so the overflow menu shows item icons.
 */
package com.norvaria.liangjun.refpropertylab;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.norvaria.liangjun.refpropertylab.RefProperty.RefPropertyClass;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private ArrayList<View> pageViewArray;
    /**
     * Kept as a field so onDestroy can reach its socket, flag and receive thread.
     */
    private RefPropertyClass refPropPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewPager);
        pageViewArray = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();

        refPropPage = new RefPropertyClass(inflater,MainActivity.this, MainActivity.this);
        // The pager shows pages in the order they are added here, so this page is position 0.
        pageViewArray.add(refPropPage.viewPage_RefProperty);

        // Pages are prebuilt views, so the adapter attaches and detaches the same View objects
        // instead of inflating new ones.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViewArray.size();
            }

            //此时需要销毁之前渲染的ui,防止界面内容重叠!
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(pageViewArray.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Returning the view itself as the page key is what lets isViewFromObject match by
                // identity.
                container.addView(pageViewArray.get(position));
                return pageViewArray.get(position);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);
        hideKeyborad();
    }

    /**
     * Public because RefPropertyClass calls it through its MainActivity reference. Using the decor
     * view's token hides the keyboard whichever view in the window holds focus.
     */
    public void hideKeyborad(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null thread means the connect step got as far as starting it; otherwise there is
        // nothing to stop.
        if(refPropPage.recieveThread != null){
            // The flag is cleared first so the loop does not read again. Closing the socket makes
            // a read in progress fail, which ends the loop.
            refPropPage.isRecieved = false;
            try {
                refPropPage.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            refPropPage.closeRecieveThread();
        }
    }


     @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        setOverflowIconVisible(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Acts only for the action bar feature and only when the menu's class is named MenuBuilder,
     * because the hidden setOptionalIconsVisible method is looked up by name on that class. Any
     * reflection failure is only printed and the menu opens unchanged.
     */
    public static void setOverflowIconVisible(int featureId, Menu menu) {
        if (featureId % 100 == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true is what makes the inflated menu show.
        getMenuInflater().inflate(R.menu.over_flow_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each id is checked on its own, and every item still goes on to the superclass call at
        // the end.
        if(id == R.id.menu_about){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("关于");
            builder.setMessage("本程序由\"示例工作室(Example Studio)\"团队开发，旨在提供常用制冷剂物性计算，计算精度与REFPROP 9.1相当，方便从事暖通空调、化工领域研发设计等人士使用。如有对于本程序的建议和意见，请联系作者。");
            builder.setPositiveButton("确定",null);
            builder.setIcon(R.drawable.navi_refproperty_icon);
            builder.show();
        }

        if(id == R.id.menu_contact){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("联系作者");
            builder.setMessage("\"示例工作室(Example Studio)\"团队对各类空调系统仿真，选型软件开发，换热器优化有着丰富的经验和积累。如果对于本程序的建议或者相关领域的合作意向请发送邮件至:\ncontact@mail.example");
            builder.setPositiveButton("确定",null);
            builder.setIcon(R.drawable.contact_icon);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

}
