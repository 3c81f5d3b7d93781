/*
 * Adapts a list of RefOutput results to a ListView, with one row of name, value and unit per item.
 * getView reuses recycled rows through a holder stored as the view's tag. It rounds numeric values
 * to six significant digits before display and falls back to the raw text when a value does not
 * parse.
 */
package com.norvaria.liangjun.refpropertylab.RefProperty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvaria.liangjun.refpropertylab.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

public class RefOutputAdapter extends BaseAdapter {

    private Context mContext;
    private int mLayoutId;
    private ArrayList<RefOutput> mRefOutputList;

    //定义LayoutInflater变量 用于把自己设计的Layout显示到Item上
    private LayoutInflater mInflater;

    /**
     * The list is kept by reference and this adapter never changes it.
     */
    public RefOutputAdapter(int LayoutId, Context context, ArrayList<RefOutput> list) {
        //因为要把自己设计的布局显示出来，这里我们就要用LayoutInflater来把自己设计的布局找来
        this.mInflater = LayoutInflater.from(context);
        this.mLayoutId = LayoutId;
        this.mContext = context;
        this.mRefOutputList = list;
    }


    @Override
    public int getCount() {
        return mRefOutputList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRefOutputList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since RefOutput carries no id of its own.
        return position;
    }

    //该函数为重要的函数，用于返回Item的View对象，就是把Item上自己设计的各个控件显示出来
    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        //第一步先将自己设计的各个控件提取出来
        //定义一个RefOutputViewHolder对象来存放View
        RefOutputViewHolder holder = null;
        if (convertView == null) {

            holder = new RefOutputViewHolder();
            //用LayoutInflater来把自己设计的布局得到
            convertView = mInflater.inflate(mLayoutId, parent, false);

            holder.tv_Name = convertView.findViewById(R.id.tv_Name);

            holder.tv_Value = convertView.findViewById(R.id.tv_Value);

            holder.tv_Unit = convertView.findViewById(R.id.tv_Unit);

            // The else branch reads this holder back when the ListView hands in a recycled row.
            convertView.setTag(holder);

        } else {
            holder = (RefOutputViewHolder) convertView.getTag();
        }

        //第二步根据获取到的设计布局的控件根据要求来进行处理(填值）
        //先得到RefOutput这个对象
        RefOutput refOutput = mRefOutputList.get(position);

        //给每个显示控件赋值

        holder.tv_Name.setText(refOutput.outputName);

        try{
            // Rounds to six significant digits, half up, so "1234.56789" becomes 1234.57.
            // toEngineeringString keeps any exponent a multiple of three.
            BigDecimal bd = new BigDecimal(refOutput.outputValue, new MathContext(6, RoundingMode.HALF_UP));
            holder.tv_Value.setText(bd.toEngineeringString());
        }catch (Exception e){
            // Any parse failure, such as text that is not a number, shows the value exactly as
            // received.
            holder.tv_Value.setText(refOutput.outputValue);
        }

        holder.tv_Unit.setText(refOutput.outputUnit);

        return convertView;
    }

    //设立一个ViewHolder，用于存放设计布局的各个控件对象

    public final class RefOutputViewHolder {

        TextView tv_Name;
        TextView tv_Value;
        TextView tv_Unit;
    }
}
