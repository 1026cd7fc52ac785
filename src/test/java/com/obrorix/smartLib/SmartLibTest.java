/*
 * Checks the library layers the app's jobs use: the web API builder against the stub server
 * (criteria, paging, ordering, counting, saving and connecting), the credentials it hands to the
 * default Authenticator, the local deals table, bean equality and sorting, and the rewriting of
 * URLs by the server setting. Before each test, the API key and the seeded account's credentials
 * are stored in preferences; tests that need a refusal overwrite the password with "wrong", which
 * makes the server reject the call. Local-database tests create their rows themselves and read
 * them back through the DAO and controllers.
 */
package com.obrorix.smartLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrorix.loyaltyoperator.AppTest;
import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityCard;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.SchedulerEntry;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.dao.DealsDAO;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.junit.Before;
import org.junit.Test;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Date;
import java.util.List;

/** The rules every job rests on: the web API client against the stub server, the local database, the server setting. */
public class SmartLibTest extends AppTest {

	@Before
	public void signIn() {
		// Builders read these preferences, so a test can change the password afterwards to make
		// the server refuse.
		ObrorixUtil.setPreferences(context(), "apikey", "AK-3F9A2C7E51");
		ObrorixUtil.setPreferences(context(), "login", LOGIN);
		ObrorixUtil.setPreferences(context(), "password", PASSWORD);
	}

	/**
	 * A fresh builder is made on each call because setters such as setLimit change the builder;
	 * the seeded members whose name starts with "Du" are 101 and 201.
	 */
	private static ObrorixApiBuilder<FidelityMember> members() throws ObrorixUnexpectedException {
		return new ObrorixApiBuilder<>(FidelityMember.class, context())
				.addParam(new Criteria("name", "Du", Criteria.OP_STARTS_WITH));
	}

	/**
	 * Keeps the order the server returned, so the assertions also check ordering.
	 */
	private static List<String> ids(List<FidelityMember> members) {
		List<String> ids = new ArrayList<>();
		for (FidelityMember member : members) {
			ids.add(member.getId());
		}
		return ids;
	}

	@Test
	public void queryFiltersPagesCountsAndSaysNoObjectFound() throws Exception {
		assertEquals(List.of("101", "201"), ids(members().proceed()));
		assertEquals(2, members().count());

		ObrorixApiBuilder<FidelityMember> page = members();
		// The order is passed already URL-encoded; ids descending give 201 then 101, and
		// setLimit(1, 1) returns the second one, 101.
		page.setOrderBy("this_.id%20desc");
		page.setLimit(1, 1);
		assertEquals(List.of("101"), ids(page.proceed()));

		// The two alternatives each match a different member, 102 and 103, so both come back.
		ObrorixApiBuilder<FidelityMember> either = new ObrorixApiBuilder<>(FidelityMember.class, context())
				.addParam(new Criteria(Criteria.OP_OR, new Criteria("firstname", "Bob"), new Criteria("email", "chloe.bernard@mail.example")));
		assertEquals(List.of("102", "103"), ids(either.proceed()));

		ObrorixApiBuilder<FidelityMember> none = new ObrorixApiBuilder<>(FidelityMember.class, context())
				.addParam(new Criteria("name", "Nobody"));
		assertTrue(none.proceed().isEmpty());
		// An empty match counts 0, unlike a failed call, which counts -1.
		assertEquals(0, new ObrorixApiBuilder<>(FidelityMember.class, context()).addParam("name", "Nobody").count());
	}

	@Test
	public void oneBuilderCountsThenFetchesAPageThenAll() throws Exception {
		ObrorixApiBuilder<FidelityMember> builder = members();
		assertEquals(2, builder.count());
		// With the default ascending order, 101 then 201, the same limit returns 201.
		builder.setLimit(1, 1);
		assertEquals(List.of("201"), ids(builder.proceed()));
		// Clearing both limit values lets the same builder fetch every match again.
		builder.setLimit(null, null);
		assertEquals(List.of("101", "201"), ids(builder.proceed()));
	}

	@Test
	public void theCredentialsAnswerOnlyTheServersChallenges() throws Exception {
		// A call is made first so the client has run before the default Authenticator is asked.
		assertEquals(2, members().count());
		assertEquals(LOGIN, Authenticator.requestPasswordAuthentication("127.0.0.1", null, server.port(), "http", "", "basic").getUserName());
		// Credentials are given only for the stub server's host and port; any other host gets
		// null.
		assertNull(Authenticator.requestPasswordAuthentication("other.example", null, 443, "https", "", "basic"));
	}

	@Test
	public void serverErrorThrowsOnQueryAndCountsMinusOne() throws Exception {
		ObrorixUtil.setPreferences(context(), "password", "wrong");
		try {
			members().proceed();
			fail("no error");
		} catch (ObrorixUnexpectedException e) {
			// The refused query throws with code 1002, while count() below reports the same
			// refusal as -1 instead of throwing.
			assertEquals(1002, e.getErrorCode());
		}
		assertEquals(-1, members().count());
	}

	@Test
	public void persistStoresTheObjectAndGivesItsId() throws Exception {
		ObrorixApiReturn saved = new ObrorixApiBuilder<>(Item.class, context())
				.addParam("descr", "Tea").addParam("point", 30).persist();
		// A new item is saved and the answer carries its id, used just below to read it back.
		assertEquals("OK", saved.getCode());

		List<Item> read = new ObrorixApiBuilder<>(Item.class, context())
				.addParam(new Criteria("id", saved.getId())).proceed();
		assertEquals(1, read.size());
		assertEquals("Tea", read.get(0).getDescr());
		assertEquals(Integer.valueOf(30), read.get(0).getPoint());

		ObrorixApiReturn missing = new ObrorixApiBuilder<>(Item.class, context())
				.addParam("id", 9999).addParam("descr", "Gone").persist();
		// Updating an id that does not exist answers ERROR rather than throwing.
		assertEquals("ERROR", missing.getCode());
	}

	@Test
	public void connectGivesATokenAndTheUserOrTheErrorCode() throws Exception {
		ObrorixApiBuilder<User> builder = new ObrorixApiBuilder<>(User.class, context(), true);
		builder.setBasicAuth("YOUR_API_KEY", LOGIN, PASSWORD);
		ObrorixApiReturn ok = builder.addParam("login", LOGIN).connect("mobile-key");
		assertEquals("OK", ok.getCode());
		// A successful connect gives a token and the user's data under "User".
		assertNotEquals("", ok.getToken());
		assertEquals(LOGIN, ok.getData().getJSONObject("User").getString("login"));

		ObrorixApiBuilder<User> wrong = new ObrorixApiBuilder<>(User.class, context(), true);
		wrong.setBasicAuth("YOUR_API_KEY", LOGIN, "wrong");
		ObrorixApiReturn refused = wrong.addParam("login", LOGIN).connect("mobile-key");
		assertEquals("ERROR", refused.getCode());
		// The wrong password gives error 3002 as a string in the answer, not an exception.
		assertEquals("3002", refused.getErrorCode());
	}

	@Test
	public void buildKeyAddsTheSuffixOfTheOperatorOnce() {
		// Without an operator the key is the field name.
		assertEquals("name", ObrorixApiBuilder.buildKey(new Criteria("name", "x")));
		assertEquals("name_starts_with", ObrorixApiBuilder.buildKey(new Criteria("name", "x", Criteria.OP_STARTS_WITH)));
		// LIKE gets the same suffix as STARTS_WITH.
		assertEquals("name_starts_with", ObrorixApiBuilder.buildKey(new Criteria("name", "x", Criteria.OP_LIKE)));
		assertEquals("name_contains", ObrorixApiBuilder.buildKey(new Criteria("name", "x", Criteria.OP_CONTAINS)));
		// A name already ending in the suffix is not suffixed twice.
		assertEquals("name_contains", ObrorixApiBuilder.buildKey(new Criteria("name_contains", "x", Criteria.OP_CONTAINS)));
		assertEquals("type_NOT_EQUAL", ObrorixApiBuilder.buildKey(new Criteria("type", "x", Criteria.OP_NOT_EQ)));
		assertEquals("id_IN", ObrorixApiBuilder.buildKey(new Criteria("id", "1,2", Criteria.OP_IN)));
		// GE adds no suffix, so the key stays the plain field name.
		assertEquals("endDate", ObrorixApiBuilder.buildKey(new Criteria("endDate", "x", Criteria.OP_GE)));
	}

	/**
	 * Every deal made here belongs to group 3 with a coupon value of 10 unless changed afterwards.
	 */
	private static Campaign deal(int id, String descr) {
		Campaign deal = new Campaign();
		deal.setId(id);
		deal.setDescr(descr);
		deal.setCouponValue("10");
		deal.setGroup(new Group("3"));
		return deal;
	}

	@Test
	public void dealsRoundTripInTheLocalDatabase() {
		DealsDAO dao = DAOFactory.getDealsDAO(context());
		Campaign coffee = deal(10, "Free coffee");
		// create returns the new row's local id, kept as the uid; find below looks deals up by
		// their id 10, not by uid.
		coffee.setUid((int) dao.create(coffee));
		dao.create(deal(11, "Coffee and free croissant"));

		Campaign stored = dao.find(10);
		assertEquals(coffee.getUid(), stored.getUid());
		assertEquals("Free coffee", stored.getDescr());
		assertEquals(Integer.valueOf(3), stored.getIdGroup());
		// LIKE "free" matches both descriptions whatever their case, while STARTS_WITH "Free"
		// matches only "Free coffee".
		assertEquals(2, dao.findByCrit(new Criteria("descr", "free", Criteria.OP_LIKE)).size());
		assertEquals(1, dao.findByCrit(new Criteria("descr", "Free", Criteria.OP_STARTS_WITH)).size());
		assertEquals(2, dao.findByCrit("OR", new Criteria("id", 10), new Criteria("id", 11)).size());

		coffee.setCouponValue("20");
		dao.update(coffee);
		assertEquals("20", dao.find(10).getCouponValue());
		dao.delete(coffee);
		assertNull(dao.find(10));
		// After deal 10 is deleted only deal 11 remains in group 3.
		assertEquals(1, dao.count(new Criteria("idGroup", 3)));
	}

	private static SchedulerEntry entry(String id, String summary) {
		SchedulerEntry entry = new SchedulerEntry(id);
		entry.setSummary(summary);
		return entry;
	}

	@Test
	public void equalBeansHashAlikeAndEntriesWithoutIdOrSummaryCompare() {
		FidelityCard card = new FidelityCard("4000", null, 3, 1);
		FidelityCard blocked = new FidelityCard("4000", null, 3, 1);
		blocked.setStatus("blocked");
		// Cards that differ only in status are equal and hash alike, so the set keeps one.
		assertEquals(1, new HashSet<>(Arrays.asList(card, blocked)).size());
		assertTrue(new HashSet<>(List.of(new Group("3"))).contains(new Group("3")));

		List<SchedulerEntry> entries = new ArrayList<>(Arrays.asList(entry("new", "Yoga"), entry("8", null), entry("7", "Pilates")));
		// An entry with the same id and no summary still counts as contained, so summary plays no
		// part in equality.
		assertTrue(entries.contains(entry("7", null)));
		Collections.sort(entries);
		// The entry created with "new" has no numeric id and sorts after 7 and 8.
		assertEquals(Arrays.asList(7, 8, null), Arrays.asList(entries.get(0).getId(), entries.get(1).getId(), entries.get(2).getId()));
	}

	@Test
	public void serverSettingReplacesSchemeAndAuthorityOnly() {
		String server = "127.0.0.1:" + this.server.port();
		assertEquals("http://" + server + "/apiv1/webapi.do?isup",
				ObrorixUtil.loadUrlWithPref(context(), "https://asp.vendor.example/apiv1/webapi.do?isup"));
		// An explicit port in the URL is replaced too.
		assertEquals("http://" + server, ObrorixUtil.loadUrlWithPref(context(), "https://asp.vendor.example:8443"));

		ObrorixUtil.removePreference(context(), "scheme");
		ObrorixUtil.removePreference(context(), "serverurl");
		// With both settings removed the URL comes back unchanged.
		assertEquals("https://asp.vendor.example/x?a=1", ObrorixUtil.loadUrlWithPref(context(), "https://asp.vendor.example/x?a=1"));
	}

	@Test
	public void localDealsMatchEveryCriterion() {
		DealsDAO dao = DAOFactory.getDealsDAO(context());
		Campaign daily = deal(10, "Free coffee");
		daily.setOfTheDay(1);
		dao.create(daily);
		dao.create(deal(11, "Coffee and free croissant"));
		Campaign otherShop = deal(12, "Free tea");
		otherShop.setGroup(new Group("4"));
		otherShop.setOfTheDay(1);
		dao.create(otherShop);

		// Every criterion must hold: deal 10 is in group 3 and of the day, deal 11 is not of the
		// day and deal 12 is in group 4, so only 10 matches.
		List<Campaign> deals = DealsController.getDeals(context(), new Criteria("idGroup", "3"), new Criteria("ofTheDay", "1"));
		assertEquals(1, deals.size());
		assertEquals(Integer.valueOf(10), deals.get(0).getId());
	}

	@Test
	public void dealsOfTheDayStayMarkedWhenTheServerFails() {
		Campaign daily = deal(10, "Free coffee");
		daily.setOfTheDay(1);
		DAOFactory.getDealsDAO(context()).create(daily);
		ObrorixUtil.setPreferences(context(), "GROUP_CUSTO", "LA.DealOfTheDay=CROISSANT");
		ObrorixUtil.setPreferences(context(), "password", "wrong");

		// The refused server call makes the method return null, and the local deal keeps its
		// of-the-day flag of 1.
		assertNull(DealsController.getDealsOfTheDay(context(), true));
		assertEquals(Integer.valueOf(1), DAOFactory.getDealsDAO(context()).find(10).getOfTheDay());
	}

	@Test
	public void dealsAndSentsWithTheSameDateKeepTheirOrder() {
		Campaign first = deal(10, "Free coffee");
		Campaign second = deal(11, "Coffee and free croissant");
		Campaign newest = deal(12, "Free tea");
		first.setDateCreate(new Date(1000));
		second.setDateCreate(new Date(1000));
		newest.setDateCreate(new Date(2000));
		List<Campaign> deals = new ArrayList<>(List.of(first, second, newest));
		DealsController.sortDeals(deals);
		// Newest first; deals with equal dates keep their insertion order, so first stays ahead of
		// second.
		assertEquals(List.of(newest, first, second), deals);

		Sent sentFirst = new Sent();
		Sent sentSecond = new Sent();
		Sent latest = new Sent();
		sentFirst.setEndDate(new Date(1000));
		sentSecond.setEndDate(new Date(1000));
		latest.setEndDate(new Date(2000));
		List<Sent> sents = new ArrayList<>(List.of(sentFirst, sentSecond, latest));
		SentController.sortSents(sents);
		// Sents follow the same rule on their end date.
		assertEquals(List.of(latest, sentFirst, sentSecond), sents);
	}

	@Test
	public void removingAMemberWithNoAccountInTheGroupGivesFalse() throws Exception {
		AlphaMember alice = new AlphaMember();
		alice.setId("900");
		// Member 900 has no account in group 4, so the removal reports false.
		assertFalse(FidelityMemberController.removeFidMemberToAlphaMember(context(), new Group("4"), alice));
	}
}
