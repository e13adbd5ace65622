package com.dj.djmhome.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;

import state.AppState;
import util.SharedPrefs;

/**
 * The launcher: with no stored token it opens the login screen; logged in, it opens device choice,
 * or the LS01 screen straight away in the two fixed-device builds (TY-LDM, DrWater), as a login
 * does. Then it closes.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(SharedPrefs.get("token"))) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (BaseApplication.isTyLdm()) {
            AppState.update(this);
            SharedPrefs.put("device_code", "TY-LDM");
            startActivity(new Intent(this, DjmLS01MainActivity.class));
        } else if (BaseApplication.isDrWater()) {
            AppState.update(this);
            SharedPrefs.put("device_code", "Dr-02");
            startActivity(new Intent(this, DjmLS01MainActivity.class));
        } else {
            startActivity(new Intent(this, DeviceChooseActivity.class));
        }
        finish();
    }
}
