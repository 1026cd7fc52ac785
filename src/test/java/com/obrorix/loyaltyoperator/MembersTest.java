package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J12, J13: the members list of the Badger home, and the three ways to search it. */
public class MembersTest extends AppTest {

	@Test
	public void theListShowsFifteenMembersLoadsMoreOnScrollRefreshesOnPullAndOpensATappedOne() throws Exception {
		BadgerActivity home = home();
		shadowOf((ListView) find(home, R.id.listView1)).performItemClick(0);
		waitUntil(() -> members(home).size() == 15);
		assertEquals("Alice Dupont|Card no. 1000000001|Points: 120", members(home).get(0));
		assertEquals("Gabriel Clement||Points: 12", members(home).get(14));

		list(home).setSelection(14);
		waitUntil(() -> members(home).size() == 17);
		assertEquals("Arthur Lopez||Points: 14", members(home).get(16));

		member("102").put("nbPoint", 45); // Bob earns points at another till
		list(home).setSelection(0);
		waitUntil(() -> !list(home).canScrollVertically(-1));
		pull(home);
		waitUntil(() -> members(home).contains("Bob Martin|Card no. 1000000002|Points: 45"));

		shadowOf(list(home)).performItemClick(members(home).indexOf("Bob Martin|Card no. 1000000002|Points: 45"));
		ShowMember bob = follow(home, ShowMember.class);
		waitUntil(() -> "Bob Martin".contentEquals(((TextView) find(bob, R.id.labelGenderName)).getText()));
	}

	@Test
	public void aGroupThatOnlyRecordsPurchasesShowsEachMembersAmount() throws Exception {
		param("MANAGE_PT").put("paramValue", "0");
		param("MANAGE_CREDIT").put("paramValue", "0");
		BadgerActivity home = home();
		shadowOf((ListView) find(home, R.id.listView1)).performItemClick(0);
		waitUntil(() -> members(home).size() == 15);
		assertEquals("Alice Dupont|Card no. 1000000001|Purchases: 250.5", members(home).get(0));
		assertEquals("Bob Martin|Card no. 1000000002|Purchases: 75.0", members(home).get(1));
	}

	@Test
	public void actionBarSearchListsTheMatchesOfTheNetworkAndOpensASingleOne() throws Exception {
		BadgerActivity home = home();
		home.getmSearchView().setQuery("Dupont", true);
		waitUntil(() -> rows(list(home)).size() == 4); // header, two members, footer
		assertEquals("\"Dupont\" |2 result(s)", rows(list(home)).get(0));
		assertEquals("Alice Dupont|Card no. 1000000001|Points: 120", rows(list(home)).get(1));
		assertEquals("Alice Dupont|Card no. 1000000001|Points: 30", rows(list(home)).get(2)); // her city account

		home.getmSearchView().setQuery("Croissant lover", true);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No member found with this card number.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		home.getmSearchView().setQuery("bob.martin@", true);
		ShowMember bob = follow(home, ShowMember.class);
		waitUntil(() -> "Bob Martin".contentEquals(((TextView) find(bob, R.id.labelGenderName)).getText()));
	}

	@Test
	public void advancedSearchAsksForEnoughCharactersThenListsTheMatches() throws Exception {
		BadgerActivity home = home();
		shadowOf((ListView) find(home, R.id.listView1)).performItemClick(2);
		waitUntil(() -> home.findViewById(R.id.button_lookup) != null);
		TextView cardNumber = find(home, R.id.editCardNumber);
		TextView name = find(home, R.id.editName);

		cardNumber.setText("1000");
		home.findViewById(R.id.button_lookup).performClick();
		assertEquals("Not enough characters", String.valueOf(cardNumber.getError()));
		cardNumber.setText("");
		name.setText("Du");
		home.findViewById(R.id.button_lookup).performClick();
		assertEquals("Not enough characters", String.valueOf(name.getError()));

		name.setText("Dup");
		home.findViewById(R.id.button_lookup).performClick();
		waitUntil(() -> members(home).size() == 2);
		assertEquals("Name=Dup |2 result(s)", rows(list(home)).get(0));
		assertEquals("Alice Dupont|Card no. 1000000001|Points: 30", members(home).get(1));
	}

	@Test
	public void aTypedCardNumberOpensItsMemberOrOffersToImportTheAssociationOne() throws Exception {
		BadgerActivity home = home();
		TextView cardNumber = find(home, R.id.editCardnumber);
		home.findViewById(R.id.btnIdentify).performClick();
		assertEquals("This field is mandatory", String.valueOf(cardNumber.getError()));

		cardNumber.setText("1000000002");
		home.findViewById(R.id.btnIdentify).performClick();
		ShowMember bob = follow(home, ShowMember.class);
		waitUntil(() -> "Bob Martin".contentEquals(((TextView) find(bob, R.id.labelGenderName)).getText()));

		cardNumber.setText("2000000003"); // a member of the city association only
		home.findViewById(R.id.btnIdentify).performClick();
		ImportMember sarah = follow(home, ImportMember.class);
		assertEquals("Lemaire", ((TextView) find(sarah, R.id.editName)).getText().toString());
	}

	private static BadgerActivity home() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		return login(BadgerActivity.class);
	}

	private static ListView list(BadgerActivity home) {
		return ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2)).getListView();
	}

	/** The member rows of the list on the home screen (no header or footer). */
	private static List<String> members(BadgerActivity home) {
		if (!(home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2) instanceof ListFragment)
				|| ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2)).getListAdapter() == null) {
			return List.of();
		}
		ListView list = list(home);
		List<String> rows = rows(list);
		return rows.subList(list.getHeaderViewsCount(), rows.size() - list.getFooterViewsCount());
	}

	/**
	 * Pulls the list down from its top as a finger does: the spinner comes in. The layout calls
	 * its refresh listener (the list) when the spinner has settled, at the end of a view animation
	 * that Robolectric's legacy graphics never end, so the test makes that call.
	 */
	private static void pull(BadgerActivity home) {
		SwipeRefreshLayout layout = find(home, R.id.swipe_container);
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 330; y += 20) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 340, MotionEvent.ACTION_UP, x, 330, 0));
		assertTrue("spinner shown", layout.isRefreshing());
		((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2)).onRefresh();
	}

	private JSONObject member(String id) {
		for (JSONObject member : server.entities("FidelityMember")) {
			if (id.equals(member.optString("id"))) {
				return member;
			}
		}
		throw new AssertionError("no member " + id);
	}

	/** The bakery's comp param of that name. */
	private JSONObject param(String name) {
		for (JSONObject param : server.entities("CompParam")) {
			if (name.equals(param.optString("paramName")) && param.optJSONObject("group").optInt("id") == 3) {
				return param;
			}
		}
		throw new AssertionError("no param " + name);
	}
}
