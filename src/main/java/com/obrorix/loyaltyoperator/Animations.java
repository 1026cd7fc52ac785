/*
 * Shows a one-off message screen built from the JSON string in the "outor" extra, titled according
 * to its "anim" type, then on a tap stops the firework view and opens ShowMember with the same
 * member before closing itself. Any JSONException during setup is logged, and the tap handler is
 * never attached.
 */
package com.obrorix.loyaltyoperator;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.smartLib.bean.FidelityMember;

import org.json.JSONException;
import org.json.JSONObject;

public class Animations extends Activity {

	private FidelityMember fm;
	private FireworkLayout firework;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anim_general);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_dialog);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
		firework = (FireworkLayout) findViewById(R.id.fireworkLayout);

		try {
			// Parsing comes first, so a payload that fails to parse skips all setup below,
			// including the tap handler.
			JSONObject outor = new JSONObject(getIntent().getStringExtra("outor"));
			fm = (FidelityMember) getIntent().getSerializableExtra("member");
			// Any other animation type, or none, still shows the message, but with no title.
			JSONObject anim = outor.optJSONObject("anim");
			if (anim == null) {
				// An empty object lets the type checks below run without null checks, since
				// optString then returns an empty string.
				anim = new JSONObject();
			}

			// The match ignores case, so "Birthday" also sets the title and plays the sound.
			if ("birthday".equalsIgnoreCase(anim.optString("type"))) {
				tvTitle.setText(this.getString(R.string.general_happyBirthday));
				MediaPlayer mp = MediaPlayer.create(this, R.raw.happy_birthday);
				mp.start();
			}  else if ("gauge".equalsIgnoreCase(anim.optString("type"))) {
				// no title for the gauge animation
			} else if ("fireworks".equalsIgnoreCase(anim.optString("type"))) {
				tvTitle.setText(getString(R.string.LA_congrats));
			}
			// getString throws when "out" is absent, which jumps to the catch after the title may
			// already have been set.
			tvMessage.setText(outor.getString("out"));
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					firework.stop();

					final Intent iGo = new Intent(Animations.this, ShowMember.class);
					// The member read at creation is passed on unchanged to ShowMember.
					iGo.putExtra("member", fm);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					startActivity(iGo);
					// Finishing removes this screen, so Back from ShowMember does not return to
					// the message.
					finish();
				}
			});
		} catch (JSONException e) {
			// no animation
			Log.e("LOTablet", "Animations - outor null");
		}

	}
}
