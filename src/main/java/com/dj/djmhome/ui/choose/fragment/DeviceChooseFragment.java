/*
 * Shows the device picker for the running app flavor and opens the screen for a tapped device.
 * initOther fills the device list from the flavor checks on BaseApplication, then sets either a
 * grid adapter or a list adapter with a footer image; both adapters report clicks by position to
 * openDevice. openDevice updates AppState, stores the chosen code under the device_code key in
 * SharedPrefs and starts that device's activity. initViews must run before initOther, since
 * initOther uses the list view that initViews looks up; the remaining lifecycle methods only call
 * through or log.
 */
package com.dj.djmhome.ui.choose.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import adapter.ChooseGridAdapter;
import adapter.ChooseListAdapter;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmFragment;
import com.dj.djmhome.ui.cbsf.activity.DjmCbsfMainActivity;
import com.dj.djmhome.ui.choose.bean.DeviceChoose;
import com.dj.djmhome.ui.cspw.activity.DjmCspMainActivity;
import com.dj.djmhome.ui.d3.activity.DjmD3MainActivity;
import com.dj.djmhome.ui.dm1.activity.DjmDm1MainActivity;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.dr03.activity.DjmDr03MainActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.lubawz.activity.DjmLubawzMainActivity;
import com.dj.djmhome.ui.mrq1h.activity.DjmMrq1hMainActivity;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;

import java.util.ArrayList;

import util.Logger;
import util.SharedPrefs;
import state.AppState;

/**
 *  设备选择fragment
 *
 */
public class DeviceChooseFragment extends BaseDjmFragment {

    /**
     * Receives whichever adapter initOther picks and, in list mode, the footer; it is looked up in
     * initViews and is null before that.
     */
    private ListView listView;

    /**
     * Given to the adapter and read by openDevice by index, so the position an adapter reports
     * must equal the index in this list.
     */
    private ArrayList<DeviceChoose> devices = new ArrayList<DeviceChoose>();

    @Override
    public void initOther() {
        super.initOther();
        // An if/else-if chain, so only the first flavor check that returns true adds devices; if
        // none matches, the list stays empty. Only the home flavor adds more than one device,
        // eight in all.
        if (BaseApplication.isDjmps2()){
            // LS01, TY-LDM, Dr-01 and Dr-02 all use the same banner drawable; the other entries
            // have their own icons.
            devices.add(new DeviceChoose("LS01", R.drawable.djm_device_choice_banner, "LDM(家居版)"));
        }else if(BaseApplication.isTyLdm()){
            devices.add(new DeviceChoose("TY-LDM", R.drawable.djm_device_choice_banner, "TY-LDM"));
        }else if (BaseApplication.isDjmHome()){
            devices.add(new DeviceChoose("D3", R.drawable.djm_home_device_icon_d3, "果冻仪"));
            devices.add(new DeviceChoose("DM1", R.drawable.djm_home_device_icon_dm1, "家用果冻仪"));
            devices.add(new DeviceChoose("MR-Q1H", R.drawable.djm_home_device_icon_mrq1h, "Acme高光肌"));
            devices.add(new DeviceChoose("DWF08-1", R.drawable.djm_home_device_icon_cbsf, "磁力春沙发"));
            devices.add(new DeviceChoose("W7", R.drawable.djm_home_device_icon_w7, "果冻光环仪"));
            devices.add(new DeviceChoose("Dr-03", R.drawable.djm_home_device_icon_dr03, "紧致时光机"));
            devices.add(new DeviceChoose("MR-Q2W", R.drawable.djm_home_device_icon_csp, "幼态仪"));
            devices.add(new DeviceChoose("DHJ01-3", R.drawable.djm_home_device_icon_dhj013, "大白果冻仪"));
        }else if (BaseApplication.isDrFacialAge()){
            devices.add(new DeviceChoose("Dr-01",  R.drawable.djm_device_choice_banner, "Dr强效向控旋磁仪"));
        }else if (BaseApplication.isDrWater()){
            devices.add(new DeviceChoose("Dr-02", R.drawable.djm_device_choice_banner, "家用版LDM"));
        }else if (BaseApplication.isSeyoap()){
            devices.add(new DeviceChoose("LS02", R.drawable.djm_home_device_icon_ls02, "Nova AP"));
        }else if (BaseApplication.isBangyan()){
            devices.add(new DeviceChoose("MS-01", R.drawable.djm_home_device_icon_ms01, "红点Nova"));
        }else if (BaseApplication.isLuBaHui()){
            devices.add(new DeviceChoose("JY2024-10-01", R.drawable.djm_home_device_icon_lubawz, "树脂纳米胶原超导仪"));
        }

        // The mode is chosen by flavor, not by list size: these four flavors get the grid adapter
        // with no footer, while every other flavor, including one that matched no check, gets the
        // list adapter plus the footer image.
        if (BaseApplication.isDjmHome() || BaseApplication.isSeyoap() || BaseApplication.isBangyan() || BaseApplication.isLuBaHui()){
            ChooseGridAdapter adapter = new ChooseGridAdapter(BaseApplication.getInstance().getApplicationContext(), devices);
            // The callback forwards only the position; openDevice looks the device up again in
            // devices.
            adapter.setOnItemClickListener(new ChooseGridAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    openDevice(position);
                }
            });
            listView.setAdapter(adapter);
        }else {
            // Inflated with a null parent, so the layout_ attributes on the root of that footer
            // layout are not applied.
            View footerView = LayoutInflater.from(BaseApplication.getInstance().getApplicationContext()).inflate(R.layout.djm_item_device_choose_last, null);
            ImageView imageView = footerView.findViewById(R.id.djm_item_device_choose_last_iv_bg);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Added before setAdapter below; older ListView versions only accept footers added
            // before an adapter is set.
            listView.addFooterView(footerView);

            // Same device list and same openDevice callback as the grid branch, so a tap behaves
            // the same in both modes.
            ChooseListAdapter adapter = new ChooseListAdapter(BaseApplication.getInstance().getApplicationContext(), devices);
            adapter.setOnItemClickListener(new ChooseListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    openDevice(position);
                }
            });
            listView.setAdapter(adapter);
        }

    }


    @Override
    public void initData() {
        super.initData();

    }

    @Override
    public void initViews() {
        super.initViews();
        listView = rootView.findViewById(R.id.djm_fragment_device_choose_list_view);

    }

    @Override
    public void lazyLoad() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.djm_fragment_device_choose;
    }

    /**
     * Called by both adapters with a tapped position. The check only bounds the upper end: with
     * the eight home devices, position 8 or more does nothing, and callers must not pass a
     * negative position. For a known code it logs, writes the code under device_code, then starts
     * the matching activity.
     */
    public void openDevice(int position) {
        if (position<devices.size()){

            // Runs before the code is matched and outside the try blocks below, so it runs for
            // every in-range tap and an exception from it is not caught here.
            AppState.update(getActivity());
            // A switch on a String compares with equals, so codes must match exactly, including
            // case and hyphens; a null device code would throw NullPointerException here.
            switch (devices.get(position).getDeviceCode()) {
                case "LS01":
                    try {
                        Logger.log("onItemClick","---LS01项目");
                        // The code is written before startActivity, so it is already stored when
                        // the new activity is created; the Intent itself carries no extras.
                        SharedPrefs.put("device_code","LS01");
                        getActivity().startActivity(new Intent(getActivity(), DjmLS01MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;

                // TY-LDM opens the same LS01 activity; only the stored device_code differs from
                // the LS01 case.
                case "TY-LDM":
                    try {
                        Logger.log("onItemClick","---TY_LDM项目");
                        SharedPrefs.put("device_code","TY-LDM");
                        getActivity().startActivity(new Intent(getActivity(), DjmLS01MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;

                case "D3":
                    try {
                        Logger.log("onItemClick","---D3项目");
                        SharedPrefs.put("device_code","D3");
                        getActivity().startActivity(new Intent(getActivity(), DjmD3MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // W7 shares the D3 activity, as DHJ01-3 shares the DM1 activity and Dr-02 the LS01
                // activity; for each such pair the stored code is the only value this method sets
                // differently.
                case "W7":
                    try {
                        Logger.log("onItemClick","---W7项目");
                        SharedPrefs.put("device_code","W7");
                        getActivity().startActivity(new Intent(getActivity(), DjmD3MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "DM1":
                    try {
                        Logger.log("onItemClick","---DM1项目");
                        SharedPrefs.put("device_code","DM1");
                        getActivity().startActivity(new Intent(getActivity(), DjmDm1MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "MR-Q1H":
                    try {
                        Logger.log("onItemClick","---MR_Q1H项目");
                        SharedPrefs.put("device_code","MR-Q1H");
                        getActivity().startActivity(new Intent(getActivity(), DjmMrq1hMainActivity.class));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "DHJ01-3":
                    try {
                        Logger.log("onItemClick","---DHJ01_3项目");
                        SharedPrefs.put("device_code","DHJ01-3");
                        getActivity().startActivity(new Intent(getActivity(), DjmDm1MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "DWF08-1":
                    try {
                        Logger.log("onItemClick","---DWF08_1项目");
                        SharedPrefs.put("device_code","DWF08-1");
                        getActivity().startActivity(new Intent(getActivity(), DjmCbsfMainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "MR-Q2W":
                    try {
                        Logger.log("onItemClick","---幼态仪 项目");
                        SharedPrefs.put("device_code","MR-Q2W");
                        getActivity().startActivity(new Intent(getActivity(), DjmCspMainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "Dr-01":
                    try {
                        Logger.log("onItemClick","---Dr_01项目");
                        SharedPrefs.put("device_code","Dr-01");
                        getActivity().startActivity(new Intent(getActivity(), DjmDr01MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "Dr-02":
                    try {
                        Logger.log("onItemClick","---Dr_02项目");
                        SharedPrefs.put("device_code","Dr-02");
                        getActivity().startActivity(new Intent(getActivity(), DjmLS01MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "Dr-02-B":
                    try {
                        Logger.log("onItemClick","---Dr_02_B项目");
                        SharedPrefs.put("device_code","Dr-02-B");
                        getActivity().startActivity(new Intent(getActivity(), DjmLS01MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "Dr-03":
                    try {
                        Logger.log("onItemClick","---Dr_03项目");
                        SharedPrefs.put("device_code","Dr-03");
                        getActivity().startActivity(new Intent(getActivity(), DjmDr03MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "JY2024-10-01":
                    try {
                        Logger.log("onItemClick","---JY2024_10_01项目");
                        SharedPrefs.put("device_code","JY2024-10-01");
                        getActivity().startActivity(new Intent(getActivity(), DjmLubawzMainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "LS02":
                    try {
                        Logger.log("onItemClick","---LS02项目");
                        SharedPrefs.put("device_code","LS02");
                        getActivity().startActivity(new Intent(getActivity(), DjmLs02MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case "MS-01":
                    try {
                        Logger.log("onItemClick","---MS_01项目");
                        SharedPrefs.put("device_code","MS-01");
                        getActivity().startActivity(new Intent(getActivity(), DjmMs01MainActivity.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // Codes with no case fall through without any message, although AppState.update
                // has already run for them.
                default:
                    break;

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // These logging overrides all use the fixed tag TAG and only trace the lifecycle; they
        // change no state.
        Logger.log("TAG", "   -----------  onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("TAG", "   -----------  onResume()");

    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("TAG", "   -----------  onStop()");
    }
}
