/*
 * Holds a member's custom values in three banks of ten typed slots (text, number, date) plus a
 * type, for Jackson to map to and from the web API's JSON. Each date goes out and comes in through
 * the project's JSON date serializer and deserializer, and also has a text setter that sends the
 * text through parseDate, which tries the API formats before the short date of the default locale.
 * getCn gives counters by index so callers can loop over them instead of naming each getter.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Custom fields of a member (the member's "criteria"), described per group by CriteriaDef: cc1 to
 * cc10 hold text, cn1 to cn10 numbers (also the counters PointFragment shows) and cd1 to cd10
 * dates. The screens reach them by name through reflection ("get"/"set" + the definition's
 * critere), so each name must keep its getter and setter.
 *
 * Each date has two setters: LoUtil.checkAndFillCriteria passes the picked Date, OthersFragment
 * passes the text shown on its date button. JSON uses the Date one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Criteria extends ObrorixJson {

	private static final long serialVersionUID = 7045817238462509461L;

	private String type;

	/**
	 * Renaming any slot or its accessors breaks both the JSON mapping and the lookup by name that
	 * the screens do.
	 */
	private String cc1;
	private String cc2;
	private String cc3;
	private String cc4;
	private String cc5;
	private String cc6;
	private String cc7;
	private String cc8;
	private String cc9;
	private String cc10;

	/**
	 * Double rather than double, so a counter the server never sent stays null instead of showing
	 * as 0.
	 */
	private Double cn1;
	private Double cn2;
	private Double cn3;
	private Double cn4;
	private Double cn5;
	private Double cn6;
	private Double cn7;
	private Double cn8;
	private Double cn9;
	private Double cn10;

	/**
	 * The getters return the stored Date object itself, so a caller that changes it changes this
	 * criteria too.
	 */
	private Date cd1;
	private Date cd2;
	private Date cd3;
	private Date cd4;
	private Date cd5;
	private Date cd6;
	private Date cd7;
	private Date cd8;
	private Date cd9;
	private Date cd10;

	/**
	 * Jackson builds instances through this no-argument constructor before it calls the setters.
	 */
	public Criteria() {
		super();
	}

	/**
	 * Every field but the dates (see CriteriaController.clone).
	 */
	public Criteria(String type, String cc1, String cc2, String cc3, String cc4, String cc5, String cc6,
			String cc7, String cc8, String cc9, String cc10, Double cn1, Double cn2, Double cn3, Double cn4,
			Double cn5, Double cn6, Double cn7, Double cn8, Double cn9, Double cn10) {
		// Arguments go in the order type, cc1..cc10, then cn1..cn10; swapping two of the same type
		// still compiles, so check the order at each call.
		super();
		this.type = type;
		this.cc1 = cc1;
		this.cc2 = cc2;
		this.cc3 = cc3;
		this.cc4 = cc4;
		this.cc5 = cc5;
		this.cc6 = cc6;
		this.cc7 = cc7;
		this.cc8 = cc8;
		this.cc9 = cc9;
		this.cc10 = cc10;
		this.cn1 = cn1;
		this.cn2 = cn2;
		this.cn3 = cn3;
		this.cn4 = cn4;
		this.cn5 = cn5;
		this.cn6 = cn6;
		this.cn7 = cn7;
		this.cn8 = cn8;
		this.cn9 = cn9;
		this.cn10 = cn10;
	}

	/**
	 * Text of a date setter: the web API format ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"), else the
	 * short date of the default locale, the way the date buttons show it (e.g. 31/12/2024 in
	 * French). Empty text gives null; other text throws IllegalArgumentException.
	 */
	private static Date parseDate(String text) {
		// Empty text clears the slot instead of failing to parse, so a cleared date button gives a
		// null date.
		if (ObrorixUtil.isEmpty(text)) {
			return null;
		}
		// The full timestamp format is tried first and the date-only format only when that gives
		// null.
		Date date = ObrorixUtil.formatDateYMDHMS(text);
		if (date == null) {
			date = ObrorixUtil.formatDateYMD(text);
		}
		if (date == null) {
			try {
				// The format comes from the default locale at each call, so text written under one
				// locale may not parse after the device locale changes.
				date = DateFormat.getDateInstance(DateFormat.SHORT).parse(text);
			} catch (ParseException e) {
				// ParseException is checked and the setters declare nothing, so it is wrapped in
				// an unchecked exception that keeps the cause and quotes the text.
				throw new IllegalArgumentException("Unparseable date: [" + text + "]", e);
			}
		}
		return date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Counter number i (1 to 10), or null for any other number.
	 */
	public Double getCn(int i) {
		// For example getCn(3) returns cn3, while getCn(0) or getCn(11) returns null, the same as
		// an unset counter, so a caller cannot tell a bad index from an empty slot.
		switch (i) {
		case 1:
			return cn1;
		case 2:
			return cn2;
		case 3:
			return cn3;
		case 4:
			return cn4;
		case 5:
			return cn5;
		case 6:
			return cn6;
		case 7:
			return cn7;
		case 8:
			return cn8;
		case 9:
			return cn9;
		case 10:
			return cn10;
		default:
			return null;
		}
	}

	public String getCc1() {
		return cc1;
	}

	public void setCc1(String cc1) {
		this.cc1 = cc1;
	}

	public String getCc2() {
		return cc2;
	}

	public void setCc2(String cc2) {
		this.cc2 = cc2;
	}

	public String getCc3() {
		return cc3;
	}

	public void setCc3(String cc3) {
		this.cc3 = cc3;
	}

	public String getCc4() {
		return cc4;
	}

	public void setCc4(String cc4) {
		this.cc4 = cc4;
	}

	public String getCc5() {
		return cc5;
	}

	public void setCc5(String cc5) {
		this.cc5 = cc5;
	}

	public String getCc6() {
		return cc6;
	}

	public void setCc6(String cc6) {
		this.cc6 = cc6;
	}

	public String getCc7() {
		return cc7;
	}

	public void setCc7(String cc7) {
		this.cc7 = cc7;
	}

	public String getCc8() {
		return cc8;
	}

	public void setCc8(String cc8) {
		this.cc8 = cc8;
	}

	public String getCc9() {
		return cc9;
	}

	public void setCc9(String cc9) {
		this.cc9 = cc9;
	}

	public String getCc10() {
		return cc10;
	}

	public void setCc10(String cc10) {
		this.cc10 = cc10;
	}

	public Double getCn1() {
		return cn1;
	}

	public void setCn1(Double cn1) {
		this.cn1 = cn1;
	}

	public Double getCn2() {
		return cn2;
	}

	public void setCn2(Double cn2) {
		this.cn2 = cn2;
	}

	public Double getCn3() {
		return cn3;
	}

	public void setCn3(Double cn3) {
		this.cn3 = cn3;
	}

	public Double getCn4() {
		return cn4;
	}

	public void setCn4(Double cn4) {
		this.cn4 = cn4;
	}

	public Double getCn5() {
		return cn5;
	}

	public void setCn5(Double cn5) {
		this.cn5 = cn5;
	}

	public Double getCn6() {
		return cn6;
	}

	public void setCn6(Double cn6) {
		this.cn6 = cn6;
	}

	public Double getCn7() {
		return cn7;
	}

	public void setCn7(Double cn7) {
		this.cn7 = cn7;
	}

	public Double getCn8() {
		return cn8;
	}

	public void setCn8(Double cn8) {
		this.cn8 = cn8;
	}

	public Double getCn9() {
		return cn9;
	}

	public void setCn9(Double cn9) {
		this.cn9 = cn9;
	}

	public Double getCn10() {
		return cn10;
	}

	public void setCn10(Double cn10) {
		this.cn10 = cn10;
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd1() {
		return cd1;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd1(Date cd1) {
		this.cd1 = cd1;
	}

	/**
	 * Shares the name of the Date setter, so a lookup by name with a String parameter finds this
	 * overload; parseDate runs before the assignment, so an unparseable text throws and leaves cd1
	 * as it was.
	 */
	@JsonIgnore
	public void setCd1(String cd1) {
		this.cd1 = parseDate(cd1);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd2() {
		return cd2;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd2(Date cd2) {
		this.cd2 = cd2;
	}

	@JsonIgnore
	public void setCd2(String cd2) {
		this.cd2 = parseDate(cd2);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd3() {
		return cd3;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd3(Date cd3) {
		this.cd3 = cd3;
	}

	@JsonIgnore
	public void setCd3(String cd3) {
		this.cd3 = parseDate(cd3);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd4() {
		return cd4;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd4(Date cd4) {
		this.cd4 = cd4;
	}

	@JsonIgnore
	public void setCd4(String cd4) {
		this.cd4 = parseDate(cd4);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd5() {
		return cd5;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd5(Date cd5) {
		this.cd5 = cd5;
	}

	@JsonIgnore
	public void setCd5(String cd5) {
		this.cd5 = parseDate(cd5);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd6() {
		return cd6;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd6(Date cd6) {
		this.cd6 = cd6;
	}

	@JsonIgnore
	public void setCd6(String cd6) {
		this.cd6 = parseDate(cd6);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd7() {
		return cd7;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd7(Date cd7) {
		this.cd7 = cd7;
	}

	@JsonIgnore
	public void setCd7(String cd7) {
		this.cd7 = parseDate(cd7);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd8() {
		return cd8;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd8(Date cd8) {
		this.cd8 = cd8;
	}

	@JsonIgnore
	public void setCd8(String cd8) {
		this.cd8 = parseDate(cd8);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd9() {
		return cd9;
	}

	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd9(Date cd9) {
		this.cd9 = cd9;
	}

	@JsonIgnore
	public void setCd9(String cd9) {
		this.cd9 = parseDate(cd9);
	}

	@JsonProperty
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getCd10() {
		return cd10;
	}

	/**
	 * Jackson always fills cd10 through this Date setter, whatever the text the screens would
	 * accept.
	 */
	@JsonProperty
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setCd10(Date cd10) {
		this.cd10 = cd10;
	}

	@JsonIgnore
	public void setCd10(String cd10) {
		// As with the other text setters, a failed parse leaves cd10 unchanged and empty text sets
		// it to null.
		this.cd10 = parseDate(cd10);
	}
}
