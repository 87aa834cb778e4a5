/*
 * Shows a list of GeofenceEvent entries and reports taps to the attached activity, which must
 * implement LocationHost. A tapped row is passed to setLocation, and the arrow resets to point up.
 * The more view asks the host to toggle the list; the arrow points down when toggleLocationList
 * returns true and up otherwise.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.talvovia.icookie.R;
import com.talvovia.icookie.adapter.LocationListAdapter;
import com.talvovia.icookie.model.GeofenceEvent;

import java.util.ArrayList;

public class LocationListFragment extends Fragment {

	private ListView listView;

	private LocationListAdapter adapter;

	private LocationHost listener;

	private View arrowView;
	
	/**
	 * Supplied by setLocations; it must be set before onActivityCreated, since the adapter is
	 * built on the list held then and item taps index into this field.
	 */
	private ArrayList<GeofenceEvent> locations;

	public LocationListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		arrowView = getView().findViewById(R.id.view_arrow);
		arrowView.setBackgroundResource(R.drawable.map_arrow_up);
		listView = (ListView) getView().findViewById(R.id.listview_location);
		adapter = new LocationListAdapter(getActivity(), R.layout.item_location, locations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    // position indexes this field directly, so it must still hold the rows the adapter
			    // shows.
			    listener.setLocation(locations.get(position));
				arrowView.setBackgroundResource(R.drawable.map_arrow_up);
			}
		});
		getView().findViewById(R.id.relative_more_view).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener.toggleLocationList())
					arrowView.setBackgroundResource(R.drawable.map_arrow_down);
				else
					arrowView.setBackgroundResource(R.drawable.map_arrow_up);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (LocationHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LocationHost");
		}
	}

	public void setLocations(ArrayList<GeofenceEvent> locations) {
		this.locations = locations;
	}

}
