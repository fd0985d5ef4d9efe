/*
 * Shows the getting-started screen: the skip and finished buttons both close it and relaunch the
 * Dispatcher activity, and the video button opens GettingStartedVideo on top of it. On creation it
 * also sets up the toolbar and tags crash reports with the current user's ID.
 */
package com.solvolia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.solvolia.core.SharedContext;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.ToolbarManager;

import org.acra.ACRA;

public class GettingStarted extends AppCompatActivity {

    private ToolbarManager _toolbarManager;

    public static Intent LaunchIntent(Context context) {
        return new Intent(context, GettingStarted.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);

        Button btnSkip = (Button)findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    exitToDispatcher();
                    }
                });
        Button btnFinished = (Button)findViewById(R.id.btnFinished);
        btnFinished.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitToDispatcher();
            }
        });
        ImageButton btnVideo = (ImageButton)findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(GettingStartedVideo.LaunchIntent(getBaseContext()));
            }
        });

        _toolbarManager = new ToolbarManager(this, 0, getTitle().toString());
        // Attaches the signed-in user's ID to ACRA crash reports. GetUser() must return a user
        // here, because its UserID is read without a null check.
        ACRA.getErrorReporter().putCustomData("UserID", String.valueOf(SharedContext.GetInstance().GetUser().UserID));
    }

    private void exitToDispatcher()
        {
        // finish() runs before the relaunch so this screen leaves the back stack, and the
        // Dispatcher then decides where to go next.
        finish();
        startActivity(Dispatcher.RelaunchIntent(this));
        }
    }
