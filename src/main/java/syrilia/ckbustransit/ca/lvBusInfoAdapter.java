/*
 * Feeds a list view with one row per bus from a list of maps, using the four keys in from and the
 * four view ids in to, paired in order: route number, route name, remaining-time text and minutes
 * until arrival. The route number picks a drawable named "route" plus the number as the badge
 * background, and Utils.calBusTime turns the minutes into a clock time. The constructor builds its
 * own Utils, which also resets the shared static context.
 */
package syrilia.ckbustransit.ca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class lvBusInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> marls_Buses;
	private Context mContext;

	private int		  miType			   = 0;

	private String[] keyString;
	private int[] valueViewID;

	public Utils mUtils;

	/**
	 * Both arrays are copied, so later edits by the caller do not change the mapping; each needs
	 * at least four entries.
	 */
	public lvBusInfoAdapter(Context context, ArrayList<HashMap<String, Object>> arlsBuses, int resource, String[] from, int[] to) {
		marls_Buses = arlsBuses;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);

		mUtils = new Utils(context);

	}

	public void setSortType(int iType) {
		miType = iType;
	}
	@Override
	public int getCount() {
		return marls_Buses.size();
	}

	@Override
	public Object getItem(int position) {
		return marls_Buses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reassigned on every getView call.
	 */
	private buttonViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as a tag, so views are looked up only when a
		// row is first inflated.
		if(convertView != null)
		{
			holder = (buttonViewHolder) convertView.getTag();
		}else{
			convertView = mInflater.inflate(R.layout.lvitem_businfo, null);
			holder = new buttonViewHolder();

			holder.mtv_RouteNum = convertView.findViewById(valueViewID[0]);
			holder.mtv_RouteName = convertView.findViewById(valueViewID[1]);
			holder.mtv_LeftBusTime = convertView.findViewById(valueViewID[2]);
			holder.mtv_BusTime = convertView.findViewById(valueViewID[3]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> stopInfo = marls_Buses.get(position);

		if(stopInfo != null)
		{
			String szRouteNum = (String) stopInfo.get(keyString[0]);
			String szRouteName = (String) stopInfo.get(keyString[1]);
			String szLeftBusTime = (String) stopInfo.get(keyString[2]);
			// The minutes value must be stored as a non-null Integer.
			int iBusTime = (Integer) stopInfo.get(keyString[3]);

			String szResName = String.format("route%s", szRouteNum);
			// For "001" the name is "route001"; if no such drawable exists the id is 0, which
			// clears the background.
			int resID = mContext.getResources().getIdentifier(szResName, "drawable", mUtils.GetPackageName());
			holder.mtv_RouteNum.setBackgroundResource(resID);

			holder.mtv_RouteName.setText(szRouteName);
			holder.mtv_LeftBusTime.setText(szLeftBusTime);
			// A negative minute value shows as an empty string.
			holder.mtv_BusTime.setText(mUtils.calBusTime(iBusTime));
		}

		return convertView;
	}


	private class buttonViewHolder {
		TextView mtv_RouteNum;
		TextView mtv_RouteName;
		TextView mtv_LeftBusTime;
		TextView mtv_BusTime;
	}


}
