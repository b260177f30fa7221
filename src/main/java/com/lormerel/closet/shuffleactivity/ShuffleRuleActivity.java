/*
 * Shows outfit suggestions built from one stored shuffle rule, optionally built around one closet
 * item. onCreate loads the rule named by the "NAME" extra and hands its RuleItem list to the
 * adapter. The adapter's refineData runs doShuffle, sets the subtitle and hides the progress bar.
 * doShuffle forms outfits from one item per rule entry and switches to 200 random picks once the
 * combinations pass 200. It then drops duplicates and outfits already stored as looks, shuffles
 * the rest and keeps at most 100. Tapping an outfit opens the look editor with its item ids, and a
 * RESULT_OK from that editor reruns the shuffle.
 */
package com.lormerel.closet.shuffleactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.RandomRuleItem;
import com.lormerel.closet.lookbookfragment.AddLookBookActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ShuffleRuleActivity extends TrackingActivity {

	/**
	 * Request code for the look editor opened from an outfit row.
	 */
	public static final int RESULT_EDIT = 0;

	private String mRuleName;
	private String mClosetId;
	private ListView mListView;
	private ShuffleOutfitsAdapter mAdapter;
	private ProgressBar mProgressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		MainActivity.Companion.initImageLoader(this);

		// "CLOSET_ID" is optional; when it is null, doShuffle builds outfits without a fixed item.
		mRuleName = getIntent().getStringExtra("NAME");
		mClosetId = getIntent().getStringExtra("CLOSET_ID");
		List<RandomRuleItem.RuleItem> ruleItems = RandomRuleItem.getItemByRuleName(mRuleName).getRuleItemList();

		setContentView(R.layout.activity_shuffle_rule);
		setTitle(getString(R.string.title_shuffle_outfits));


		mListView = (ListView) findViewById(R.id.shuffle_outfits_list_view);
		mProgressBar = (ProgressBar) findViewById(R.id.shuffle_outfits_progress_bar);
		// Shown before the adapter is built; the adapter's refineData hides it once the shuffle
		// finishes.
		mProgressBar.setVisibility(View.VISIBLE);
		mAdapter = new ShuffleOutfitsAdapter(this, ruleItems, mClosetId);
		mListView.setAdapter(mAdapter);
	}


	/**
	 * Returns outfits as lists of ClosetItem, ordered by rule entry, with no entry for a rule that
	 * matched nothing. The context parameter is not read by the body. The result is empty for an
	 * empty rule list or when no rule matched any item.
	 */
	public static List<List<ClosetItem>> doShuffle(Context context, List<RandomRuleItem.RuleItem> rules, String closetId) {
		List<List<ClosetItem>> ret = new ArrayList<>();
		if (rules.size() == 0) {
			return ret;
		}
		// With a reference item, any rule whose category matches it, and whose subcategory is null
		// or equal, uses only that item. As a result, every outfit contains it.
		ClosetItem referenceItem = null;
		if (closetId != null) {
			referenceItem = ClosetItem.getItemById(closetId);
		}
		Boolean doFill = false;

		List<List<ClosetItem>> buf;
		// Starts from one empty outfit so that the first rule's items each extend it, building the
		// cartesian product.
		ret.add(new ArrayList<ClosetItem>());
		for (RandomRuleItem.RuleItem ruleItem : rules) {
			List<ClosetItem> items = new ArrayList<ClosetItem>();
			if (referenceItem != null && ruleItem.category.equals(referenceItem.realmGet$category())
					&& (ruleItem.subcategory == null || ruleItem.subcategory.equals(referenceItem.realmGet$subcategory()))) {
				items.add(referenceItem);
			} else {
				ClosetParams params = new ClosetParams(true);
				params.category.add(ruleItem.category);
				if (ruleItem.subcategory != null) {
					params.subcategory.add(ruleItem.subcategory);
				}
				items = ClosetItem.filterItems(params);
			}
			// A rule with no matching items leaves ret unchanged, so that slot is simply missing
			// from the outfits. For example, 3 tops then 4 bottoms give 3 outfits after the first
			// rule and 3 × 4 = 12 after the second.
			if (items.size() > 0) {
				buf = new ArrayList<>();
				for (ClosetItem item : items) {
					// Each item gets fresh copies of every partial outfit, so no list in buf is
					// shared with another or with ret.
					List<List<ClosetItem>> copyList = new ArrayList<>();
					for (List<ClosetItem> list : ret) {
						copyList.add(new ArrayList<>(list));
					}
					for (List<ClosetItem> list : copyList) {
						list.add(item);
						buf.add(list);
					}
				}
				ret = buf;
			}
			// Checked after each rule. For example, 10 tops × 25 bottoms = 250 switches to fill
			// mode, and the combinations built so far are discarded.
			if (ret.size() > 200) {
				doFill = true;
				break;
			}
		}
		// Fill mode builds 200 outfits, each picking one random matching item per rule and
		// querying again for every outfit. Repeats among them are removed below, so fewer than 200
		// may remain.
		if (doFill) {
			ret.clear();
			Random random = new Random();
			for (int i = 0; i < 200; i++) {
				List<ClosetItem> outfit = new ArrayList<>();
				for (RandomRuleItem.RuleItem ruleItem : rules) {
					List<ClosetItem> items = new ArrayList<ClosetItem>();
					if (referenceItem != null && ruleItem.category.equals(referenceItem.realmGet$category())
							&& (ruleItem.subcategory == null || ruleItem.subcategory.equals(referenceItem.realmGet$subcategory()))) {
						items.add(referenceItem);
					} else {
						ClosetParams params = new ClosetParams(true);
						params.category.add(ruleItem.category);
						if (ruleItem.subcategory != null) {
							params.subcategory.add(ruleItem.subcategory);
						}
						items = ClosetItem.filterItems(params);
					}
					if (items.size() > 0) {
						outfit.add(items.get(random.nextInt(items.size())));
					}
				}
				ret.add(outfit);
			}
		}
		// Each outfit is reduced to its sorted closet ids joined with commas, so the same items in
		// any order give one key. Keys are compared with the ones seen so far and with the strings
		// from LookItem.getAllClosetIdsList.
		List<String> existingOutfits = LookItem.getAllClosetIdsList();
		List<String> shuffledPair = new ArrayList<>();
		for (Iterator<List<ClosetItem>> iterator = ret.iterator(); iterator.hasNext(); ) {
			List<ClosetItem> list = iterator.next();
			List<String> joinList = new ArrayList<>();
			for (ClosetItem item : list) {
				joinList.add(item.realmGet$closetId());
			}
			Collections.sort(joinList);
			String joinedString = TextUtils.join(",", joinList);
			if (shuffledPair.contains(joinedString)) {
				iterator.remove();
				continue;
			} else if (existingOutfits.contains(joinedString)) {
				iterator.remove();
				continue;
			}
			shuffledPair.add(joinedString);
		}

		// Shuffling before the cut means the 100 outfits kept are a random selection, not the
		// first ones generated.
		Collections.shuffle(ret);
		if (ret.size() > 100) {
			// subList returns a view backed by the shuffled list.
			ret = ret.subList(0, 100);
		}
		// If no rule matched any item, ret still holds only the empty starting outfit, which is
		// turned into an empty result.
		if (ret.size() == 1 && ret.get(0).size() == 0) {
			ret = new ArrayList<>();
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_shuffle_rule, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.shuffle_rule_delete:
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.alert_delete))
						.setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// RESULT_OK after deletion makes the rule list screen reload.
								RandomRuleItem.deleteItemByRuleName(mRuleName);
								setResult(RESULT_OK);
								finish();
							}
						})
						.setNegativeButton(getString(R.string.delete_negative_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				dialog.show();
				return true;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case RESULT_EDIT:
					// Reshuffles from scratch, so after the editor returns OK, both the order and
					// the contents of the list can change.
					mAdapter.refineData();
					mAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	public class ShuffleOutfitsAdapter extends BaseAdapter {

		private Context context;
		private List<RandomRuleItem.RuleItem> rules;
		private String closetId;
		private List<List<ClosetItem>> shuffleResults;

		public ShuffleOutfitsAdapter(Context context, List<RandomRuleItem.RuleItem> ruleItems, String closetId) {
			this.context = context;
			this.rules = ruleItems;
			this.closetId = closetId;
			refineData();
		}

		/**
		 * doShuffle runs on the calling thread; only the subtitle and progress bar update is
		 * posted to the UI thread. Below the 100 cap the subtitle is the count plus a unit, for
		 * example "37" plus the unit; at the cap it is prefixed with the "top" string.
		 */
		public void refineData() {
			shuffleResults = doShuffle(context, rules, closetId);
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) {
						if (shuffleResults.size() < 100) {
							actionBar.setSubtitle(shuffleResults.size() + getString(R.string.title_shuffle_outfits_unit));
						} else {
							actionBar.setSubtitle(getString(R.string.title_shuffle_outfits_top) + shuffleResults.size() + getString(R.string.title_shuffle_outfits_unit));
						}
					}
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public int getCount() {
			return shuffleResults == null ? 0 : shuffleResults.size();
		}

		@Override
		public Object getItem(int position) {
			return shuffleResults == null ? null : shuffleResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_shuffle_rule, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.shuffle_outfit_text_view);
			textView.setText(getString(R.string.shuffle_output_idea) + (position + 1));
			// Nine image slots, one for each possible rule entry, since a rule holds at most nine
			// categories.
			List<ImageView> imageViews = new ArrayList<>();
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view1));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view2));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view3));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view4));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view5));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view6));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view7));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view8));
			imageViews.add((ImageView) convertView.findViewById(R.id.shuffle_outfit_image_view9));
			List<ClosetItem> items = shuffleResults.get(position);
			for (int i = 0; i < items.size(); i++) {
				ImageLoader.getInstance().displayImage(Constants.getImageUri(context, items.get(i).realmGet$imagepath()), imageViews.get(i), Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS);
			}
			// The item count is rounded up to whole rows of three, and the slots after those rows
			// are hidden. For example, 4 items give ceil(4/3) = 2 rows, so indices 6 to 8 are
			// hidden.
			int rows = (int) Math.ceil(((Double.valueOf(items.size())) / 3));
			for (int i = rows * 3; i < imageViews.size(); i++) {
				imageViews.get(i).setVisibility(View.GONE);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped outfit's closet ids are sent to AddLookBookActivity under
					// "CLOSET_ID_LIST".
					Intent intent = new Intent(context, AddLookBookActivity.class);
					ArrayList<String> closetIdList = new ArrayList<>();
					for (ClosetItem closetItem : shuffleResults.get(position)) {
						closetIdList.add(closetItem.realmGet$closetId());
					}
					intent.putStringArrayListExtra("CLOSET_ID_LIST", closetIdList);
					startActivityForResult(intent, RESULT_EDIT);
				}
			});
			return convertView;
		}

	}

}
