/*
 * Confirmation screen after enrolment. It shows the reward text from the "msg" extra with
 * line-break tags removed, under a label that keeps fading in and out. A tap anywhere opens
 * ShowMember with the member from the "fm" extra and closes this screen.
 */
package com.obrorix.loyaltyoperator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;

public class ValidateEnrolment extends ObrorixActivity {
	
	private FidelityMember fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.validate_enrolment);
		// Read once here and passed on unchanged as the "member" extra.
		fm = (FidelityMember) getIntent().getSerializableExtra("fm");		
		String enrolmentReward = getIntent().getStringExtra("msg");
		if(enrolmentReward != null) {
			// Full tags go first, then leftover "br/" and "br /"; for example "Welcome<br/>10
			// points" becomes "Welcome10 points", with no space added.
			enrolmentReward = enrolmentReward.replace("<br/>", "").replace("<br />", "").replace("br/", "").replace("br /", "");
		}

		String welcomeMsg = "";
		// A null or empty message leaves the text view empty.
		if (!ObrorixUtil.isEmpty(enrolmentReward)) {
			welcomeMsg = enrolmentReward;
		}
		
		final TextView tvClickToContinue = (TextView) findViewById(R.id.tvClickToContinue);
		setupBlink(tvClickToContinue);
		
		TextView tvEnrolmentReward = (TextView) findViewById(R.id.tvEnrolmentReward);
		tvEnrolmentReward.setText(welcomeMsg);
		
		RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main_container);
		mainContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent showMemberActivity = new Intent(ValidateEnrolment.this, ShowMember.class);
				showMemberActivity.putExtra("member", fm);							
				showMemberActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(showMemberActivity);
				// Finishing after the start means Back from ShowMember does not return here.
				finish();		
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
	}
	
    /**
     * The fade-in and fade-out restart each other when they end, so the label takes 3 s to appear
     * and 3 s to vanish, over and over while the view is shown.
     */
    private void setupBlink(final TextView v) {
		final Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(3000);
		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(3000);
		
		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.startAnimation(out);
			}
		});
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.startAnimation(in);
			}
		});
		v.startAnimation(in);
    }
    
}
