/*
 * The list of packing lists opened from the More tab, newest first, each with its title and
 * dates. Tapping one opens SimplePackingActivity with its "PACKING_ID"; the floating button opens
 * AddPackingActivity to create a new one. The list is reloaded on every resume, so lists created,
 * edited or deleted in those screens show at once.
 */
package com.lormerel.closet.packingfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.PackingItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PackingActivity extends TrackingActivity {
    private ArrayAdapter<PackingItem> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_packing);
        setTitle(getString(R.string.misc_packing_list_title));

        mAdapter = new ArrayAdapter<PackingItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                PackingItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getDateText(item));
                return view;
            }
        };
        ListView listView = findViewById(R.id.packing_list_view);
        listView.setEmptyView(findViewById(R.id.packing_empty_view));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PackingActivity.this, SimplePackingActivity.class);
                intent.putExtra("PACKING_ID", mAdapter.getItem(position).packingId);
                startActivity(intent);
            }
        });

        FloatingActionButton addButton = findViewById(R.id.add_packing);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PackingActivity.this, AddPackingActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.clear();
        mAdapter.addAll(PackingItem.getItems());
    }

    /**
     * The dates as SimplePackingActivity shows them, "yyyy/MM/dd - yyyy/MM/dd", or empty when the
     * list has none.
     */
    static String getDateText(PackingItem item) {
        if (item.fromDate == null && item.toDate == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String from = item.fromDate == null ? "" : dateFormat.format(item.fromDate);
        String to = item.toDate == null ? "" : dateFormat.format(item.toDate);
        return from + " - " + to;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
