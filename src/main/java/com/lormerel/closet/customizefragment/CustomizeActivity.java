/*
 * The customize hub opened from the More tab: one entry each for the item categories (with their
 * subcategories), the look occasions and the item statuses, each opening its own list screen.
 */
package com.lormerel.closet.customizefragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;

public class CustomizeActivity extends TrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_customize);
        setTitle(getString(R.string.misc_customize_title));

        open(R.id.customize_category_button, CustomizeCategoryActivity.class);
        open(R.id.customize_occasion_button, CustomizeOccasionActivity.class);
        open(R.id.customize_status_button, CustomizeStatusActivity.class);
    }

    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CustomizeActivity.this, screen));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
