/*
 * Shows one info card passed as JSON in an intent extra. onCreate parses the extra into an
 * InfoCard; if that fails it finishes the activity, otherwise it hands the card to the data
 * manager's showCard. init fills the title, the message and an optional action button, a button
 * tap runs the card's action, and the home item finishes the activity after its transition.
 */
package com.evrarel.notes.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.util.DataManager;

import org.json.JSONObject;

public class InfosCardDetailFragment extends BaseFragment {
	private DataManager.InfoCard card;
	private LayoutInflater inflater;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mDoMoActivity.setToolbarTitle(R.string.infos_center);

		// A missing or malformed extra throws inside the try and leaves card null.
		String jsonText = mActivity.getIntent().getStringExtra("com.evrarel.notes.EXTRA_DATA_JSON");
		try {
			JSONObject json = new JSONObject(jsonText);
			card = new DataManager.InfoCard(json);
		}catch(Exception e){
			// an unreadable extra leaves the card unset
		} finally {
			if (card == null) {
				mDoMoActivity.finish();
				return;
			}
			MyApplication.from(mActivity).getDataManager().showCard(mActivity, card);
		}
    }

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    this.inflater = inflater;
        this.rootView = this.inflater.inflate(R.layout.fragment_infos_card_detail, null);
        // card is null when onCreate could not build it; the views then keep their layout defaults
        // and the button gets no listener.
        if (this.card != null) {
	    	TextView title = (TextView) this.rootView.findViewById(R.id.fragment_infos_card_title);
	    	title.setText(this.card.getTitle());
	    	
	    	TextView message = (TextView) this.rootView.findViewById(R.id.fragment_infos_card_message);
	    	message.setText(this.card.getMessage());
	    	
	    	TextView button = (TextView) this.rootView.findViewById(R.id.fragment_infos_card_button1);
	    	button.setOnClickListener(this);
	    	// An empty button text hides the button; otherwise the same text is fetched again and
	    	// shown.
	    	if(TextUtils.isEmpty(this.card.getButtonText(this.mActivity))){
	    		button.setVisibility(View.GONE);
	    	}else{
    			button.setText(this.card.getButtonText(this.mActivity));
	    	}
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes after its shared-element transition and reports the event
		// handled; every other item goes to the base class.
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			ActivityCompat.finishAfterTransition(mActivity);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		// Only the card button runs the card's action, and only when a card was parsed; other
		// clicks go to the base handler.
		if(v.getId()==R.id.fragment_infos_card_button1){
			if (this.card != null) {
				this.card.performAction(mDoMoActivity);
			}
		}else{
			super.onClick(v);
		}
	}

	@Override
	public void ui(int what, Message msg) {
	}

}
