/*
 * Binds a list of stop records, each a map, to list rows that show a stop name, a stop number and
 * up to 16 route badges. The constructor copies the map keys and view IDs into two parallel
 * arrays. getView inflates a row or reuses one, and caches its views in a holder kept as the row's
 * tag. It then colours the row and fills its text and route backgrounds. SetRouteImg reads the
 * shared holder field, so it only works right after getView has set that field for the row being
 * bound.
 */
package syrilia.ckbustransit.ca;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class lvStopsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mStopsList;
	/**
	 * Parallel with valueViewID: index 0 is the stop name, 1 the stop number, and 2 to 17 the
	 * routes, so both arrays need at least ITEM_COUNT + 2 = 18 entries or getView throws.
	 */
	private String keyString[];
	private int valueViewID[];
	private final int ITEM_COUNT = 16;
	private String mszPackName = "";
	/**
	 * Holds the row currently being bound; each getView call replaces it.
	 */
	private buttonViewHolder holder;
	
	//要用到传入的参数，所以这里需要构造函数
	public  lvStopsAdapter(Context c, ArrayList<HashMap<String, Object>> stopsList, int resource, String[] from, int[] to) {
		mStopsList = stopsList;
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		mszPackName = mContext.getPackageName();
	}
	
	@Override
	public int getCount() {
		return mStopsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStopsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_search, null);
			holder = new buttonViewHolder();
			holder.mtv_StopName = convertView.findViewById(valueViewID[0]);
			holder.mtv_StopNum = convertView.findViewById(valueViewID[1]);
			for (int i = 0; i < ITEM_COUNT; i++) {
				holder.mtv_Routes[i] = convertView.findViewById(valueViewID[i + 2]);	
			}
			convertView.setTag(holder);

		} else {
			holder = (buttonViewHolder) convertView.getTag();
		}
		
		// Both branches set colours because a recycled row keeps its old ones; position 4 gets a
		// green background with white text.
		if (position%2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#328f5a"));
			holder.mtv_StopName.setTextColor(Color.parseColor("#ffffff"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mtv_StopName.setTextColor(Color.parseColor("#328f5a"));
		}

		HashMap<String, Object> stopInfo = mStopsList.get(position);
		if(stopInfo != null ) {
			String szStopName = (String) stopInfo.get(keyString[0]);
			String szStopNum = (String) stopInfo.get(keyString[1]);
			String[] arszRoutes = new String[ITEM_COUNT];
			for (int i =0; i < ITEM_COUNT; i++){
				arszRoutes[i] = (String) stopInfo.get(keyString[i + 2]);
			}
			holder.mtv_StopName.setText(szStopName);
			holder.mtv_StopNum.setText(szStopNum);
			for (int i=0; i < ITEM_COUNT; i++){
				SetRouteImg(i, arszRoutes[i]);
			}
		}
		return convertView;
	}

	void SetRouteImg(int index, String szRoute) {
		// Clearing the background stops a recycled row from still showing a badge from its earlier
		// stop.
		if (szRoute == null || szRoute.isEmpty()) {
			holder.mtv_Routes[index].setBackgroundDrawable(null);
		} else {
			// Route "12" looks up the drawable named route12; if none exists, getIdentifier
			// returns 0 and setBackgroundResource(0) leaves no background.
			String szResName = String.format("route%s", szRoute);
			int resID = mContext.getResources().getIdentifier(szResName, "drawable", mszPackName);
			holder.mtv_Routes[index].setBackgroundResource(resID);
		}
	}

	private class buttonViewHolder {
		TextView mtv_StopName;
		TextView mtv_StopNum;
		TextView[] mtv_Routes = new TextView[ITEM_COUNT];
	}
}
