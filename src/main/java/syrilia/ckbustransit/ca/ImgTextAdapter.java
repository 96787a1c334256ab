/*
 * Renders spinner rows for route selection. Each row shows the SpinnerModel item's image, and its
 * route name is shown only in the open dropdown. getView and getDropDownView set m_bOpen before
 * calling the shared row builder, so the flag is read right after it is written.
 */
package syrilia.ckbustransit.ca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImgTextAdapter extends ArrayAdapter<String>
{
	private Context m_Context;
	/**
	 * Holds SpinnerModel objects despite the String type parameter; getCustomView casts each item.
	 */
	private ArrayList m_Data;
	private boolean m_bOpen = false;
	
	LayoutInflater inflater;

	public ImgTextAdapter(Context context, int textViewResourceId, ArrayList objects)
	{
		super(context, textViewResourceId, objects);
		m_Context = context;
		m_Data = objects;
		inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		m_bOpen = true;
		return getCustomView(position, convertView, parent);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		m_bOpen = false;
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated on every call and convertView is not reused.
		View row = inflater.inflate(R.layout.spinner_rows, parent, false);
		
		ImageView img_RouteNum = row.findViewById(R.id.img_RouteNum);
		TextView tv_RouteName = row.findViewById(R.id.tv_RouteName);

		SpinnerModel tempValue = (SpinnerModel)m_Data.get(position);

		img_RouteNum.setImageResource(tempValue.getRouteNum());
		tv_RouteName.setText(tempValue.getRouteName());
		
		if(m_bOpen)
			tv_RouteName.setVisibility(View.VISIBLE);
		else
			tv_RouteName.setVisibility(View.INVISIBLE);
		
		return row;
	}

}
