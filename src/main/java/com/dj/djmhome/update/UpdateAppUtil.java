package com.dj.djmhome.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import util.Logger;
import util.ToastUtil;

/**
 * The app's own update check: asks the backend for the latest app version of this app type and,
 * when it is newer than the installed one, offers to download it (the download link opens in the
 * browser). A check the user asked for also says when the app is already the latest.
 * <p>
 * Request: POST form {@code https://server.example/ldm/api/getAppVersion} with {@code appType}.
 * Reply: {@code {"code":"0","msg":"","data":{"versionCode":2,"versionName":"1.1","url":"..."}}}.
 */
public class UpdateAppUtil {

    private static final String VERSION_URL = "https://server.example/ldm/api/getAppVersion";

    private static UpdateAppUtil instance;

    public static UpdateAppUtil getInstance() {
        if (instance == null) {
            instance = new UpdateAppUtil();
        }
        return instance;
    }

    /**
     * @param activity   the screen that shows the offer
     * @param showLatest true for a check the user asked for: it also toasts when the app is the
     *                   latest or the check failed
     */
    public void requestApp(final Activity activity, final boolean showLatest) {
        OkHttpUtils.post().url(VERSION_URL)
                .addParams("appType", BaseApplication.appType)
                .build()
                .readTimeOut(8000).writeTimeOut(8000).connTimeOut(8000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.log("UpdateAppUtil", "onError: " + e);
                        if (showLatest) {
                            ToastUtil.show(activity, activity.getString(R.string.strToastCheckUpgradeError));
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.log("UpdateAppUtil", "onResponse: " + response);
                        try {
                            AppVersionBean bean = new Gson().fromJson(response, AppVersionBean.class);
                            if ("0".equals(bean.code) && bean.data != null
                                    && bean.data.versionCode > getVersionCode(activity)) {
                                showNewVersion(activity, bean.data);
                            } else if (showLatest) {
                                ToastUtil.show(activity, activity.getString(R.string.strToastYourAreTheLatestVersion));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (showLatest) {
                                ToastUtil.show(activity, activity.getString(R.string.strToastCheckUpgradeError));
                            }
                        }
                    }
                });
    }

    private static int getVersionCode(Activity activity) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    }

    /** Offers the new version; "update" opens its download link. */
    private void showNewVersion(final Activity activity, final AppVersion version) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.djm_new_app_tips_content, version.versionName))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.url)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Reply of getAppVersion. */
    static class AppVersionBean {
        String code;
        String msg;
        AppVersion data;
    }

    /** The latest app version: its number, its name and its download link. */
    static class AppVersion {
        int versionCode;
        String versionName;
        String url;
    }
}
