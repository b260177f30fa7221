/*
 * Shows a month calendar above a sliding panel that lists the looks and closet items recorded for
 * the selected day, and lets the user add or remove those entries. A date click, whether short or
 * long, runs onDateClicked, which rebuilds the panel's adapter and moves the highlight to the new
 * date. Adding goes through a picker activity whose result is stored under selectedDate. Deleting
 * goes through a confirmation dialog. Both write to Realm, and the Realm change listener then
 * redraws the calendar and refills the adapter, so neither path updates the list itself.
 */
package com.lormerel.closet.calendarfragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.closetfragment.SelectSingleClosetActivity
import com.lormerel.closet.database.CalendarItem
import com.lormerel.closet.database.CalendarLook
import com.lormerel.closet.database.ClosetItem
import com.lormerel.closet.database.ClosetParams
import com.lormerel.closet.database.LookItem
import com.lormerel.closet.database.LookParams
import com.lormerel.closet.lookbookfragment.SelectSingleLookActivity
import com.roomorama.caldroid.CaldroidListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.realm.Realm
import io.realm.RealmChangeListener
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarActivity : TrackingActivity() {
    /**
     * These are the request codes for the two picker activities. onActivityResult tells the
     * results apart only by these values, so the closet code (2) and the look code (0) must stay
     * different.
     */
    val RESULT_VIEW_CLOSET_ACTIVITY: Int = 2
    var RESULT_VIEW_LOOK_ACTIVITY: Int = 0
        private set
    private val SELECTED_COLOR: Int = R.color.blue500


    private var mAddItemView: TextView? = null
    private var mAddLookView: TextView? = null
    private var mCaldroidFragment: MyCaldroidFragment? = null
    private var mDateRecyclerView: RecyclerView? = null
    private var mDateTextView: TextView? = null
    private var mSlidingUpPanelLayout: SlidingUpPanelLayout? = null
    /**
     * The day that inserts, deletes and panel refreshes apply to. It is set in onCreate before any
     * of them can run, which the `!!` uses rely on.
     */
    private var selectedDate: Date? = null
    private var realm: Realm? = null
    /**
     * The number of columns in the panel's grid, read once in onCreate and reused for every layout
     * manager that onDateClicked creates.
     */
    private var mGridSize = 0


    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.calendar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        setContentView(R.layout.activity_calendar)
        mGridSize = Constants.getGridSize(this)

        mSlidingUpPanelLayout = findViewById<View>(R.id.calendar_fragment_sliding_layout) as SlidingUpPanelLayout
        mDateTextView = findViewById<View>(R.id.calendar_text_view) as TextView
        mDateRecyclerView = findViewById<View>(R.id.calendar_recycler_view) as RecyclerView

        mAddItemView = findViewById<View>(R.id.calendar_add_item) as TextView
        mAddLookView = findViewById<View>(R.id.calendar_add_look) as TextView

        mCaldroidFragment = MyCaldroidFragment()

        val args = Bundle()

        // The time fields are zeroed, so selectedDate and the first lookup use the start of today
        // rather than the current instant.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so March (2) is passed as 3 for the 1-based month
        // argument.
        val month = cal.get(Calendar.MONTH) + 1
        args.putInt("month", month)
        args.putInt("year", year)
        args.putBoolean("showNavigationArrows", false)
        args.putBoolean("sixWeeksInCalendar", true)
        args.putBoolean("enableClickOnDisabledDates", true)
        args.putInt("themeResource", R.style.CaldroidLeftDate)


        mCaldroidFragment!!.arguments = args

        selectedDate = cal.getTime()

        val listener = object : CaldroidListener() {

            override fun onSelectDate(date: Date, view: View) {
                onDateClicked(date)
            }

            // A long press behaves exactly like a tap, because it forwards to onSelectDate and so
            // to onDateClicked.
            override fun onLongClickDate(date: Date, view: View) {
                onSelectDate(date, view)
            }

            // When the user moves to another month, the fragment redraws its look markers for the
            // newly shown month.
            override fun onChangeMonth(month: Int, year: Int) {
                mCaldroidFragment!!.showMonthLooks()
            }
        }

        mCaldroidFragment!!.caldroidListener = listener

        supportFragmentManager.beginTransaction()
                .replace(R.id.calendar_container, mCaldroidFragment!!).commit()

        // This call must come before the Realm listener below is registered. The listener casts
        // the adapter that this call installs, and would fail on a null adapter.
        onDateClicked(cal.getTime())

        mAddItemView!!.setOnClickListener {
            val closetParams = ClosetParams(true)
            val i = Intent(this@CalendarActivity, SelectSingleClosetActivity::class.java)
            i.putExtra("CLOSET_PARAMS", closetParams.toString())
            startActivityForResult(i, RESULT_VIEW_CLOSET_ACTIVITY)
        }

        mAddLookView!!.setOnClickListener {
            val lookParams = LookParams(true)
            val i = Intent(this@CalendarActivity, SelectSingleLookActivity::class.java)
            i.putExtra("LOOK_PARAMS", lookParams.toString())
            startActivityForResult(i, RESULT_VIEW_LOOK_ACTIVITY)
        }

        // Each activity instance holds its own Realm, and onDestroy closes it.
        realm = Realm.getDefaultInstance()
        // Any Realm write, including the inserts and deletes made here, redraws the month markers
        // and reloads both lists for selectedDate into the existing adapter.
        realm!!.addChangeListener(RealmChangeListener<Realm> {
            mCaldroidFragment!!.showMonthLooks()
            mCaldroidFragment!!.refreshView()
            (mDateRecyclerView!!.adapter as LookClosetImageRecyclerViewAdapter).setLooks(getLookItemsForDate(selectedDate!!))
            (mDateRecyclerView!!.adapter as LookClosetImageRecyclerViewAdapter).setItems(getClosetItemsForDate(selectedDate!!))
        })
    }

    protected override fun onDestroy() {
        realm!!.close()
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    /**
     * This returns true for every item, so no item is passed on to the superclass. Only Up (home)
     * closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()

            else -> return true
        }
        return true
    }

    /**
     * Results without RESULT_OK or without data are ignored. A picked id is stored under the date
     * that was selected when the picker returned, and the list refreshes through the Realm
     * listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_VIEW_LOOK_ACTIVITY) {
                if (data != null) {
                    val lookId = data.getStringExtra("LOOK_ID")
                    CalendarLook.insertItem(selectedDate!!, lookId)
                }
            } else if (requestCode == RESULT_VIEW_CLOSET_ACTIVITY) {
                if (data != null) {
                    val closetId = data.getStringExtra("CLOSET_ID")
                    CalendarItem.insertItem(selectedDate!!, closetId)
                }
            }

        }
    }

    /**
     * Deletion happens only on the positive button, and it uses selectedDate at the moment of the
     * click. The Realm listener then removes the entry from the panel.
     */
    fun onDeleteLookClicked(lookId: String) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.calendar_alert_delete))
                .setPositiveButton(getString(R.string.delete_positive_button)) { dialog, which -> CalendarLook.deleteItem(selectedDate!!, lookId) }
                .setNegativeButton(getString(R.string.delete_negative_button), { dialog, which -> dialog.dismiss() })
                .create()
                .show()
    }

    fun onDeleteItemClicked(closetId: String) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.calendar_alert_delete))
                .setPositiveButton(getString(R.string.delete_positive_button)) { dialog, which -> CalendarItem.deleteItem(selectedDate!!, closetId) }
                .setNegativeButton(getString(R.string.delete_negative_button), { dialog, which -> dialog.dismiss() })
                .create()
                .show()
    }

    /**
     * Each stored id for the date is resolved to its look, in the order the ids are returned. An
     * empty id list yields an empty list.
     */
    private fun getLookItemsForDate(date: Date): List<LookItem> {
        val lookIds = CalendarLook.getLookIdsForDate(date)
        val items = ArrayList<LookItem>()
        for (lookid in lookIds) {
            items.add(LookItem.getItemById(lookid))
        }
        return items
    }

    /**
     * This mirrors getLookItemsForDate for closet items. Each stored id is turned into its
     * ClosetItem, one per id.
     */
    private fun getClosetItemsForDate(date: Date): List<ClosetItem> {
        val itemIds = CalendarItem.getClosetIdsForDate(date)
        val items = ArrayList<ClosetItem>()
        for (itemid in itemIds) {
            items.add(ClosetItem.getItemById(itemid))
        }
        return items
    }

    /**
     * Every click replaces the layout manager and adapter with new ones built from the database
     * for that date, instead of updating the existing adapter.
     */
    fun onDateClicked(date: Date) {
        // With an English locale, for example, 5 March renders as "Thursday, March 05" (the
        // weekday depends on the year).
        val formatter = SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault())
        val dateStr = formatter.format(date)

        mDateTextView!!.text = dateStr

        mDateRecyclerView!!.setHasFixedSize(true)

        val layoutManager = GridLayoutManager(this, mGridSize)
        mDateRecyclerView!!.layoutManager = layoutManager

        val adapter = LookClosetImageRecyclerViewAdapter(this, getLookItemsForDate(date),
                getClosetItemsForDate(date))
        mDateRecyclerView!!.adapter = adapter

        // The highlight is cleared from the old date before selectedDate is overwritten. On the
        // first call from onCreate, both dates are today, so today ends up highlighted.
        mCaldroidFragment!!.clearTextColorForDate(selectedDate)
        selectedDate = date
        mCaldroidFragment!!.selectedDate = date
        mCaldroidFragment!!.setTextColorForDate(SELECTED_COLOR, date)
        mCaldroidFragment!!.refreshView()

    }

    /**
     * When the panel is expanded, Back only collapses it. A second press then goes through the
     * normal back handling.
     */
    override fun onBackPressed() {
        if (mSlidingUpPanelLayout!!.getPanelState() === SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanelLayout!!.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            return
        }

        super.onBackPressed()
    }



}
