/*
 * Lets the user build a shuffle rule from up to nine category slots and save it. Each slot row
 * opens a category picker and sends along its position. The picker's result comes back in
 * onActivityResult, which stores a RuleItem at that position in the adapter's fixed nine-entry
 * list and redraws the list. The finish action collects the filled slots and requires at least
 * two. It then serializes them with Gson, refuses a JSON string that is already stored, and
 * otherwise inserts a new RandomRuleItem and returns RESULT_OK.
 */
package com.lormerel.closet.shuffleactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.RandomRuleItem;
import com.lormerel.closet.statisticsfragment.StatClosetCategoryActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AddShuffleRuleActivity extends TrackingActivity {

	/**
	 * Request code used when a slot launches the category picker; onActivityResult matches on it.
	 */
	public static final int RESULT_ADD_CATEGORY = 0;

	/**
	 * Number of slots the adapter always shows. Its list is pre-filled to this length, so
	 * set(position, ...) with a slot position stays in range.
	 */
	public static final int MAX_COUNT = 9;
	/**
	 * Fewest filled slots a rule must have before it can be saved.
	 */
	public static final int MIN_COUNT = 2;

	private ListView mListView;
	private CustomBaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_add_shuffle_rule);
		setTitle(getString(R.string.title_add_shuffle_rule));
		getSupportActionBar().setSubtitle(getString(R.string.sub_title_add_shuffle_rule));

		mListView = (ListView) findViewById(R.id.add_shuffle_rule_list_view);
		mAdapter = new CustomBaseAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_add_shuffle_rule, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.add_shuffle_rule_finish:
				// Empty slots stay null in the adapter list, so only filled ones are kept. For
				// example, filling slots 1 and 4 of nine gives a two-item list, which passes the
				// MIN_COUNT check.
				List<RandomRuleItem.RuleItem> savedItems = new ArrayList<>();
				for (RandomRuleItem.RuleItem ruleItem : mAdapter.ruleItems) {
					if (ruleItem != null) {
						savedItems.add(ruleItem);
					}
				}
				if (savedItems.size() < MIN_COUNT) {
					Toast.makeText(this, getString(R.string.alert_shuffle_rule_add_two_categories), Toast.LENGTH_SHORT).show();
				} else {
					// The JSON of the ordered list is both the stored rule body and the value
					// handed to the duplicate check. The same categories placed in different slots
					// produce a different string.
					String json = new Gson().toJson(savedItems);
					if (RandomRuleItem.isItemExisted(json)) {
						Toast.makeText(this, getString(R.string.alert_shuffle_rule_exists), Toast.LENGTH_SHORT).show();
					} else {
						RandomRuleItem newRule = new RandomRuleItem();
						// The rule name is a random UUID, not user text; ShuffleRuleListActivity
						// later passes it on as the "NAME" extra.
						newRule.realmSet$ruleName(UUID.randomUUID().toString());
						newRule.realmSet$ruleItems(json);
						newRule.realmSet$addTime(new Date());
						RandomRuleItem.insertItem(newRule);
						// RESULT_OK makes the rule list screen reload its rules.
						setResult(RESULT_OK);
						finish();
					}
				}
				return true;
		}

		// Menu ids other than the two above are also reported as handled.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RESULT_ADD_CATEGORY:
					// The picker returns its selection as JSON under "CLOSET_PARAMS". Only the
					// first category and the first subcategory are used, and each becomes null
					// when the picker sent none.
					String jsonString = intent.getStringExtra("CLOSET_PARAMS");
					if (jsonString != null) {
						ClosetParams params = new ClosetParams(jsonString);
						RandomRuleItem.RuleItem ruleItem = new RandomRuleItem.RuleItem();
						ruleItem.category = params.category.size() > 0 ? params.category.get(0) : null;
						ruleItem.subcategory = params.subcategory.size() > 0 ? params.subcategory.get(0) : null;
						// The slot position sent out in getView comes back under "POSITION". If it
						// is absent, the default 0 overwrites the first slot.
						int position = intent.getIntExtra("POSITION", 0);
						// Replaces rather than inserts, so the list stays exactly MAX_COUNT long
						// and a slot can be re-picked.
						mAdapter.ruleItems.set(position, ruleItem);
						mAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}

	/**
	 * Backs the fixed list of slots. The activity reads and writes ruleItems directly, and null
	 * marks an empty slot.
	 */
	public class CustomBaseAdapter extends BaseAdapter {

		private Context context;
		public List<RandomRuleItem.RuleItem> ruleItems;

		public CustomBaseAdapter(Context context) {
			this.context = context;
			ruleItems = new ArrayList<>();
			for (int i = 0; i < MAX_COUNT; i++) {
				ruleItems.add(null);
			}
		}

		@Override
		public int getCount() {
			return MAX_COUNT;
		}

		@Override
		public Object getItem(int position) {
			// Slots are read through ruleItems instead of this method, which always returns null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_add_shuffle_rule, null);
			}
			final EditText editText = (EditText) convertView.findViewById(R.id.edit_shuffle_category);
			// The hint numbers slots from 1, so position 0 shows the label followed by " 1".
			editText.setHint(context.getString(R.string.label_input_category) + " " + (position + 1));
			RandomRuleItem.RuleItem item = ruleItems.get(position);
			if (item != null) {
				String category = item.category;
				// Stored keys are mapped to display text, and the subcategory is appended after "
				// - " when one is set.
				category = Constants.getStringByKey(context, category);
				if (item.subcategory != null) {
					category = category + " - " + Constants.getStringByKey(context, item.subcategory);
				}
				editText.setText(category);
			} else {
				editText.setText("");
			}
			// The listener is reattached on every bind, so a recycled row always opens the picker
			// with its current position.
			editText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(context, StatClosetCategoryActivity.class);
					i.putExtra("POSITION", position);
					i.putExtra("FROM_SHUFFLE", true);
					((AddShuffleRuleActivity) context).startActivityForResult(i, RESULT_ADD_CATEGORY);
				}
			});
			return convertView;
		}
	}
}
