/*
 * Lists the stored shuffle rules and leads to creating and running them. The adapter loads every
 * RandomRuleItem and shows a hint view when there are none. Tapping a rule opens
 * ShuffleRuleActivity with its name, and the floating button opens AddShuffleRuleActivity. When
 * started with a "CLOSET_ID", a rule opens only if one of its entries covers that item's category,
 * and the id is passed on so the item appears in every shuffled outfit. A RESULT_OK from either
 * child reloads the list.
 */
package com.lormerel.closet.shuffleactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.RandomRuleItem;

import java.util.List;

public class ShuffleRuleListActivity extends TrackingActivity {

	/**
	 * Separate request codes for the two child screens; onActivityResult treats both the same way.
	 */
	public static final int RESULT_ADD = 0;
	public static final int RESULT_SHUFFLE_RULE = 1;

	private RuleAdapter mAdapter;
	private ListView mListView;
	private String mClosetId;
	private FrameLayout mFABHintView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_shuffle_rule_list);
		setTitle(getString(R.string.title_shuffle_rule_list));

		// Must be looked up before the adapter is built, because the RuleAdapter constructor calls
		// loadData, which sets this view's visibility.
		mFABHintView = (FrameLayout) findViewById(R.id.hint_view);

		mClosetId = getIntent().getStringExtra("CLOSET_ID");
		mListView = (ListView) findViewById(R.id.shuffle_rule_list_view);
		mAdapter = new RuleAdapter(this, android.R.layout.simple_list_item_1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RandomRuleItem ruleItem = mAdapter.getItem(position);
				Intent intent = new Intent(ShuffleRuleListActivity.this, ShuffleRuleActivity.class);
				intent.putExtra("NAME", ruleItem.realmGet$ruleName());
				// With a reference item, a rule with no matching entry is refused with a toast and
				// not opened.
				if (mClosetId != null) {
					ClosetItem item = ClosetItem.getItemById(mClosetId);
					String category = item.realmGet$category();
					String subcategory = item.realmGet$subcategory();
					if (!isCategoryInRule(ruleItem, category, subcategory)) {
						Toast.makeText(ShuffleRuleListActivity.this, getString(R.string.alert_shuffle_by_closet), Toast.LENGTH_LONG).show();
						return;
					}
					intent.putExtra("CLOSET_ID", mClosetId);
				}
				startActivityForResult(intent, RESULT_SHUFFLE_RULE);
			}
		});
		FloatingActionButton mAddRuleFAButton = (FloatingActionButton) findViewById(R.id.add_shuffle_rule);
		if (mAddRuleFAButton != null) {
			mAddRuleFAButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShuffleRuleListActivity.this, AddShuffleRuleActivity.class);
					startActivityForResult(intent, RESULT_ADD);
				}
			});
		}
	}

	/**
	 * True when some entry has the same category and either no subcategory or the same one. For
	 * example, an entry for category X with a null subcategory matches an item of X with any
	 * subcategory. This matches doShuffle's reference-item test, so an accepted rule puts the item
	 * in every outfit.
	 */
	private boolean isCategoryInRule(RandomRuleItem ruleItem, String category, String subcategory) {
		boolean ret = false;
		List<RandomRuleItem.RuleItem> ruleItems = ruleItem.getRuleItemList();
		for (int i = 0; i < ruleItems.size(); i++) {
			RandomRuleItem.RuleItem rule = ruleItems.get(i);
			if (rule.category.equals(category) && (rule.subcategory == null || rule.subcategory.equals(subcategory))) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated here; only the home action is handled below.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent ex) {
		super.onActivityResult(requestCode, resultCode, ex);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RESULT_ADD:
				case RESULT_SHUFFLE_RULE:
					// Reloads after a rule is added or after ShuffleRuleActivity reports a
					// deletion.
					mAdapter.loadData();
					break;
			}
		}
	}

	/**
	 * Built without a backing array. Count, items and views all come from its own items list,
	 * which loadData replaces wholesale.
	 */
	public class RuleAdapter extends ArrayAdapter<RandomRuleItem> {
		List<RandomRuleItem> items;
		Context context;

		public RuleAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
			loadData();
		}

		public void loadData() {
			items = RandomRuleItem.getItems();
			// The hint view is visible only while there are no rules.
			mFABHintView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RandomRuleItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates android.R.layout.simple_list_item_1, whose root is a
			// TextView. Its text is then replaced with the rule's display name from
			// getRandomRuleName and drawn in black.
			TextView textView = (TextView) super.getView(position, convertView, parent);
			textView.setTextColor(Color.BLACK);
			textView.setText(getItem(position).getRandomRuleName(context));
			return textView;
		}
	}

}
