/*
 * Builds and drives the refrigerant property page. It inflates the inputs, lets the user choose a
 * refrigerant and an input pair, sends a semicolon-separated request over TCP and lists the parsed
 * reply. The connect runnable opens the socket and starts RecieveThread, and each Calculate click
 * starts the send runnable. Those threads touch no views; they message the three Handlers, which
 * update the toast, dialog and list on the constructing thread. MainActivity.onDestroy shares the
 * socket, isRecieved and the receive thread.
 */
package com.norvaria.liangjun.refpropertylab.RefProperty;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvaria.liangjun.refpropertylab.MainActivity;
import com.norvaria.liangjun.refpropertylab.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;

public class RefPropertyClass implements View.OnClickListener{

    /**
     * The port is fixed. The address is read from the system property refproperty.server.ip,
     * with the fixed server address as its default.
     */
    private static String mIP = System.getProperty("refproperty.server.ip", "203.0.113.10"); //服务器ip
    private static int mPort = 7101;
    private Context mContext;
    private MainActivity mainActivity;
    /**
     * Set only once the socket is open, so MainActivity's null check tells whether there is
     * anything to shut down.
     */
    public RecieveThread recieveThread = null;
    /**
     * Loop condition of RecieveThread; MainActivity clears it before closing the socket.
     */
    public boolean isRecieved = false;
    /**
     * Gates Calculate. The connect runnable sets it true; a failed write or an ended read sets it
     * false.
     */
    public boolean isConnected = false;
    private ProgressDialog mDialog;
    private OutputStream outStream;
    public Socket socket = null;
    public View viewPage_RefProperty;
    private Spinner mSpinner;  // 制冷剂种类选择下拉框
    private EditText et_Var1, et_Var2;
    private TextView tv_Var1, tv_Var2;
    /**
     * mRefType and inputString are the first two fields of every request; mSendString holds the
     * request the send runnable writes next.
     */
    private String mRefType, mSendString;  // 制冷剂种类
    /**
     * Each is created with this object, so it binds to the looper of the constructing thread, the
     * activity's main thread when built in onCreate.
     */
    private RecieveHandler recieveHandler = new RecieveHandler();
    private ToastHandler toastHandler = new ToastHandler();
    private ProcessDialogHandler processDialogHandler = new ProcessDialogHandler();

    private String inputString = "PT";  // 默认为压力和温度输入

    // 构造函数
    public RefPropertyClass(LayoutInflater inflater, Context context, MainActivity activity){
        mContext = context;
        mainActivity = activity;
        mRefType = "R22";
        viewPage_RefProperty = inflater.inflate(R.layout.ref_property, null);
        viewPage_RefProperty.findViewById(R.id.bt_RefProperty_ChangeInputType).setOnClickListener(this);
        viewPage_RefProperty.findViewById(R.id.bt_RefProperty_Calculate).setOnClickListener(this);
        et_Var1 = viewPage_RefProperty.findViewById(R.id.et_RefProperty_Var1);
        et_Var2 = viewPage_RefProperty.findViewById(R.id.et_RefProperty_Var2);
        tv_Var1 = viewPage_RefProperty.findViewById(R.id.tv_RefProperty_Var1);
        tv_Var2 = viewPage_RefProperty.findViewById(R.id.tv_RefProperty_Var2);
        // Runs after the page is inflated, because it looks up the spinner inside it; the focus
        // calls below need mSpinner set here.
        initRefTypeSpinner();

        // A new object still has isConnected false, so the connect thread always starts here and
        // connects while the page already shows.
        if(!isConnected){
            new Thread(connectThread).start();  // 与服务器建立连接
        }
        mSpinner.setFocusable(true);
        mSpinner.setFocusableInTouchMode(true);
        mSpinner.requestFocus();
    }

    private Runnable connectThread = new Runnable() {
        @Override
        public void run() {
            try{
                // Blocks until connected or failed. Any exception is only printed, leaving
                // isConnected false and no receive thread.
                socket = new Socket(mIP, mPort);
                isConnected = socket.isConnected();
                toastHandler.sendEmptyMessage(1);
                isRecieved = true;
                recieveThread = new RecieveThread(socket);
                recieveThread.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    private Runnable sendThread = new Runnable() {
        @Override
        public void run() {
            byte[] output = null;
            try{
                // Written as one raw UTF-8 block with no length prefix or line end; the trailing
                // semicolon is the only terminator.
                output = mSendString.getBytes("UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            try{
                outStream = socket.getOutputStream();
            }catch (IOException e){
                e.printStackTrace();
            }
            try{
                // A failed write blocks Calculate until restart, since only the connect runnable
                // sets isConnected true.
                outStream.write(output);
            }catch (IOException e){
                e.printStackTrace();
                isConnected = false;  // no reply will come, so close the dialog
                processDialogHandler.sendEmptyMessage(1);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Calculating needs a live connection and both fields filled. The progress dialog stays up
        // until the receive thread reports a reply, or the connection fails.
        if(view.getId() == R.id.bt_RefProperty_Calculate){
            if(isConnected){
                // isEmpty rejects only empty text; whitespace-only input passes and becomes an
                // empty field after trim.
                if(!TextUtils.isEmpty(et_Var1.getText()) && !TextUtils.isEmpty(et_Var2.getText())){
                    makeSendString();  // 生成发送字符串
                    // 显示进度条
                    mDialog = ProgressDialog.show(mContext, "请稍候", "服务器计算中。。。");
                    new Thread(sendThread).start();  // 发送数据
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示");
                    builder.setMessage("输入参数不能为空");
                    builder.setPositiveButton("确定",null);
                    builder.show();
                    mainActivity.hideKeyborad();
                }
            }else{
                Toast.makeText(mContext, "暂时无法与服务器建立连接，请检查网络状况或稍后再试", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if(view.getId() == R.id.bt_RefProperty_ChangeInputType){
            selectInputType();
            return;
        }


    }

    private void makeSendString(){  // 生成发送字符串
        // Fields are trimmed and each ends with a semicolon: R134A, PH, " 300 " and "268" give
        // "R134A;PH;300;268;".
        mSendString = mRefType + ";" + inputString + ";" + et_Var1.getText().toString().trim() + ";" + et_Var2.getText().toString().trim() + ";";
    }

    public void closeRecieveThread(){
        // An interrupt does not unblock a socket read, so the loop really ends through the socket
        // close in MainActivity.onDestroy.
        recieveThread.interrupt();
    }

    private class ToastHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mContext, "已与服务器建立连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * what 0 sets progress from arg1, and what 1 dismisses the dialog. The receive thread sends
     * what 1 after every reply and when the connection ends, the send thread when its write fails.
     */
    private class ProcessDialogHandler extends Handler {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mDialog.setProgress(msg.arg1);
            } else if (msg.what == 1) {
                // Dismissal is posted and mCloseDialog checks the dialog first, so several what 1
                // messages in a row, as after a reply followed by a closed connection, do no harm.
                post(mCloseDialog);
            }
        }
    }

    private Runnable mCloseDialog = new Runnable() {
        @Override
        public void run() {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
        }
    };

    private class RecieveHandler extends Handler {
        public void handleMessage(Message msg) {
            // A null obj is dropped; otherwise the reply text is parsed and shown.
            if (msg.obj != null) {
                handleOutputs(msg.obj.toString());
            }
            return;
        }
    }

    private void handleOutputs(String string){
        ListView lv_Outputs = viewPage_RefProperty.findViewById(R.id.lv_RefProperty_Outputs);
        RefOutputAdapter refOutputAdapter = new RefOutputAdapter(R.layout.output_var_adapter, mContext, getOutputs(string));
        lv_Outputs.setAdapter(refOutputAdapter);
        mainActivity.hideKeyborad();
    }

    private ArrayList<RefOutput> getOutputs(String string){  // 得到计算结果
        ArrayList<RefOutput> outputList = new ArrayList<>();
        // For the reply "(P,300,kPa);(T,20,C);" the split gives two records. Each loses its first
        // and last character, whatever they are, and yields name, value and unit: P, 300, kPa.
        String[] records = string.split(";");  // 分号分割
        for(int i = 0; i < records.length; i++){
            String record = records[i].trim();
            // Records of one character or less, such as empty text between two semicolons, are
            // skipped.
            if(record.length() < 2){
                continue;
            }
            String[] elements = record.substring(1,record.length() - 1).split(","); // 逗号分割
            // Records with fewer than three comma parts are skipped; parts past the third are
            // ignored.
            if(elements.length < 3){
                continue;
            }
            outputList.add(new RefOutput(elements[0].trim(), elements[1].trim(), elements[2].trim()));  // 添加输出
        }
        return outputList;
    }

    /**
     * Treats each read of up to 2048 bytes as one complete reply. A longer reply arrives as
     * several partial ones. The loop ends when the connection closes or a read fails.
     */
    private class RecieveThread extends Thread{
        private InputStream inStream = null;
        private String str = null;
        private byte[] buffer;

        RecieveThread(Socket _socket){
            try{
                inStream = _socket.getInputStream();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while(isRecieved){
                // A fresh zero-filled buffer each pass, so no bytes from an earlier reply remain.
                buffer = new byte[2048];
                int count = -1;
                try{
                    // Blocks until data arrives and returns -1 at end of stream. An IOException,
                    // as when the socket is closed, also leaves count at -1.
                    count = inStream.read(buffer);
                }catch (IOException e){
                    e.printStackTrace();
                }
                if(count < 0){  // Closed or failed: Calculate shows the toast from now on
                    isConnected = false;
                    processDialogHandler.sendEmptyMessage(1);
                    break;
                }
                try{
                    // The whole 2048-byte buffer is decoded, and trim removes the NUL characters
                    // left by the unused tail.
                    str = new String(buffer, "UTF-8").trim();
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.obj = str;
                recieveHandler.sendMessage(msg);
                // Both handlers share one looper and messages run in order, so the list is rebuilt
                // before the dialog closes.
                processDialogHandler.sendEmptyMessage(1);
            }
        }
    }


    private void selectInputType() {
        final String[] inputTypes = {"压力和温度(PT)", "压力和焓(PH)", "压力和熵(PS)"};
        android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(mContext);
        builderSingle.setTitle("选择输入类型");
        builderSingle.setIcon(R.drawable.navi_refproperty_icon);
        // The first choice is always the one marked when the dialog opens. A tap applies at once,
        // setting new labels and sample values that overwrite the typed input.
        builderSingle.setSingleChoiceItems(inputTypes,0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                inputString = "PT";
                                tv_Var1.setText("压力(kPa)");
                                tv_Var2.setText("温度(℃)");
                                et_Var1.setText("300");
                                et_Var2.setText("20");
                                break;
                            case 1:
                                inputString = "PH";
                                tv_Var1.setText("压力(kPa)");
                                tv_Var2.setText("焓(kJ/kg)");
                                et_Var1.setText("300");
                                et_Var2.setText("268");
                                break;
                            case 2:
                                inputString = "PS";
                                tv_Var1.setText("压力(kPa)");
                                tv_Var2.setText("熵(kJ/kg-K)");
                                et_Var1.setText("300");
                                et_Var2.setText("0.1");
                                break;
                        }
                    }
                });
        builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builderSingle.create().show();
    }


    // 初始化制冷剂种类选择框
    private void initRefTypeSpinner(){

        // 根据id得到制冷剂种类选择下拉框
        mSpinner = viewPage_RefProperty.findViewById(R.id.spinner_RefProperty_RefType);
        mSpinner.setPrompt("请选择类型");
        //生成适配器
        RefTypeAdaper mRefTypeAdaper = new RefTypeAdaper(mContext, R.layout.ref_type_adapter, RefTypeClass.getDefaultList(), -1);
        mSpinner.setAdapter(mRefTypeAdaper);
        mSpinner.setOnItemSelectedListener(new SpinnerSelectedLisener());
    }

    private class SpinnerSelectedLisener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Positions 0 to 3 follow the order of RefTypeClass's default list. Any other position
            // leaves mRefType unchanged.
            if(mSpinner.getSelectedItemPosition() == 0){
                mRefType = "R22";
                return;
            }
            if (mSpinner.getSelectedItemPosition() == 1){
                mRefType = "R134A";
                return;
            }
            if (mSpinner.getSelectedItemPosition() == 2){
                mRefType = "R404A";
                return;
            }
            if (mSpinner.getSelectedItemPosition() == 3){
                mRefType = "R410A";
                return;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }
    }

}
