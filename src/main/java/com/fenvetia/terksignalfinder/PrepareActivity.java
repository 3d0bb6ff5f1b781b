/*
 * Shows a mode-choice screen with two buttons that share one click handler. The handler picks the
 * next screen by comparing the clicked button's text with string resources, starts that screen and
 * closes this one.
 */
package com.fenvetia.terksignalfinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import config.AppSettings;

public class PrepareActivity extends AppCompatActivity {

    private void onModeButtonClick(View v)
    {
        // Calling findViewById on a view with its own id returns that view, so btn is the clicked
        // button itself.
        Button btn = v.findViewById(v.getId());
        String btn_text = btn.getText().toString();

        AppSettings.log("PrepareActivity", "text = " + btn_text);

        Intent intent = new Intent();
        Class act_class = MainActivity.class;
        // Routing goes by visible label, not by id: the tutorial text opens TutorialActivity, the
        // signal-finder text opens MainActivity, and any other text logs and returns without
        // leaving this screen.
        if (btn_text.equals(getString(R.string.prepare_tutorial_btn_text)))
            act_class = TutorialActivity.class;
        else if (btn_text.equals(getString(R.string.prepare_signal_finder_btn_text)))
            act_class = MainActivity.class;
        else
        {
            AppSettings.log("PrepareActivity", "Do nothing ...");
            return;
        }

        intent.setClass(PrepareActivity.this, act_class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the chosen screen does
        // not return here.
        finish();
    }
    private ImageView prepareImage;
    private Button tutorialButton;
    private Button signalFinderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prepare);

        if (AppSettings.fullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        prepareImage = findViewById(R.id.prepare_image);

        tutorialButton = (Button)findViewById(R.id.tutorial_btn);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onModeButtonClick(view);
            }
        });
        signalFinderButton = (Button)findViewById(R.id.signalFinder_btn);
        signalFinderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onModeButtonClick(view);
            }
        });
    }
}
