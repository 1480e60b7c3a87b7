/*
 * Lists the saved templates and lets the user rename, delete or apply one to the device whose
 * address came in the intent extra "address". All templates live in one shared preference,
 * "SAVE_TEMPLATE", as JSON objects joined by "!%!". getHistoryTemplate parses that string into
 * templateList, and upDateTemplate writes the whole list back and then re-reads it after every
 * edit. Applying a template is an asynchronous chain over BLEListActivity.sendDataByMAC:
 * setTemplate sends a door and keep-time frame, and device replies posted on EventBus then drive
 * onReceiveInfoMessage through one frame per gate, a final frame and a restart prompt. A broadcast
 * receiver ends any wait with a disconnect hint when Bluetooth is switched off or the link drops.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.dao.Template;
import com.example.hlkradartool.data.BleDevType;
import com.example.hlkradartool.data.CreateControlData;
import com.example.hlkradartool.data.ReceiveInfo;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.view.AddMenuWindowDialog;
import com.example.hlkradartool.view.AreaAddWindowAddDevice;
import com.example.hlkradartool.view.AreaConfirmWindowHint;
import com.example.hlkradartool.view.AreaEditTemplateNameWindow;
import com.google.gson.Gson;
import com.smart.hlk_b50.adapter.TemplateAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 模板设置
 */
public class SetTemplateActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "SetTemplateActivity";
    private TextView tvBack;

    private AreaConfirmWindowHint areaConfirmWindowHint;//操作提示

    private RecyclerView recyclerView;
    private TemplateAdapter templateAdapter;
    /**
     * Handed to the adapter at construction and refilled in place by getHistoryTemplate; the
     * positions the adapter reports index into this list.
     */
    private ArrayList<Template> templateList = new ArrayList<>();

    /**
     * Used both to address outgoing frames and to filter incoming replies; onCreate turns each "&"
     * into ",", so "a&b" becomes "a,b".
     */
    private String strNowDevMac = "";
    private GPSWIFIBLEListening gpswifibleListening;

    /**
     * 监听蓝牙关闭和蓝牙断开连接的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bluetooth being off (a "GPSWIFIBLEListening" broadcast whose "Listening" extra is
            // "BLUETOOTH", while the adapter is disabled) or a "BLEDisconnect" broadcast closes
            // any loading dialog and shows disconnectStatusHint, so the screen stops waiting on a
            // reply.
            String action = intent.getAction();
            if (action.equals("GPSWIFIBLEListening") && intent.getStringExtra("Listening").equals("BLUETOOTH")
                    && !gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                disconnectStatusHint.show();
            }
            if (action.equals("BLEDisconnect")) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                disconnectStatusHint.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_template);
        strNowDevMac = getIntent().getStringExtra("address");
        init();

        // 注册
        EventBus.getDefault().register(this);
        // Created before the receiver is registered, because the receiver reads its
        // mBluetoothAdapter.
        gpswifibleListening = new GPSWIFIBLEListening(this);
        //注册蓝牙状态和断开连接的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("GPSWIFIBLEListening");
        filter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, filter);

        // This runs after init, but every use of strNowDevMac reads the field at send or receive
        // time, so each one sees the replaced value.
        strNowDevMac = strNowDevMac.replaceAll("&", ",");
    }

    /**
     * Loads the stored templates before building the adapter, so the list is already filled when
     * the adapter and the height calculation first read it. It then prepares the restart prompt
     * that an "AA01" reply opens.
     */
    private void init() {
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);

        getHistoryTemplate();

        initAdapter();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        //设置适配器
        recyclerView.setAdapter(templateAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        editRvHeight(recyclerView);

        // Confirming sends the fixed restart frame to the current device and shows a restarting
        // message; cancelling does nothing.
        areaConfirmWindowHint = new AreaConfirmWindowHint(this, R.style.dialog_style, getString(R.string.cangshu_shezhi_chengong), new AreaConfirmWindowHint.PeriodListener() {
            @Override
            public void refreshListener() {
                //点击确定后，让设备重启
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200A30004030201");
                loadingDialog.showAndMsg(getString(R.string.zhengzai_chongqi));
            }

            @Override
            public void cancelListener() {

            }
        });
    }

    /**
     * The edit callback opens a two-entry menu: index 0 renames and index 1 deletes the template
     * at the clicked position. The set callback asks for confirmation before applying. Both
     * callbacks post their dialogs with runOnUiThread.
     */
    private void initAdapter() {
        templateAdapter = new TemplateAdapter(templateList, this, new TemplateAdapter.OnItemClickListener() {
            @Override
            public void onItemEditClick(final int position) {
                Log.e(TAG, "onItemEditClick: 编辑按钮被点击");
                final List<String> dataList = new ArrayList<>();

                dataList.add(getString(R.string.chong_mingming));
                dataList.add(getString(R.string.shanchu_moban));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AddMenuWindowDialog addMenuWindowDialog = new AddMenuWindowDialog(mContext, R.style.dialog_style, dataList, getString(R.string.moban_bianji));
                        addMenuWindowDialog.setListener(new AddMenuWindowDialog.PeriodListener() {
                            @Override
                            public void refreshListener(int index) {
                                if (index == 0) {
                                    Log.e(TAG, "refreshListener: 重命名按钮被点击");
                                    changeNameWindow(position);
                                } else if (index == 1) {
                                    Log.e(TAG, "refreshListener: 删除模板按钮被点击" + position);
                                    deleteTemplateWindow(position);
                                }
                            }
                        });
                        addMenuWindowDialog.show();
                    }
                });
            }

            @Override
            public void onItemSetClick(final int position) {
                Log.e(TAG, "onItemSetClick: 设置按钮被点击");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTemplateWindow(position);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvBack) {
            finish();
        }
    }

    /**
     * Splits the stored string on "!%!" and parses each piece with Gson, so "{...}!%!{...}" gives
     * two templates. The empty check matters because splitting an empty string yields one empty
     * piece, which would otherwise be parsed.
     */
    private void getHistoryTemplate() {
        templateList.clear();

        String[] temp = BaseActivity.Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE").split("!%!");
        if (!BaseActivity.Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE").equals("")) {
            for (int i = 0; i < temp.length; i++) {
                Template template = new Gson().fromJson(temp[i], Template.class);
                templateList.add(template);
            }
        }
    }

    /**
     * 重命名的窗口
     */
    private void changeNameWindow(final int position) {
        AreaEditTemplateNameWindow areaEditTemplateNameWindow = new AreaEditTemplateNameWindow(this, R.style.dialog_style,
                new AreaEditTemplateNameWindow.PeriodListener() {
                    @Override
                    public void refreshListener(String msg) {
                        changeName(position, msg);
                    }

                    @Override
                    public void cancelListener() {

                    }
                });
        areaEditTemplateNameWindow.show();
    }

    /**
     * 删除模板的窗口
     */
    private void deleteTemplateWindow(final int position) {
        AreaAddWindowAddDevice areaAddWindowAddDevice = new AreaAddWindowAddDevice(this, R.style.dialog_style,
                getString(R.string.queding_yao_shanchu_moban), new AreaAddWindowAddDevice.PeriodListener() {
            @Override
            public void refreshListener() {
                deleteTemplate(position);
            }

            @Override
            public void cancelListener() {

            }
        }, false, "", "");
        areaAddWindowAddDevice.show();
    }

    /**
     * 应用模板的窗口
     */
    private void setTemplateWindow(final int position) {
        AreaAddWindowAddDevice areaAddWindowAddDevice = new AreaAddWindowAddDevice(this, R.style.dialog_style,
                getString(R.string.shifou_yingyong_gai_moban), new AreaAddWindowAddDevice.PeriodListener() {
            @Override
            public void refreshListener() {
                setTemplate(position);
            }

            @Override
            public void cancelListener() {

            }
        }, false, "", "");
        areaAddWindowAddDevice.show();
    }

    /**
     * Rejects any name already used by a template, including the current name of the one being
     * renamed, and leaves everything unchanged. Otherwise it updates the entry, saves all
     * templates and redraws the list.
     */
    private void changeName(final int postion, String modelName) {
        for (int i = 0; i < templateList.size(); i++) {
            if (templateList.get(i).getTemplateName().equals(modelName)) {
                showToast(getString(R.string.gai_moban_mingcheng_chongfu));
                return;
            }
        }
        templateList.get(postion).setTemplateName(modelName);
        upDateTemplate();
        templateAdapter.notifyDataSetChanged();
        showToast(getString(R.string.moban_mingcheng_xiugai_chenggong));
    }

    /**
     * Removes the template by position and rewrites storage, which also reloads templateList. It
     * then hands the reloaded list to the adapter before redrawing.
     */
    private void deleteTemplate(int postion) {
        templateList.remove(postion);


        upDateTemplate();
        templateAdapter.upList(templateList);
        templateAdapter.notifyDataSetChanged();
    }

    /**
     * 保存模板的变化
     */
    private void upDateTemplate() {
        // The first pass overwrites the preference, and each later pass reads what has been stored
        // so far and appends "!%!" plus the next template. After n templates the preference holds
        // exactly n objects, in list order.
        for (int i = 0; i < templateList.size(); i++) {
            String templateItem;
            // Each template is rebuilt as JSON by concatenation, its name escaped by Template.nameJson.
            String templateName = "{\"templateName\":" + Template.nameJson(templateList.get(i).getTemplateName()) + ",";
            String deviceType = "\"DeviceType\":\"" + templateList.get(i).getDeviceType() + "\",";
            templateItem = templateName + deviceType;
            String spaceBetween = "\"spaceBetween\":\"" + templateList.get(i).getSpaceBetween() + "\",";
            templateItem += spaceBetween;
            templateItem += "\"keepTime\":\"" + templateList.get(i).getKeepTime() + "\",";
            String sensingPoint = "\"sensingPoint\":\"" + templateList.get(i).getSensingPoint() + "\",";
            templateItem += sensingPoint;
            String EnergyValue = "";
            for (int j = 0; j < templateList.get(i).getEnergyValue().size(); j++) {
                String temp = "{\"Motion\":\"" + templateList.get(i).getEnergyValue().get(j).getMotion() + "\",\"Static\":\"" + templateList.get(i).getEnergyValue().get(j).getStaticX() + "\"},";
                EnergyValue += temp;
            }
            // Each gate is written with a trailing comma; the substring drops the last comma
            // before the array is closed, so two gates give [{..},{..}].
            EnergyValue = "\"energyValue\":[" + EnergyValue.substring(0, EnergyValue.length() - 1) + "]}";
            templateItem += EnergyValue;

            String templateHistory = BaseActivity.Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE");
            if (i == 0) {
                BaseActivity.Companion.getInstance().saveValueBySharedPreferences("SAVE_TEMPLATE", templateItem);
            } else {
                BaseActivity.Companion.getInstance().saveValueBySharedPreferences("SAVE_TEMPLATE", templateHistory + "!%!" + templateItem);
            }
        }

        // The loop writes nothing when the list is empty, so storage is cleared here instead. The
        // reload that follows keeps templateList in step with what was stored.
        if (templateList.size() == 0) {
            BaseActivity.Companion.getInstance().saveValueBySharedPreferences("SAVE_TEMPLATE", "");
        }

        getHistoryTemplate();
    }

    /**
     * Replies arrive later through onReceiveInfoMessage, which reads this position to build the
     * gate frames and to choose the final frame.
     */
    private int templateNumber = 0;

    /**
     * Sensing point and keep time are stored as decimal strings, so "8" and "5" become
     * setFromDoorAndKeepTime(8, 5). A non-numeric value throws NumberFormatException before
     * anything is sent.
     */
    private void setTemplate(int postion) {
        templateNumber = postion;
        int sensingPoint = Integer.parseInt(templateList.get(postion).getSensingPoint());
        int keepTime = Integer.parseInt(templateList.get(postion).getKeepTime());
        String Show_hold_time_order = CreateControlData.Companion.setFromDoorAndKeepTime(sensingPoint, keepTime);
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, Show_hold_time_order);
    }

    /**
     * sendList holds one prepared frame per gate, sendListNumber is the index last sent, and
     * sendListState tells whether a 6401-driven upload is running.
     */
    private List<String> sendList = new ArrayList<>();
    private int sendListNumber = 0;
    private boolean sendListState = false;

    /**
     * Builds one setFromDoorSPL frame per energyValue entry, using the entry's index as the gate
     * number, and sends only the first; the 6401 replies send the rest. Values are parsed as
     * floats and truncated, so "37.9" gives 37. If any motion or static value is empty, the method
     * returns before showing the dialog or sending anything, which leaves sendList partly filled
     * and stops the chain.
     */
    private void sendAverage(int position) {
        sendList.clear();
        for (int i = 0; i < templateList.get(position).getEnergyValue().size(); i++) {

            String motion = templateList.get(position).getEnergyValue().get(i).getMotion();
            String stat = templateList.get(position).getEnergyValue().get(i).getStaticX();
            if (motion.equalsIgnoreCase("") || stat.equalsIgnoreCase("")) {
                return;
            }

            int Independent_Energy = (int) Float.parseFloat(motion);
            int Static_strength = (int) Float.parseFloat(stat);
            String setValue = CreateControlData.Companion.setFromDoorSPL(i, Independent_Energy, Static_strength);
            sendList.add(setValue);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        sendListState = true;
        // sendListNumber is 0 here: the 6401 chain resets it when it finishes or fails, and an
        // empty sendList makes get() throw.
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, sendList.get(sendListNumber));

    }

    /**
     * 接收到消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo inData) {
        // Replies from other devices are ignored; the address comparison ignores case.
        if (!inData.getStrMac().equalsIgnoreCase(strNowDevMac)) {
            return;
        }
        int type = inData.getICode();
        //1 设置回复  2 读取回复
        if (type == 1) {
            boolean blBoolean = inData.getBlParam();//true成功  false 失败
            String str = inData.getStrParam();
            if (!blBoolean) {
                showToast(str + getString(R.string.shezhi_shibai));
                // A failed gate ends the upload, so the next apply starts again at gate 0.
                sendListState = false;
                sendListNumber = 0;
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                return;
            }
            if (str.equalsIgnoreCase("FF01")) {
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200610004030201");

            } else if (str.equalsIgnoreCase("6001")) {

                // Reached after a successful "6001" reply; uploads the gates of the template that
                // setTemplate recorded.
                sendAverage(templateNumber);

            } else if (str.equalsIgnoreCase("6401")) {
                // With three frames: sendAverage sent frame 0, the next two replies send frames 1
                // and 2, and the reply to frame 2 fails the 2 < 2 test and ends the upload.
                if (sendListState && sendListNumber < sendList.size() - 1) {
                    sendListNumber++;
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, sendList.get(sendListNumber));

                } else {
                    sendListState = false;
                    sendListNumber = 0;
                    loadingDialog.dismiss();
                    // After the last gate, a device not typed No_Receive_Old gets one more frame,
                    // chosen by whether spaceBetween is "0100". For No_Receive_Old the chain ends
                    // here. A later "AA01" reply opens the restart prompt.
                    if (BLEListActivity.getInstance().nowSelectDevice.getNowBleDevType() != BleDevType.No_Receive_Old) {
                        if (templateList.get(templateNumber).getSpaceBetween().equals("0100")) {
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400AA00010004030201");
                        } else {
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400AA00000004030201");
                        }
                    }
                }

            } else if (str.equalsIgnoreCase("AA01")) {
                areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong) + getString(R.string.shebei_xuyao_chongqi), getString(R.string.liji_chongqi));
            } else if (str.equalsIgnoreCase("A101")) {
            } else if (str.equalsIgnoreCase("AD01")) {
            }
        } else if (type == 2) {
            // Read replies only surface failures; a successful read changes nothing here.
            boolean blBoolean = inData.getBlParam();//true成功  false 失败
            String str = inData.getStrParam();
            if (!blBoolean) {
                showToast(str + getString(R.string.chaxun_shibai));
            }
        }
    }

    /**
     * Sets the list height to one measured row times the row count, so every template is laid out
     * at once: a 60 px row and 4 templates give 240 px. The sample row is created and bound from
     * adapter position 1. With no templates the inflated layout is left as it is.
     */
    private void editRvHeight(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        if (itemCount > 0) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(1));
            adapter.onBindViewHolder(holder, 1);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED);
            holder.itemView.measure(widthSpec, heightSpec);
            holder.itemView.layout(1, 1, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
            holder.itemView.setDrawingCacheEnabled(true);
            holder.itemView.buildDrawingCache();
            int itemHeight = holder.itemView.getMeasuredHeight();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, itemHeight * itemCount);
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Undoes both registrations made in onCreate and dismisses any dialog still showing, so none
     * outlives the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        if (areaConfirmWindowHint.isShowing())
            areaConfirmWindowHint.dismiss();
    }
}
