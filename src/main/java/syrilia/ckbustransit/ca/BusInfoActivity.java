/*
 * Shows upcoming bus arrivals for one stop, whose name, number and route list arrive as intent
 * extras, and lets the user save the stop as a favorite under an alias. Each download runs on a
 * DownThread that asks DBAdapter for the stop's URL and has Utils fetch arrival times into the
 * static m_arlsCurBusInfo. It then posts to a Handler so refreshBusInfo rebuilds the sorted list
 * on the UI thread. A download starts at launch, on pull-to-refresh and on each minute tick, but
 * only when Utils reports the device online. Much state is static so the static refreshBusInfo can
 * reach it, which means onCreate must run before any refresh.
 */
package syrilia.ckbustransit.ca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the swipe listener itself, so a pull gesture calls onRefresh directly.
 */
public class BusInfoActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static so the static refreshBusInfo can use them; both are replaced on every onCreate with
     * instances bound to this activity.
     */
    public static Utils mUtils;
    public static DBAdapter mDBAdapter;

    // Dialog
    private AlertDialog mDialog = null;

    // UI Component
    public static ListView m_lvBus; // businfo listview
    /**
     * Static because refreshBusInfo switches the spinner on and off around each list rebuild.
     */
    private static SwipeRefreshLayout swipeRefreshLayout;

    // Private_Info
    private String m_szStopName; // StopName
    private String m_szStopNum; // StopNum
    /**
     * Number of route badge views in the layout, named tvRoute0 through tvRoute15; the loop in
     * onCreate reads this many entries of m_arBuses.
     */
    private int m_iItemCount = 16; // ROUTE_COLUMN_SIZE
    static String[] m_arBuses; // String Array
    /**
     * One int array per route, in the same order as m_arBuses, so row i holds arrival times for
     * m_arBuses[i].
     */
    public static ArrayList<int[]> m_arlsCurBusInfo;

    /**
     * True once this stop is stored as a favorite; the options menu reads it to hide the add item.
     */
    private boolean m_bFavCheck; // Check Shortcut

    /**
     * Rows backing the list adapter, each a map with keys RouteNum, RouteName, LeftBusTime and
     * BusTime, kept ordered by BusTime.
     */
    static ArrayList<HashMap<String, Object>> m_arlsBusInfoItems; // For ListView
    static lvBusInfoAdapter m_adtBusInfo;
    /**
     * Limits the offline toast from launch and the minute tick to one per activity; the pull and
     * the posted start still toast every time.
     */
    private boolean bInitWarning = false;
    /**
     * Static and null-checked so only one minute-tick receiver is registered at a time; onDestroy
     * unregisters it and resets it to null.
     */
    private static BroadcastReceiver _tickReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_businfo);

        mDBAdapter = new DBAdapter(this);
        mUtils = new Utils(this);

        // Intent
        Intent intent = getIntent();

        // Member variable - Init
        m_szStopName = intent.getStringExtra("StopName");
        m_szStopNum = intent.getStringExtra("StopNum");
        m_arBuses = intent.getStringArrayExtra("Buses");

        // TextView for StopName and StopNumber
        TextView tvStopName = findViewById(R.id.tvStopName);
        tvStopName.setText(m_szStopName);

        TextView tvStopNum = findViewById(R.id.tvStopNum);
        tvStopNum.setText(m_szStopNum);

        // TextView for Route information
        for (int i = 0; i < m_iItemCount; i++) {
            // Empty strings mark unused route slots, whose badges keep their layout appearance.
            String szTempRoute = m_arBuses[i];
            if (!szTempRoute.isEmpty()) {
                String szResName = String.format("tvRoute%d", i);
                String szPackName = getPackageName();
                // Resolves the badge view by its generated name, for example slot 3 becomes
                // tvRoute3.
                int resID = getResources().getIdentifier(szResName, "id", szPackName);

                TextView tvCurTextView = findViewById(resID);

                if (m_arBuses.length > i) {
                    // The badge background is a drawable named after the route, so route 5 uses
                    // route5.
                    szResName = String.format("route%s", szTempRoute);
                    resID = getResources().getIdentifier(szResName, "drawable", szPackName);

                    // Bus number Background color changing
                    tvCurTextView.setBackgroundResource(resID);
                } else { // Unused textview Set to invisible
                    tvCurTextView.setText("");
                    tvCurTextView.setBackgroundDrawable(null);
                }
            }
        }// End For Statement

        m_lvBus = findViewById(R.id.lv_BusInfo);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Deferred through post so it runs from the UI queue after onCreate returns, and the
        // spinner shows while this first download runs.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (mUtils.isOnline()) {
                    swipeRefreshLayout.setRefreshing(true);
                    new DownThread().start();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.util_online_off),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        m_arlsBusInfoItems = new ArrayList<HashMap<String, Object>>();

        // Adapter Init
        m_adtBusInfo = new lvBusInfoAdapter(this, m_arlsBusInfoItems, R.layout.lvitem_businfo,
                new String[] {
                        "RouteNum", "RouteName", "LeftBusTime", "BusTime"
                }, new int[] {
                        R.id.tv_RouteNum, R.id.tv_RouteName, R.id.tv_LeftBusTime, R.id.tv_BusTime
                });
        m_lvBus.setAdapter(m_adtBusInfo);

        // lv_busInfo click listener
        m_lvBus.setOnItemClickListener(busItemClickListener);

        // Read before the menu is built so onCreateOptionsMenu can hide the favorite item for
        // stops already saved.
        m_bFavCheck = mDBAdapter.IsFavorite(m_szStopNum);

        if (_tickReceiver == null) {
            IntentFilter _intentFilter = new IntentFilter();
            _intentFilter.addAction(Intent.ACTION_TIME_TICK);

            _tickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_TIME_TICK arrives once a minute, so arrival times refresh every
                    // minute while the receiver stays registered.
                    if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                        if (mUtils.isOnline()) {
                            new DownThread().start();
                        } else {
                            if (!bInitWarning) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.util_online_off),
                                        Toast.LENGTH_SHORT).show();
                            }
                            bInitWarning = true;
                        }
                    }
                }
            };
            registerReceiver(_tickReceiver, _intentFilter);
        }
        // Starts a download right away as well; because refreshBusInfo clears the list before
        // rebuilding, each finished download replaces the rows rather than appending to them.
        if (mUtils.isOnline()) {
            new DownThread().start();
        } else {
            if (!bInitWarning) {
                Toast.makeText(getApplicationContext(), getString(R.string.util_online_off),
                        Toast.LENGTH_SHORT).show();
            }
            bInitWarning = true;
        }
    } // End - onCreate

    // When we pull
    public void onRefresh() {
        // Called by the swipe layout on a pull; unlike the tick path, the offline toast here is
        // shown every time.
        if (mUtils.isOnline()) {
            new DownThread().start();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.util_online_off),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every row opens the map for this same stop; the tapped position is not used.
     */
    AdapterView.OnItemClickListener busItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // put stop information
            Intent intent = new Intent(view.getContext(), GMapActivity.class);
            intent.putExtra("StopNum", m_szStopNum);
            intent.putExtra("StopName", m_szStopName);

            // start new activity
            startActivity(intent);
        }
    };

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_businfo, menu);
        // Runs again after invalidateOptionsMenu, so saving a favorite hides the item without
        // restarting the activity.
        if (m_bFavCheck) { // If shortcut exist, Item hidden
            menu.findItem(R.id.action_favorite).setVisible(false);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;

        switch (item.getItemId()) {
            case R.id.action_favorite:
                // Kept in mDialog so the OK handler can dismiss it and, on bad input, replace it
                // with a new dialog.
                mDialog = AddFavDialog();
                mDialog.show();
                bRet = true;
                break;

            default:
                bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Runs the network fetch off the UI thread; the result is passed back through the shared
     * static m_arlsCurBusInfo, not through the message.
     */
    class DownThread extends Thread {
        @Override
        public void run() {
            // get selected stopnum and find stopNum URL
            String szStopUrl = mDBAdapter.GetStopURL(m_szStopNum);

            m_arlsCurBusInfo = mUtils.GetBusInfo(m_arBuses, szStopUrl);

            // Notify the handler that the download finished
            mAfterDown.sendEmptyMessage(0);
        }

        /**
         * Built by the field initializer on the thread that constructs DownThread, which is the UI
         * thread at every call site here, so handleMessage runs where touching the list views is
         * allowed.
         */
        Handler mAfterDown = new Handler() {
            public void handleMessage(Message msg) {
                refreshBusInfo(); // Update the listview

                // When downloading data ends, stop progress dialog
                mUtils.StopProgress(getString(R.string.businfoact_bussearch_context));
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUtils.AdViewDestroy();
        // Unregistering and nulling the static receiver lets the next onCreate register a fresh
        // one bound to that activity.
        if (_tickReceiver != null) {
            unregisterReceiver(_tickReceiver);
            _tickReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mUtils.AdViewPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points Utils back at this activity each time it returns to the foreground.
        mUtils.setContext(this);
        mUtils.AdViewResume(); // AdMob : Resume
    }

    /**
     * Rebuilds the rows from m_arlsCurBusInfo, placing each arrival by insertion sort on BusTime.
     */
    public static void refreshBusInfo() {
        swipeRefreshLayout.setRefreshing(true);
        m_arlsBusInfoItems.clear();
        // No route data at all yields a single placeholder row, whose BusTime of -1 keeps it ahead
        // of any real time.
        if (m_arlsCurBusInfo.size() == 0) {// No_Further_Service
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("RouteNum", ""); // Route Number
            map.put("RouteName", "No Further Service"); // Route Name
            map.put("LeftBusTime", ""); // Lefttime for Bus arrival
            map.put("BusTime", -1); // Time of Bus Arrival
            m_arlsBusInfoItems.add(map);
        } else {
            // sort the arraylist in ascending order everytime BUS INFO get updated.
            for (int i = 0; i < m_arlsCurBusInfo.size(); i++) {
                int[] ariInfo = m_arlsCurBusInfo.get(i);
                // Route label and name come from m_arBuses at the same index, so this relies on
                // GetBusInfo returning rows in route order.
                String szRouteNum = m_arBuses[i];
                String szRouteName = mDBAdapter.GetRouteName(m_arBuses[i]);

                for (int j = 0; j < ariInfo.length; j++) {
                    int iBusTime = ariInfo[j];
                    String szLeftTime = mUtils.ConvertTime(iBusTime);
                    // Negative times are dropped and never become rows.
                    if (iBusTime >= 0) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("RouteNum", szRouteNum); // Route Number
                        map.put("RouteName", szRouteName); // Route Name
                        map.put("LeftBusTime", szLeftTime); // Lefttime for Bus arrival
                        map.put("BusTime", iBusTime); // Time of Bus Arrival

                        boolean bAddChecker = false;
                        // Scans for the first row with a strictly later time and inserts before
                        // it. Example: with rows at 3 and 7 and a new 5, k=0 fails (3 is not
                        // greater than 5) and k=1 succeeds (7 is), giving 3, 5, 7; a new 7 goes
                        // after the existing 7, so equal times keep arrival order.
                        for (int k = 0; !bAddChecker && k < m_arlsBusInfoItems.size(); k++) {
                            int iTmpTime = (Integer) m_arlsBusInfoItems.get(k).get("BusTime");
                            if (iTmpTime > iBusTime) {
                                m_arlsBusInfoItems.add(k, map);
                                bAddChecker = true;
                            }
                        }
                        if (!bAddChecker)// no data for arraylist, or include biggest data than time
                            m_arlsBusInfoItems.add(map);

                    } // End IF: item add
                } // End FOR J: Duplicate operation
            } // END - for i : m_arlsBusInfoItems
        } // End - else

        // If there is no element in arraylist
        if (m_arlsBusInfoItems.isEmpty()) {
            // Reached when routes were returned but every time was negative, so the same
            // placeholder is shown.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("RouteNum", ""); // Route Number
            map.put("RouteName", "No Further Service"); // Route Name
            map.put("LeftBusTime", ""); // Lefttime for Bus arrival
            map.put("BusTime", -1); // Time of Bus Arrival
            m_arlsBusInfoItems.add(map);
        }

        // New Data is updated
        m_adtBusInfo.notifyDataSetChanged();
        // Scrolls back to the soonest arrival after each update.
        m_lvBus.setSelection(0);

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Builds but does not show a non-cancelable dialog asking for an alias; callers show it and
     * keep it in mDialog.
     */
    private AlertDialog AddFavDialog() {
        // Alias name
        final View innerView = getLayoutInflater().inflate(R.layout.dialog_favorite, null);

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Add Favorite");
        ab.setCancelable(false);
        ab.setView(innerView);

        final EditText etAliasName = innerView.findViewById(R.id.et_alias);
        // Input is restricted by the shared filter from Utils.
        etAliasName.setFilters(new InputFilter[] { Utils.getInputFilter() });

        // Button OK (Default)
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Alias name
                String szAliasName = etAliasName.getText().toString();

                // Database에 등록
                if (szAliasName.isEmpty()) { // empty
                    // Empty or already-used aliases are rejected by dismissing this dialog and
                    // opening a fresh one, so the prompt repeats until a valid alias or Cancel.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.mainact_empty_alias),
                            Toast.LENGTH_SHORT).show();
                    setDismiss(mDialog); // Dialog 종료
                    // Try again
                    mDialog = AddFavDialog();
                    mDialog.show();
                } else if (mDBAdapter.IsSameAliasName(szAliasName)) { // already used
                    Toast.makeText(getApplicationContext(), getString(R.string.mainact_same_alias),
                            Toast.LENGTH_SHORT).show();
                    setDismiss(mDialog); // Dialog 종료
                    // Try again
                    mDialog = AddFavDialog();
                    mDialog.show();
                } else {
                    // On success the stop is stored, the flag is set and the menu is rebuilt so
                    // the favorite item disappears.
                    mDBAdapter.InsertFavorite(m_szStopNum, szAliasName);
                    // businfo에도 보일 수 있도록
                    m_bFavCheck = true;
                    // menu 삭제 과정
                    invalidateOptionsMenu();
                    // Dialog 종료
                    setDismiss(mDialog);
                }
            }// end on click
        });

        // Button Cancel
        ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel needs no handler body, since the button closes the dialog itself.
            public void onClick(DialogInterface arg0, int arg1) {
                // Cancel
            }
        });

        return ab.create();
    }

    // Dialog 종료 함수
    private void setDismiss(Dialog dialog) {
        // Guards against null and already-closed dialogs, so every path through the OK handler can
        // call it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
