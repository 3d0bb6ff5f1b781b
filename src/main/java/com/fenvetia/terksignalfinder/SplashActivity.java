/*
 * Shows the app version for three seconds, then routes to the first real screen. A timer task
 * sends the user to login when AppSettings.loginRequired is set. Otherwise it opens the tutorial
 * on the first launch and the prepare screen after that, tracked by a boolean in shared
 * preferences.
 */
package com.fenvetia.terksignalfinder;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import config.AppSettings;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    TextView versionTopText;
    TextView versionBottomText;

    private final String sharedPrefsName = "TERK_SHARED_DATA";
    private final String firstLoginKey = "terk_first_login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (AppSettings.fullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (AppSettings.fullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        versionTopText = findViewById(R.id.versionTextTop);
        versionBottomText = findViewById(R.id.versionTextBottom);

        // If the package lookup fails, the stack trace is printed and both version labels keep
        // their layout text.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (pInfo != null) {
            version = pInfo.versionName;
            versionTopText.setText("Version " + version);
            versionBottomText.setText("Version " + version);
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent();

                if (AppSettings.loginRequired) {
                    intent.setClass(SplashActivity.this, LoginActivity.class);
                }
                else {
                    // The flag defaults to true when it is absent, so a fresh install or cleared
                    // app data counts as a first launch; the login path never reads or changes it.
                    boolean first_login = getSharedPreferences(sharedPrefsName, 0).getBoolean(firstLoginKey , true);

                    if (first_login) {
                        // commit writes synchronously, so the flag is stored as false before the
                        // tutorial starts, and the next launch goes to the prepare screen.
                        getSharedPreferences(sharedPrefsName, 0).edit().putBoolean(firstLoginKey, false).commit();
                        intent.setClass(SplashActivity.this, TutorialActivity.class);
                    }
                    else
                    {
                        intent.setClass(SplashActivity.this, PrepareActivity.class);
                    }
                }
                startActivity(intent);
                finish();
            }
        };

        Timer timer = new Timer();
        // The delay is 1000 * 3 = 3000 ms, and run executes on the Timer's own background thread.
        timer.schedule(task, 1000 * 3);
    }
}
