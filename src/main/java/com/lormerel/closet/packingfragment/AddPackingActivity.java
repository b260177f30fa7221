/*
 * Creates a packing list, or edits the one named by the "PACKING_ID" extra (as SimplePackingActivity
 * starts it): a required title and optional from and to dates picked in date dialogs. Saving
 * stores the PackingItem; a new one gets a fresh id, empty closet and look id lists ("[]") and the
 * current time, and the changes reach the other screens through Realm.
 */
package com.lormerel.closet.packingfragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.PackingItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AddPackingActivity extends TrackingActivity {
    private PackingItem mPackingItem;
    private EditText mTitleText;
    private TextView mFromDateText;
    private TextView mToDateText;
    /**
     * Working copy of the from (index 0) and to (index 1) dates; the dialogs write only here and
     * save copies them onto the item, so leaving without saving discards picked dates.
     */
    private final Date[] mDates = new Date[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_add_packing);

        String packingId = getIntent().getStringExtra("PACKING_ID");
        // With no extra, or an id that finds no list, the screen falls through to creating a new
        // list.
        mPackingItem = packingId == null ? null : PackingItem.getItemByPackingId(packingId);
        if (mPackingItem == null) {
            setTitle(getString(R.string.misc_add_packing_title));
            mPackingItem = new PackingItem();
            // A new list starts with empty closet and look id lists and its creation time; the id
            // made here is the one insertItem later stores.
            mPackingItem.packingId = UUID.randomUUID().toString();
            mPackingItem.closetIds = "[]";
            mPackingItem.lookIds = "[]";
            mPackingItem.addTime = new Date();
        } else {
            setTitle(getString(R.string.misc_edit_packing_title));
        }

        mTitleText = findViewById(R.id.add_packing_title);
        mFromDateText = findViewById(R.id.add_packing_from_date);
        mToDateText = findViewById(R.id.add_packing_to_date);
        // For a new list the title and both dates are null, so the fields start empty.
        mTitleText.setText(mPackingItem.title);
        mDates[0] = mPackingItem.fromDate;
        mDates[1] = mPackingItem.toDate;
        showDates();

        mFromDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(0);
            }
        });
        mToDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(1);
            }
        });
        findViewById(R.id.add_packing_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Opens a date dialog for the from (0) or to (1) date, starting at the chosen date or today.
     */
    private void pickDate(final int index) {
        Calendar calendar = Calendar.getInstance();
        // With no date chosen yet the calendar stays at today, so the dialog opens on the current
        // date.
        if (mDates[index] != null) {
            calendar.setTime(mDates[index]);
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes the time fields, so the stored date is midnight local time; the
                // month from DatePicker is zero-based, as Calendar expects, so it goes in
                // unchanged.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                mDates[index] = picked.getTime();
                showDates();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showDates() {
        // Same "yyyy/MM/dd" pattern that PackingActivity.getDateText uses, so both screens show a
        // date alike; Locale.US keeps the digits Western.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        mFromDateText.setText(mDates[0] == null ? "" : dateFormat.format(mDates[0]));
        mToDateText.setText(mDates[1] == null ? "" : dateFormat.format(mDates[1]));
    }

    private void save() {
        // Trimmed first, so a title of only spaces counts as empty and is refused with a toast.
        String title = mTitleText.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(this, R.string.misc_alert_packing_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        mPackingItem.title = title;
        // Either date may still be null and is stored as null; the list screen then shows that
        // side as empty.
        mPackingItem.fromDate = mDates[0];
        mPackingItem.toDate = mDates[1];
        // Called for both a new and an edited list; the other screens see the change when they
        // reload, as PackingActivity does on resume.
        PackingItem.insertItem(mPackingItem);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }
}
