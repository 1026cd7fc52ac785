package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON fields are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FidProgramRule extends ObrorixJson implements Serializable {
	private static final long serialVersionUID = -4434650561002982835L;
	/**
	 * Plain text ids for type. This class never checks type against them, so any string is
	 * accepted.
	 */
	public static String TEMPLATE_CA_ID = "CA";
	public static String TEMPLATE_BIRTHDAY_ID = "BIRTHDAY";
	public static String TEMPLATE_CT_ID = "CT";
	public static String TEMPLATE_SC_ID = "SC";
	public static String TEMPLATE_CAGN_ID = "CAGN";
	public static String TEMPLATE_GIFT_ID = "GIFT";
	public static String TEMPLATE_WELCOME_ID = "WELCOME";
	public static String TEMPLATE_SPONSORED_ID = "SPONSORED";
	/**
	 * SPONSORED and SPONSOR are valid ids but are missing from the type list in the field docs.
	 */
	public static String TEMPLATE_SPONSOR_ID = "SPONSOR";
	/**
	 * use this rules if the rules has no type
	 */
	public static String TEMPLATE_DEFAULT_ID = "DEFAULT";

	/**
	 * type starts as null, meaning no type.
	 */
	private Integer id;
	private String descr;
	
	/**
	 * user defined type.<br />
	 * <b>By default use template</b>
	 * <ul>
	 * <li>CA : use to make fidelity point calculation base on a CA</li>
	 * <li>CT : use to make fidelity point calculation base on a totally spending
	 * (counted in Turnover Object)</li>
	 * <li>SC : use to make fidelity point calculation base on the scan of a
	 * barecode</li>
	 * <li>BIRTHDAY : use to make fidelity point calculation base on spending
	 * done in the birtday month</li>
	 * <li>CAGN : use to make points from a specific gain </li>
	 * <li>WELCOME : create points while a member register</li>
	 * <li>GIFT : create points for a gift at gift star</li>
	 * </ul>
	 */
	private String type = null;

	/**
	 * @return the descr
	 */
	public String getDescr() {
		return descr;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param descr
	 *            the descr to set
	 */
	public void setDescr(final String descr) {
		this.descr = descr;
	}

	/**
	 * Id of {@link FidProgramRule rule} for making calculation point
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(final Integer id) {
		this.id = id;
	}

	/**
	 * user defined type.<br />
	 * <b>By default use template</b>
	 * <ul>
	 * <li>CA : use to make fidelity point calculation base on a CA</li>
	 * <li>CT : use to make fidelity point calculation base on a totally spending
	 * (counted in Turnover Object)</li>
	 * <li>SC : use to make fidelity point calculation base on the scan of a
	 * barecode</li>
	 * <li>BIRTHDAY : use to make fidelity point calculation base on spending
	 * done in the birtday month</li>
	 * <li>CAGN : use to make points from a specific gain </li>
	 * <li>WELCOME : create points while a member register</li>
	 * <li>GIFT : create points for a gift at gift star</li>
	 * </ul>
	 * 
	 * @param type
	 *            the type to set
	 * 
	 * @see #TEMPLATE_BIRTHDAY_ID
	 * @see #TEMPLATE_CAGN_ID
	 * @see #TEMPLATE_CA_ID
	 * @see #TEMPLATE_CT_ID
	 * @see #TEMPLATE_DEFAULT_ID
	 * @see #TEMPLATE_GIFT_ID
	 * @see #TEMPLATE_SC_ID
	 * @see #TEMPLATE_SPONSORED_ID
	 * @see #TEMPLATE_SPONSOR_ID
	 * @see #TEMPLATE_WELCOME_ID
	 */
	public void setType(final String type) {
		// Accepts any value, including null and strings outside the TEMPLATE ids.
		this.type = type;
	}

}
