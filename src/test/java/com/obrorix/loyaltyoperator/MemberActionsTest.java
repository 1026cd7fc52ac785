/*
 * Robolectric tests that drive one member's screen through the app's own views and then check the
 * fake server's live records. Each test calls open(), which logs in under the "LO" mode, opens the
 * members list from the side menu and taps the member's row, then waits until ShowMember shows the
 * name and its pager has an adapter. Tests then move to a tab with page() and act on its views,
 * answering dialogs with answer(). Results are read back from the server lists through member()
 * and event(). Several tests first edit the server's seed records, so they must make those edits
 * before open() loads the screen.
 */
package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** J17-J24 and J28: one member's screen and what the operator does on it. */
public class MemberActionsTest extends AppTest {

	@Test
	public void theMemberScreenShowsFieldsCouponsGiftsAndTheTabsTheParamsAllow() throws Exception {
		ShowMember alice = open("Alice Dupont");
		String shown = texts(find(alice, R.id.labelGenderName).getRootView());
		// Each value must appear somewhere in the texts gathered from the root view; the address
		// is expected as one text split across two lines by a newline.
		for (String field : new String[]{"alice.dupont@mail.example", "+33612345601", "12 rue des Lilas\n75011 Paris",
				"15/06/1985", "Card no. 1000000001"}) {
			assertTrue(field, shown.contains(field));
		}
		assertEquals(View.VISIBLE, find(alice, R.id.memberImg).getVisibility());
		// The wait on the gifts list stands for the member's lists having loaded; the coupons list
		// is read right after it with no wait of its own.
		waitUntil(() -> rows(find(alice, R.id.lvGifts)).size() == 2);
		assertEquals(List.of("10% off croissants|10.0 |Demo Bakery|31/12/2099", "5 EUR off a cake|5.0 €|Demo Bakery|31/12/2099"),
				rows(find(alice, R.id.lvCoupons)));
		assertEquals(List.of("Free coffee|One espresso or filter coffee", "Croissant box|Six butter croissants"),
				rows(find(alice, R.id.lvGifts)));
		// the city zone for her association account, actions and catalogue as the bakery's params allow
		assertEquals(List.of("Encart Ville", "Actions", "Catalog", "Edit"), tabs(alice));
	}

	@Test
	public void tappingAStampOfTheCardGivesThePointsUpToIt() throws Exception {
		// Lea has 1 point on a 5-stamp card and no association account, so she gets no "Encart
		// Ville" tab.
		ShowMember lea = open("Lea Faure"); // 1 point on a 5-stamp card, no association account
		assertEquals(List.of("Actions", "Catalog", "Edit"), tabs(lea));
		AdapterView<?> stamps = page(lea, "Actions").findViewById(R.id.gridStamp);
		waitUntil(() -> stamps.getVisibility() == View.VISIBLE && stamps.getChildCount() == 5);
		// Stamps already earned show an empty label and the rest show their number; with 1 point,
		// only the first is blank.
		assertEquals(List.of("", "2", "3", "4", "5"), rows(stamps));

		// Position 2 is the stamp labelled "3"; tapping it raises the points to that stamp, so 1
		// becomes 3 and the first three labels turn blank.
		shadowOf(stamps).performItemClick(2);
		waitUntil(() -> rows(stamps).equals(List.of("", "", "", "4", "5")));
		assertEquals(3, member("112").optInt("nbPoint"));
	}

	@Test
	public void onAStampCardACounterWithNoStampChosenShowsTheValueErrorAndSendsNothing() throws Exception {
		ShowMember alice = open("Alice Dupont");
		View actions = page(alice, "Actions");
		waitUntil(() -> actions.findViewById(R.id.gridStamp).getVisibility() == View.VISIBLE);
		// The AdEvent count is taken before the tap so that the check after it proves no event
		// reached the server.
		int events = server.entities("AdEvent").size();

		// The "coffee" tag marks the counter's add icon; on a stamp card with no stamp chosen it
		// only shows the value error, and cn3 stays at 4.0.
		actions.findViewWithTag("coffee").performClick();
		assertEquals(context().getString(R.string.error_input_value), latestToast());
		assertEquals(events, server.entities("AdEvent").size());
		assertEquals(4.0, member("101").getJSONObject("criteria").getDouble("cn3"), 0);
	}

	@Test
	public void withoutAStampCardPointsAndCountersGoUpAndDown() throws Exception {
		// Setting nbStamp to 0 on the first card view makes the Actions page use plain points
		// buttons instead of the stamp grid.
		server.entities("CardView").get(0).put("nbStamp", 0);
		ShowMember alice = open("Alice Dupont");
		View actions = page(alice, "Actions");
		TextView points = actions.findViewById(R.id.tvPoints);
		waitUntil(() -> "120 points".contentEquals(points.getText()));

		actions.findViewById(R.id.btnAddPTSimple).performClick();
		waitUntil(() -> "121 points".contentEquals(points.getText()));
		actions.findViewById(R.id.btnRemovePTSimple).performClick();
		waitUntil(() -> "120 points".contentEquals(points.getText()));

		TextView coffees = actions.findViewWithTag("countCn3");
		// The counter shows its value over its maximum, here cn3 at 4.0 out of 10; one tap on the
		// add icon makes it 5.0.
		assertEquals("4.0 / 10", coffees.getText().toString());
		actions.findViewWithTag("coffee").performClick();
		waitUntil(() -> "5.0 / 10".contentEquals(coffees.getText()));
		assertEquals(5.0, member("101").getJSONObject("criteria").getDouble("cn3"), 0);
	}

	@Test
	public void aCounterWithoutItsAddIconIsShown() throws Exception {
		for (JSONObject param : server.entities("CompParam")) {
			if ("MULTI_CN".equals(param.optString("paramName"))) {
				// Only the add icon's name is dropped from the MULTI_CN value, which leaves an
				// empty field after the coffee icon; the counter must still show its count.
				param.put("paramValue", param.getString("paramValue").replace("multi_coffee.png;multi_add.png", "multi_coffee.png;"));
			}
		}
		ShowMember alice = open("Alice Dupont");
		TextView coffees = page(alice, "Actions").findViewWithTag("countCn3");
		assertEquals("4.0 / 10", coffees.getText().toString());
	}

	@Test
	public void creditsAreAddedAndRemovedOnlyWithinTheBalance() throws Exception {
		ShowMember alice = open("Alice Dupont");
		View actions = page(alice, "Actions");
		TextView credits = actions.findViewById(R.id.tvCredit);
		TextView value = actions.findViewById(R.id.editCredit);
		assertEquals("15.0", credits.getText().toString());

		value.setText("20");
		actions.findViewById(R.id.btnRemoveCredit).performClick();
		// Removing 20 from a balance of 15 is refused on the field itself and the server balance
		// stays at 15.0.
		assertEquals("Invalid value", String.valueOf(value.getError()));
		assertEquals(15.0, member("101").getDouble("nbCredit"), 0);

		value.setText("5");
		actions.findViewById(R.id.btnRemoveCredit).performClick();
		// Within the balance the change goes through: 15.0 - 5 = 10.0, then 10.0 + 2.5 = 12.5.
		waitUntil(() -> "10.0".contentEquals(credits.getText()));
		value.setText("2.5");
		actions.findViewById(R.id.btnAddCredit).performClick();
		waitUntil(() -> "12.5".contentEquals(credits.getText()));
	}

	@Test
	public void aPurchaseAboveEightTimesTheAverageIsRecordedOnlyOnceConfirmed() throws Exception {
		ShowMember alice = open("Alice Dupont");
		View actions = page(alice, "Actions");
		TextView amount = actions.findViewById(R.id.editCA);

		amount.setText("30");
		actions.findViewById(R.id.btnCA).performClick();
		// The first sale of 30 brings montantCA to 280.5; the wait also needs the latest dialog
		// closed, so the next tap is not made while that dialog is still up.
		waitUntil(() -> member("101").optDouble("montantCA") == 280.5 && !ShadowDialog.getLatestDialog().isShowing());

		// With an average of 25, the limit is 8 × 25 = 200, so 250 is above it and must be
		// confirmed: the negative answer keeps 280.5, and the positive one gives 280.5 + 250 =
		// 530.5 and clears the field.
		amount.setText("250"); // the average sale is 25
		actions.findViewById(R.id.btnCA).performClick();
		assertEquals("This amount is far above the average purchase. Record it anyway?", answer(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(280.5, member("101").optDouble("montantCA"), 0);
		actions.findViewById(R.id.btnCA).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> member("101").optDouble("montantCA") == 530.5);
		waitUntil(() -> amount.getText().length() == 0);
	}

	@Test
	public void notesAreSavedAndEachShownOnce() throws Exception {
		ShowMember alice = open("Alice Dupont");
		View edit = page(alice, "Edit");
		TextView note = edit.findViewById(R.id.editNote);
		edit.findViewById(R.id.btnAddNote).performClick();
		// An empty note is refused with an error on the field.
		assertEquals("This field is mandatory", String.valueOf(note.getError()));

		note.setText("Prefers rye bread");
		edit.findViewById(R.id.btnAddNote).performClick();
		waitUntil(() -> notes(edit).equals(List.of("Prefers rye bread")));
		note.setText("Allergic to nuts");
		edit.findViewById(R.id.btnAddNote).performClick();
		waitUntil(() -> notes(edit).size() == 2);
		// Only the presence of both notes is checked, not their order in the list.
		assertTrue(notes(edit).containsAll(List.of("Prefers rye bread", "Allergic to nuts")));
	}

	@Test
	public void aUsedCouponLeavesTheList() throws Exception {
		ShowMember alice = open("Alice Dupont");
		ListView coupons = find(alice, R.id.lvCoupons);
		waitUntil(() -> rows(coupons).size() == 2);
		shadowOf(coupons).performItemClick(1);
		// Row 1 is the second coupon; the question names it, gives its value and its tracking
		// code, and once it is used only the first coupon is left, while event 1004 is marked used
		// on the server.
		assertEquals("Use this coupon?\n\n5 EUR off a cake (5.0 €)\nTracking code : CPN-0004", answer(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> rows(coupons).size() == 1);
		assertEquals("10% off croissants|10.0 |Demo Bakery|31/12/2099", rows(coupons).get(0));
		assertTrue(event(1004).optBoolean("used"));
	}

	@Test
	public void aCouponOfACampaignForThisShopAloneIsListed() throws Exception {
		for (JSONObject campaign : server.entities("Campaign")) {
			if (campaign.optInt("id") == 11) {
				// Limiting campaign 11 to the bakery's group must leave the same two coupons
				// listed.
				campaign.put("groupFilter", "3"); // the bakery only
			}
		}
		ShowMember alice = open("Alice Dupont");
		waitUntil(() -> rows(find(alice, R.id.lvGifts)).size() == 2);
		assertEquals(List.of("10% off croissants|10.0 |Demo Bakery|31/12/2099", "5 EUR off a cake|5.0 €|Demo Bakery|31/12/2099"),
				rows(find(alice, R.id.lvCoupons)));
	}

	@Test
	public void aRedeemedGiftLeavesTheReservedList() throws Exception {
		ShowMember alice = open("Alice Dupont");
		ListView gifts = find(alice, R.id.lvGifts);
		waitUntil(() -> rows(gifts).size() == 2);
		shadowOf(gifts).performItemClick(1);
		assertEquals("Give this gift to the member?", answer(DialogInterface.BUTTON_POSITIVE));
		// Giving the second reserved gift leaves only the first in the list.
		waitUntil(() -> rows(gifts).equals(List.of("Free coffee|One espresso or filter coffee")));
	}

	@Test
	public void aCatalogueGiftIsReservedForItsPoints() throws Exception {
		ShowMember alice = open("Alice Dupont");
		ListView catalogue = page(alice, "Catalog").findViewById(R.id.lvCatalog);
		waitUntil(() -> rows(catalogue).size() > 1);
		// A catalogue row holds the title with its points, the description and the action label.
		assertEquals("Free coffee - 50 pts|One espresso or filter coffee|Reserve", rows(catalogue).get(0));
		shadowOf(catalogue).performItemClick(0);
		assertEquals("Reserve this gift for the member?", answer(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> rows(find(alice, R.id.lvGifts)).size() == 3);
		// Reserving the 50-point gift takes Alice from 120 to 70 points and adds a third reserved
		// gift.
		assertEquals(70, member("101").optInt("nbPoint"));
	}

	@Test
	public void eachReservationOfAGiftGetsItsOwnCode() throws Exception {
		ShowMember alice = open("Alice Dupont");
		ListView catalogue = page(alice, "Catalog").findViewById(R.id.lvCatalog);
		waitUntil(() -> rows(catalogue).size() > 1);
		// Alice starts with two reserved gifts, so the list grows to 3 and then 4; the copy into
		// gifts is needed because the lambda can only capture an effectively final variable.
		for (int reserved = 3; reserved <= 4; reserved++) {
			shadowOf(catalogue).performItemClick(0);
			answer(DialogInterface.BUTTON_POSITIVE);
			int gifts = reserved;
			waitUntil(() -> rows(find(alice, R.id.lvGifts)).size() == gifts);
		}
		Set<String> codes = new HashSet<>();
		for (JSONObject event : server.entities("AdEvent")) {
			if ("RESA".equals(event.optString("type"))) {
				codes.add(event.optString("code"));
			}
		}
		// After two new reservations the set must hold four distinct codes; any code given twice
		// would make it smaller.
		assertEquals(4, codes.size());
	}

	@Test
	public void theAssociationZoneAddsPointsAndAmountRemovesCreditsAndReservesItsGifts() throws Exception {
		ShowMember alice = open("Alice Dupont");
		View city = page(alice, "Encart Ville");
		TextView points = city.findViewById(R.id.tvCityNbPoints);
		// The association account starts with 30 points, an amount of 60.0 and 5.0 credits.
		waitUntil(() -> "30".contentEquals(points.getText()));
		assertEquals("60.0", ((TextView) city.findViewById(R.id.tvCityNbCA)).getText().toString());
		assertEquals("5.0", ((TextView) city.findViewById(R.id.tvCityNbCredits)).getText().toString());

		((ViewGroup) city.findViewById(R.id.layoutMultiPoint)).getChildAt(0).performClick(); // + 10 points
		// The first multi-point button adds 10, so 30 becomes 40.
		waitUntil(() -> "40".contentEquals(points.getText()));
		((TextView) city.findViewById(R.id.etAddCA)).setText("12");
		city.findViewById(R.id.btnAddCA).performClick();
		// Adding an amount of 12 gives 60.0 + 12 = 72.0, and removing 2 credits gives 5.0 - 2 =
		// 3.0.
		waitUntil(() -> "72.0".contentEquals(((TextView) city.findViewById(R.id.tvCityNbCA)).getText()));
		((TextView) city.findViewById(R.id.etRemoveCredits)).setText("2");
		city.findViewById(R.id.btnRemoveCredits).performClick();
		waitUntil(() -> "3.0".contentEquals(((TextView) city.findViewById(R.id.tvCityNbCredits)).getText()));

		ListView gifts = city.findViewById(R.id.lvCatalogGifts);
		// The museum row is found by its full text rather than by a fixed position in the list.
		int museum = rows(gifts).indexOf("Museum ticket - 25 pts|One entry to the city museum|Reserve");
		shadowOf(gifts).performItemClick(museum);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Reserving the 25-point gift from the association's catalogue takes 40 down to 15.
		waitUntil(() -> "15".contentEquals(points.getText()));
		assertEquals(120, member("101").optInt("nbPoint")); // the bakery account is not touched
	}

	@Test
	public void theAssociationGaugeShowsThePointsOutOfTheStampsOfItsCard() throws Exception {
		// A card view for group 2 with 50 stamps gives the association gauge a maximum of 50,
		// against which its 30 points are shown.
		server.add("CardView", new JSONObject().put("id", 2).put("group", new JSONObject().put("id", 2)).put("nbStamp", 50));
		ShowMember alice = open("Alice Dupont");
		SeekBar gauge = page(alice, "Encart Ville").findViewById(R.id.sbCityNbPoint);
		waitUntil(() -> gauge.getMax() == 50 && gauge.getProgress() == 30);
		assertEquals(View.VISIBLE, gauge.getVisibility());
	}

	@Test
	public void anInactiveAssociationAccountShowsOneBannerAcrossRefreshes() throws Exception {
		// Member 201 is Alice's association account; marking it inactive makes the city page show
		// the banner.
		member("201").put("actif", "0");
		ShowMember alice = open("Alice Dupont");
		View city = page(alice, "Encart Ville");
		String banner = "The association programme is not active for this member.";
		waitUntil(() -> count(texts(city), banner) == 1);

		// The points are changed on the server only, so the 31 can appear on screen only through a
		// refresh.
		member("201").put("nbPoint", 31); // earned at another shop of the association
		View actions = page(alice, "Actions");
		((TextView) actions.findViewById(R.id.editCredit)).setText("1");
		actions.findViewById(R.id.btnAddCredit).performClick(); // every tab is refreshed after it
		// Once the city page shows the new 31 points, the banner must still be there exactly once,
		// so a refresh may not add a second one.
		waitUntil(() -> "31".contentEquals(((TextView) city.findViewById(R.id.tvCityNbPoints)).getText()));
		assertEquals(1, count(texts(city), banner));
	}

	@Test
	public void tappingTheTabsOneAfterTheOtherEndsOnTheEditPage() throws Exception {
		ShowMember alice = open("Alice Dupont");
		ViewPager pager = find(alice, R.id.pager);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) find(alice, R.id.viewPagerIndicator)).getChildAt(0);
		List<View> shown = new ArrayList<>();
		// The views of every page shown are collected so that their animations can be cleared if a
		// wait fails.
		try {
			for (int tab = 0; tab < tabs.getChildCount(); tab++) {
				tabs.getChildAt(tab).performClick();
				int index = tab;
				// stepUntil is used here instead of waitUntil because a running fade can keep the
				// looper from ever going idle.
				stepUntil(() -> pager.getCurrentItem() == index && pageView(pager, index) != null);
				addViews(pageView(pager, index), shown);
			}
		} catch (AssertionError e) {
			// a fade left running on a page taken off would keep the looper busy after the test too
			for (View view : shown) {
				view.clearAnimation();
			}
			throw e;
		}
		// Tapping every tab in turn must leave the pager on the last one, the Edit page with its
		// note button visible.
		assertEquals("Edit", tabs(alice).get(pager.getCurrentItem()));
		assertTrue(pageView(pager, pager.getCurrentItem()).findViewById(R.id.btnAddNote).isShown());
	}

	/** Logs in, opens the members list of the side menu, taps the member's row and waits for the screen. */
	private static ShowMember open(String name) {
		// The "LO" mode opens BadgerActivity with the side menu, whose first entry is the members
		// list.
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		shadowOf((ListView) find(home, R.id.listView1)).performItemClick(0);
		// The one-slot array lets the lambda store the row index it finds.
		int[] row = {-1};
		// The wait needs both the list fragment in the frame and the member's row in it, since the
		// rows arrive after the fragment.
		waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2) instanceof ListFragment
				&& (row[0] = indexOf(home, name)) >= 0);
		shadowOf(((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2)).getListView())
				.performItemClick(row[0]);
		ShowMember screen = follow(home, ShowMember.class);
		// Waiting for the pager's adapter as well lets tabs() and page() use it right away.
		waitUntil(() -> name.contentEquals(((TextView) find(screen, R.id.labelGenderName)).getText())
				&& ((ViewPager) find(screen, R.id.pager)).getAdapter() != null);
		return screen;
	}

	private static int indexOf(BadgerActivity home, String name) {
		List<String> rows = rows(((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2)).getListView());
		for (int i = 0; i < rows.size(); i++) {
			// Rows join their texts with "|", so matching the name followed by "|" keeps a longer
			// name with the same start, such as "Alice Dupontel", from being taken for "Alice
			// Dupont".
			if (rows.get(i).startsWith(name + "|")) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> tabs(ShowMember screen) {
		ViewPager pager = find(screen, R.id.pager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
		}
		return titles;
	}

	/** Swipes to the tab with that title and returns its page once shown. */
	private static View page(ShowMember screen, String title) {
		ViewPager pager = find(screen, R.id.pager);
		// The page index is the position of the title among the adapter's page titles.
		int index = tabs(screen).indexOf(title);
		pager.setCurrentItem(index);
		waitUntil(() -> pageView(pager, index) != null);
		return pageView(pager, index);
	}

	private static View pageView(ViewPager pager, int index) {
		// Gets the fragment at that position from the adapter's getItem and returns its view,
		// which is null until that fragment has one.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	/**
	 * Collects the view and then, depth first, every view below it.
	 */
	private static void addViews(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				addViews(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/**
	 * Waits as waitUntil does, but runs the main looper one task at a time: a looper that never
	 * becomes idle fails the wait instead of hanging it.
	 */
	private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The deadline is 20 seconds, checked before each step, so a busy looper still ends the
		// wait with a failure.
		long end = System.currentTimeMillis() + 20000;
		while (!(looper.isIdle() && condition.getAsBoolean())) {
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			// When the looper is idle but the condition is not yet met, a 50 ms pause leaves time
			// for work off the main thread to post its results; otherwise a single task runs
			// before the next check.
			if (looper.isIdle()) {
				Thread.sleep(50);
			} else {
				looper.runOneTask();
			}
		}
	}

	/** Waits for the question asked, answers it with the button and returns its text. */
	private static String answer(int button) {
		Dialog[] shown = new Dialog[1];
		// The latest dialog counts only once it is showing and has the button; a dialog that is
		// not an AlertDialog gets no button from button(), so the wait passes it by.
		waitUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing() && button(shown[0], button) != null);
		String text = ((TextView) shown[0].findViewById(android.R.id.message)).getText().toString();
		button(shown[0], button).performClick();
		return text;
	}

	/**
	 * Handles both the framework AlertDialog and the AppCompat one, and returns null for any other
	 * dialog.
	 */
	private static Button button(Dialog dialog, int which) {
		if (dialog instanceof android.app.AlertDialog) {
			return ((android.app.AlertDialog) dialog).getButton(which);
		}
		return dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which) : null;
	}

	private static List<String> notes(View edit) {
		ViewGroup list = edit.findViewById(R.id.lvNotes);
		List<String> notes = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads the note text of each child the list holds at that moment.
			notes.add(((TextView) list.getChildAt(i).findViewById(R.id.txtNoteComment)).getText().toString());
		}
		return notes;
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so an occurrence at the very end is counted
		// too; for example "aXbX" split on "X" gives three pieces, which means two occurrences,
		// and quote makes the part match as plain text.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private JSONObject member(String id) {
		for (JSONObject member : server.entities("FidelityMember")) {
			if (id.equals(member.optString("id"))) {
				return member;
			}
		}
		// Failing with the id makes a missing seed record show clearly instead of a
		// NullPointerException later on.
		throw new AssertionError("no member " + id);
	}

	private JSONObject event(int id) {
		for (JSONObject event : server.entities("AdEvent")) {
			if (event.optInt("id") == id) {
				return event;
			}
		}
		throw new AssertionError("no event " + id);
	}

	@Test
	public void theAssociationZoneRefusesAnAmountItCannotReadAndClosesItsWait() throws Exception {
		ShowMember alice = open("Alice Dupont");
		View city = page(alice, "Encart Ville");
		waitUntil(() -> "30".contentEquals(((TextView) city.findViewById(R.id.tvCityNbPoints)).getText()));
		int events = server.entities("AdEvent").size();
		TextView points = city.findViewById(R.id.etAddPT);
		TextView credits = city.findViewById(R.id.etRemoveCredits);

		// a lone sign or dot is no number: the field says so
		points.setText("-");
		city.findViewById(R.id.btnAddPT).performClick();
		// A lone "-" or "." cannot be read as a number, so the field itself shows the value error
		// and no wait dialog stays open.
		assertEquals(alice.getString(R.string.error_input_value), String.valueOf(points.getError()));
		credits.setText(".");
		city.findViewById(R.id.btnRemoveCredits).performClick();
		assertEquals(alice.getString(R.string.error_input_value), String.valueOf(credits.getError()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a number too long to be sent: the error is shown and the wait ends
		points.setText("9".repeat(400));
		city.findViewById(R.id.btnAddPT).performClick();
		// Four hundred nines cannot be sent, so the error is shown as a toast and the wait dialog
		// is closed.
		assertEquals(alice.getString(R.string.LA_error), latestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Clearing the toasts makes the next latestToast come from the credits attempt alone.
		ShadowToast.reset();
		credits.setText("9".repeat(400));
		city.findViewById(R.id.btnRemoveCredits).performClick();
		assertEquals(alice.getString(R.string.LA_error), latestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// None of the four refused inputs added an AdEvent on the server.
		assertEquals(events, server.entities("AdEvent").size());
	}
}
