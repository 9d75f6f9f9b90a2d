/*
 * Switch preference that uses its own layout. On every bind it sets that layout's switch from the
 * boolean stored under PREF_WEIGHT and attaches the listener supplied through
 * setPreferenceChangeClickListener. setChecked updates both the inherited state and the switch
 * currently bound.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

public class TogglePreference extends SwitchPreference {
	private static final String TAG = "TogglePreference";
	public static final String PREF_WEIGHT = "pref_dead_weight_config";
	/**
	 * Read on each bind, so a listener set after binding takes effect only at the next bind.
	 */
	private CompoundButton.OnCheckedChangeListener onChangeListener;
	private Switch switchView;
	
	public TogglePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPreferenceChangeClickListener(CompoundButton.OnCheckedChangeListener listener) {
		onChangeListener = listener;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.layout_preference_user_profile_switch, parent, false);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		Log.v(TAG, "onBindView " + view.getId());
		
		switchView = (Switch) view.findViewById(R.id.switch1);
		
		if(switchView != null) {
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			// Uses false when the key was never written.
			boolean deadWeightOn = pref.getBoolean(PREF_WEIGHT, false);
			
			Log.v(TAG, "button found");
			// The switch shows the stored PREF_WEIGHT value rather than the inherited checked
			// state.
			switchView.setChecked(deadWeightOn);
			
			// Attached after setChecked, so setting the initial state does not fire the listener.
			switchView.setOnCheckedChangeListener(onChangeListener);
		} else {
			Log.e(TAG, "button invalid");
		}
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// switchView is null until the first bind, and then only the inherited state changes.
		if(switchView != null) {
			switchView.setChecked(checked);
		}
	}
}
