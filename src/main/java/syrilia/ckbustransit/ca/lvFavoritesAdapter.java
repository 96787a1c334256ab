/*
 * Fills a list view with saved stops: each row shows an alias, stop name and stop number plus up
 * to ITEM_COUNT route badges. Each value is read from its map with the keys in from and placed in
 * the view ids in to, in the same order. Views are looked up once per new row and kept in a holder
 * tagged on it. Rows alternate green-on-white and white-on-green by position. SetRouteImg draws
 * into the holder field, so it relies on getView having just set that field for the row being
 * filled.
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

/**
 * from and to need 3 + ITEM_COUNT entries: alias, stop name, stop number, then one per route slot.
 */
public class lvFavoritesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<HashMap<String, Object>> mFavsList;

	private Context mContext;
    /**
     * Fixes the number of route slots, the size of the holder's array and the bounds of the lookup
     * and fill loops.
     */
    private final int ITEM_COUNT = 16;
    /**
     * Cached once in the constructor for drawable lookups by name.
     */
    private String mszPackName = "";
	
	private String[] keyString;
	private int[] valueViewID;

	public lvFavoritesAdapter(Context context, ArrayList<HashMap<String, Object>> stopsList,int resource, String[] from, int[] to) {
		mFavsList = stopsList;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		keyString = new String[from.length];
		valueViewID = new int[to.length];

		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);

        mszPackName = mContext.getPackageName();
	}

	@Override
	public int getCount() {
		return mFavsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFavsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Shared across rows and reassigned in every getView call before SetRouteImg reads it.
	 */
	private buttonViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// New rows get their three text views and sixteen route views looked up from to, with
		// routes starting at index 3.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.lvitem_favorites, null);
			holder = new buttonViewHolder();
			holder.mtv_AliasName = convertView.findViewById(valueViewID[0]);
			holder.mtv_StopName = convertView
					.findViewById(valueViewID[1]);
			holder.mtv_StopNum = convertView.findViewById(valueViewID[2]);

            for(int i=0; i<ITEM_COUNT; i++)
            {
                holder.mtv_Routes[i] = convertView.findViewById(valueViewID[i+3]);
            }

			convertView.setTag(holder);
		} else {
			holder = (buttonViewHolder) convertView.getTag();
		}

		// Alternate row colors
		if (position % 2 == 0) {

			// Even positions get a green background with white alias and name text, and odd
			// positions the reverse; the stop number and route slots keep their layout colors.
			convertView
					.setBackgroundColor(Color.parseColor("#328f5a"));
			holder.mtv_AliasName.setTextColor(Color.parseColor("#ffffff"));
			holder.mtv_StopName
			.setTextColor(Color.parseColor("#ffffff"));
		} else {

			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mtv_AliasName.setTextColor(Color.parseColor("#328f5a"));
			holder.mtv_StopName.setTextColor(Color.parseColor("#328f5a"));
		}

		HashMap<String, Object> stopInfo = mFavsList.get(position);

		if(stopInfo == null)
			return convertView;

		String szAliasName = (String) stopInfo.get(keyString[0]);
		String szStopName = (String) stopInfo.get(keyString[1]);
		String szStopNum = (String) stopInfo.get(keyString[2]);

		// Route values must be String or null; a null or empty value leaves its slot without a
		// badge.
		String[] arszRoutes = new String[ITEM_COUNT];
        int i=0;
        for(i=0; i<ITEM_COUNT; i++)
            arszRoutes[i]=(String) stopInfo.get(keyString[i+3]);

		holder.mtv_AliasName.setText(szAliasName);
		holder.mtv_StopName.setText(szStopName);
		holder.mtv_StopNum.setText(szStopNum);

        for(i=0; i<ITEM_COUNT; i++)
            SetRouteImg(i,arszRoutes[i]);

		return convertView;
	}

	private class buttonViewHolder {

		TextView mtv_AliasName;
		TextView mtv_StopName;
		TextView mtv_StopNum;
        TextView[] mtv_Routes = new TextView[ITEM_COUNT];

	}

	class lvButtonListener implements View.OnClickListener {

		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			v.getId();
		}
	}

    /**
     * Clears the slot's background for a null or empty code, since a recycled row may still show
     * an old badge. Otherwise it uses the drawable named "route" plus the code, such as
     * "route002"; a missing drawable gives id 0, which also clears it.
     */
    void SetRouteImg(int index, String szRoute)
    {
        if(szRoute == null || szRoute.isEmpty())
        {
            holder.mtv_Routes[index].setBackgroundDrawable(null);
            return;
        }

        String szResName = String.format("route%s", szRoute);
        int resID = mContext.getResources().getIdentifier(szResName, "drawable", mszPackName);

        holder.mtv_Routes[index].setBackgroundResource(resID);
    }



}
