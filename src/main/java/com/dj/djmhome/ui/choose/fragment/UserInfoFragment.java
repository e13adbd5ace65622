/*
 * Shows the user's profile and settings menu: initViews binds the row views from rootView,
 * initData attaches click handlers that open the profile, help, agreement and privacy screens, and
 * onResume refreshes the displayed user name from shared preferences. The exit row asks for
 * confirmation in a dialog, then overwrites the stored token and restarts at the welcome screen,
 * while the about row and initOther both run an update check. The fields stay null until initViews
 * has run, so initData and onResume depend on it having been called first.
 */
package com.dj.djmhome.ui.choose.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.base.BaseDjmFragment;
import com.dj.djmhome.ui.choose.HelpActivity;
import com.dj.djmhome.ui.setting.activity.UserAgreementActivity;
import com.dj.djmhome.ui.setting.activity.UserServiceAgreementActivity;
import com.dj.djmhome.ui.user.UserInfoActivity;
import com.dj.djmhome.ui.welcome.WelcomeActivity;
import com.dj.djmhome.update.UpdateAppUtil;
import com.tencent.bugly.beta.Beta;

import dialog.LogoutDialog;

import util.Logger;
import util.SharedPrefs;

/**
 * @ClassName: UserInfoFragment
 * @Description: 我的信息、设置的Fragment
 */
public class UserInfoFragment extends BaseDjmFragment {

    /**
     * Shows the stored client name, and opens the profile screen when tapped.
     */
    private TextView nameAndImageText;//点击查看个人信息
    private RelativeLayout recordBackground;//记录背景
    private RelativeLayout helpBackground;//帮助背景
    private RelativeLayout cleanBackground;//清理背景
    private RelativeLayout aboutBackground;//关于背景
    private RelativeLayout agreementBackground;//用户协议背景
    private RelativeLayout privacyPolicyBackground;//隐私策略背景
    private RelativeLayout exitBackground;//退出背景

    /**
     * Divider rows between menu items; they are only looked up in initViews.
     */
    private RelativeLayout lineLayout01;//每个选项分割线
    private RelativeLayout lineLayout02;//每个选项分割线
    private RelativeLayout lineLayout03;//每个选项分割线
    private RelativeLayout lineLayout04;//每个选项分割线
    private RelativeLayout lineLayout05;//每个选项分割线

    @Override
    protected int getLayoutId() {
        return R.layout.djm_fragment_user_info;
    }

    @Override
    public void lazyLoad() {
        // Only logs; the name shown on this screen is loaded in onResume instead.
        Logger.log("TAG", " Fragment懒加载 ----- DjmSmyPhyFragment  ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("TAG", "   -----------  onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("TAG", "   -----------  onResume()");

        // Runs on every resume, so a name saved while another screen was in front is picked up.
        try {
            /*
             * 从共享参数中获取该字段
             */
            String clientNameData = SharedPrefs.get("client_name");
            // TextUtils.isEmpty covers both null and "", so a missing key or a blank name shows
            // the placeholder "用户名" instead.
            clientNameData = TextUtils.isEmpty(clientNameData) ? "用户名" :
                    clientNameData;

            nameAndImageText.setText(clientNameData);

        } catch (Exception e) {
            // Rethrows as unchecked, so a failure here, such as nameAndImageText still being null,
            // crashes the fragment rather than being hidden.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("TAG", "   -----------  onStop()");
    }

    @Override
    public void initData() {
        super.initData();

        nameAndImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
            }
        });

        helpBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });

        agreementBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UserAgreementActivity.class));
            }
        });

        privacyPolicyBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UserServiceAgreementActivity.class));
            }
        });


        exitBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                 * 退出登录
                 */
                try {
                    // A fresh dialog is built on each tap; confirmButton is read from the builder
                    // after create(), and only the confirm action gets a listener here.
                    LogoutDialog.Builder builder = new LogoutDialog.Builder(getActivity());
                    LogoutDialog dialog = builder.create();
                    /*
                     * 确定
                     */
                    builder.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            /*
                             * 清除用户凭证
                             */
                            SharedPrefs.put("token", "");
                            // Dismissing before leaving keeps the dialog from outliving the
                            // activity that is finished next.
                            dialog.dismiss();

                            startActivity(new Intent(getActivity(), WelcomeActivity.class));
                            // Finishing the host activity means Back from the welcome screen does
                            // not return to this logged-out menu.
                            getActivity().finish();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    // Any failure building or showing the dialog is only printed, leaving the user
                    // on this screen.
                    e.printStackTrace();
                }

            }
        });


        aboutBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                 * 关于
                 */
                try {
                    // Same pair of update checks as initOther, repeated on demand: the Bugly
                    // upgrade check, then the app's own update request against the host activity.
                    Beta.checkUpgrade(false, false);
                    UpdateAppUtil.getInstance().requestApp(UserInfoFragment.this.getActivity(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void initOther() {
        super.initOther();
        /*
         * 检查更新
         */
        try {
            // Checks for updates once when the fragment is set up, independent of the about row;
            // errors are printed and ignored.
            Beta.checkUpgrade(false, false);
            UpdateAppUtil.getInstance().requestApp(getActivity(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        // Each lookup goes through rootView, so it must already be inflated from getLayoutId's
        // layout; an ID missing from that layout leaves the field null.
        recordBackground = rootView.findViewById(R.id.djm_user_info_rl_record_bg);
        helpBackground = rootView.findViewById(R.id.djm_user_info_rl_help_bg);
        cleanBackground = rootView.findViewById(R.id.djm_user_info_rl_clean_bg);
        aboutBackground = rootView.findViewById(R.id.djm_user_info_rl_about_bg);
        agreementBackground = rootView.findViewById(R.id.djm_user_info_rl_agreement_magnifier_bg);
        privacyPolicyBackground = rootView.findViewById(R.id.djm_user_info_rl_privacyPolicy_bg);
        exitBackground = rootView.findViewById(R.id.djm_user_info_rl_exit_bg);

        lineLayout01 = rootView.findViewById(R.id.djm_user_info_rl_line_01);
        lineLayout02 = rootView.findViewById(R.id.djm_user_info_rl_line_02);
        lineLayout03 = rootView.findViewById(R.id.djm_user_info_rl_line_03);
        lineLayout04 = rootView.findViewById(R.id.djm_user_info_rl_line_04);
        lineLayout05 = rootView.findViewById(R.id.djm_user_info_rl_line_05);


        nameAndImageText = rootView.findViewById(R.id.djm_user_info_tv_name_and_image);


    }


}
