/*
 * Shows the help screen. Three buttons open web pages whose addresses come from string resources,
 * and a fourth shows the rating dialog. Listeners are attached once in onCreate after the layout
 * is set, and the options menu handles only the up arrow, which closes the screen.
 */
package com.lormerel.closet.helpfragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lormerel.closet.R;
import com.lormerel.closet.Rating;
import com.lormerel.closet.TrackingActivity;

public class HelpActivity extends TrackingActivity {
    private TextView mDemoButton;
    private TextView mPrivacyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check covers themes that give no action bar; when one exists, its up arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        if (getSupportActionBar() != null)getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_help);
        setTitle(getString(R.string.help));

        // Views are looked up only after setContentView, because findViewById searches the
        // inflated layout.
        TextView demoButton = findViewById(R.id.button_demo_video);
        TextView privacyButton = findViewById(R.id.button_privacy_policy);
        TextView userGuideButton = findViewById(R.id.button_user_guide);
        TextView feedbackButton = findViewById(R.id.button_feedback);

        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW lets the system pick an app for the link; startActivity throws
                // ActivityNotFoundException when no app can handle it.
                Uri uri = Uri.parse(getString(R.string.demo_video_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.privacy_policy_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        userGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.user_guide_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer activity is passed because inside the listener, this refers to the
                // anonymous class.
                Rating.showRateDialog(HelpActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu even though nothing is inflated here.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returning true for every item, unknown ones included, marks each selection as handled.
        return true;
    }

}
