/*
 * Adapts the RefTypeClass list to the refrigerant Spinner, showing each entry's name in a
 * one-TextView row inflated from the given layout. BaseAdapter's default dropdown view calls
 * getView, so the open list uses the same rows. Rows are reused through a ViewHolder stored as the
 * view's tag.
 */
package com.norvaria.liangjun.refpropertylab.RefProperty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvaria.liangjun.refpropertylab.R;

import java.util.ArrayList;

public class RefTypeAdaper extends BaseAdapter {

    private Context mContext;
    private int mLayoutId;  // 传递进来的Adapter布局资源ID
    private ArrayList<RefTypeClass> mRefTypeList;
    private int mBackGround;


    //定义LayoutInflater变量 用于把自己设计的Layout显示到Item上
    private LayoutInflater mInflater;


    /**
     * The list is kept by reference. Its order must stay in step with the position-to-code mapping
     * in RefPropertyClass's spinner listener.
     */
    public RefTypeAdaper(Context context,int LayoutId, ArrayList<RefTypeClass> list, int backGround) {

        //因为要把自己设计的布局显示出来，这里我们就要用LayoutInflater来把自己设计的布局找来
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mLayoutId = LayoutId;
        this.mRefTypeList = list;
        this.mBackGround = backGround;

    }

    @Override
    public int getCount() {
        return mRefTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRefTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since entries carry none.
        return position;
    }

    //该函数为重要的函数，用于返回Item的View对象，就是把Item上自己设计的各个控件显示出来
    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        //第一步先将自己设计的各个控件提取出来
        //定义一个ViewHolder对象来存放View
        ViewHolder holder = null;
        if (convertView == null) {

            holder = new ViewHolder();
            //用LayoutInflater来把自己设计的布局得到
            convertView = mInflater.inflate(mLayoutId, null);

            //将控件显示赋值到Holder中
            holder.TV_Name = convertView.findViewById(R.id.TV_Name);
            convertView.setTag(holder);

        } else {
            // A recycled row already carries its holder, so no view lookup by id is repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        //第二步根据获取到的设计布局的控件根据要求来进行处理(填值）
        //先得到RefTypeClass这个对象
        RefTypeClass rtc = mRefTypeList.get(position);

        //给每个显示控件赋值

        holder.TV_Name.setText(rtc.name);

        return convertView;
    }

    //设立一个ViewHolder，用于存放设计布局的各个控件对象
    public final class ViewHolder {
        public TextView TV_Name;
    }

}
