package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;

/**
 * Description of a single criterion of fidelity member description. Criterion define in database with type CriteriaDef
 * and value with FidelityMember
 * 
 * @see FidelityMember
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSubTypes({@JsonSubTypes.Type(name="group", value=Group.class)})
public class CriteriaDef extends ObrorixJson {

	private static final long	serialVersionUID	= -2790168991474153490L;

	/**
	 * integer value for the column
	 */
	public static final String	TYPE_NUM			= "NUM";

	/**
	 * integer interpreted as false for 0 or true for other number
	 */
	public static final String	TYPE_BOOLEAN		= "BOOLEAN";

	/**
	 * String value for the column ,not visible
	 */
	public static final String	TYPE_ALPHA			= "ALPHA";

	/**
	 * date dd/MM/yyyy value for the column
	 */
	public static final String	TYPE_DATE			= "DATE";
	private Integer id;
	// A primitive, so it reads 0 when never set, while the boxed id stays null.
	private int extId;
	private String	objectType;
	private String	critere;
	private String	critereDescr;
	private String	longDescr;
	private String	subtype;
	private String	special;
	private String	defaultValue;
	// TRUE by default, but the second constructor and setVisible can make it null.
	private Boolean					visible = Boolean.TRUE;
	// Defaults to 0. The first constructor can set it to null.
	private Integer	numeroCrit			= 0;
	private Group	group;
	// Same text as TYPE_ALPHA. The first constructor and the empty one keep this default.
	private String type = "ALPHA";
	private String lovId;
	/**
	 * inherit!=null means that this line is inherit from parents line
	 */
	private Boolean inherit = Boolean.TRUE;
	/**
	 * (optional) when inherit set to true, you can specified default mandatory
	 */
	protected Boolean mandatory = Boolean.FALSE;
	/**
	 * Empty constructor to insert one Criteria
	 */
	public CriteriaDef() {}

	// Leaves id null, type ALPHA, visible TRUE, inherit TRUE and mandatory FALSE.
	public CriteriaDef(final int unExtId, final String unObjecType, final String unCritere, final String unCritereDescr,
			final Integer unNumeroCrit, final Group unGroup) {
		super();
		this.extId = unExtId;
		this.objectType = unObjecType;
		this.critere = unCritere;
		this.critereDescr = unCritereDescr;
		this.numeroCrit = unNumeroCrit;
		this.group = unGroup;
	}
	
	// lovId is stored as given here, so "" stays "", unlike setLovId, which turns "" into null.
	public CriteriaDef(final int unExtId, final String unObjecType, final String unCritere,
			final String unCritereDescr, final Integer unNumeroCrit, final String unType, final String unSubtype,
			final String unSpecial, final Boolean unVisible, final String lovId, final Group unGroup) {
		super();
		this.extId = unExtId;
		this.objectType = unObjecType;
		this.critere = unCritere;
		this.critereDescr = unCritereDescr;
		this.numeroCrit = unNumeroCrit;
		this.type = unType;
		this.subtype = unSubtype;
		this.special = unSpecial;
		this.visible = unVisible;
		this.lovId = lovId;
		this.group = unGroup;
	}
	

	/**
	 * ID table CriteriaDef in data base
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * id criteria in user table, describing data contains in custom user application.
	 * @return the extId
	 */
	public int getExtId() {
		return extId;
	}

	/**
	 * @param extId the extId to set
	 */
	public void setExtId(final int extId) {
		this.extId = extId;
	}

	/**
	 * object type, can be one of next value:
	 * <ul><li> fidelitymember</li>
	 * <li> fidelityactivity</li>
	 * </ul>
	 * @return the objectType
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * set in which type of object's the criterion is used : fidelitymember, fidelityactivity ...
	 * @param objectType the objectType to set
	 */
	public void setObjectType(final String objectType) {
		this.objectType = objectType;
	}

	/**
	 * short description of the critere, for user
	 * @return the critere
	 */
	public String getCritere() {
		return critere;
	}

	/**
	 * @param critere the critere to set
	 */
	public void setCritere(final String critere) {
		this.critere = critere;
	}

	/**
	 * critere status label for user's interface.
	 * @return the critereDescr
	 */
	public String getCritereDescr() {
		return critereDescr;
	}

	/**
	 * @param critereDescr the critereDescr to set
	 */
	public void setCritereDescr(final String critereDescr) {
		this.critereDescr = critereDescr;
	}

	/**
	 * nth place in member type definition
	 * @return the numeroCrit
	 */
	public Integer getNumeroCrit() {
		return numeroCrit;
	}

	/**
	 * @param numeroCrit the numeroCrit to set
	 */
	public void setNumeroCrit(final Integer numeroCrit) {
		this.numeroCrit = numeroCrit;
	}

	/**
	 * type of value, one of next value:
	 * <ul><li> ALPHA</li>
	 * <li> NUM</li>
	 * <li> BOOLEAN</li>
	 * <li> DATE</li>
	 * </ul>
	 * default = ALPHA
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(final String type) {
		this.type = type;
	}

	/**
	 * @return the subtype
	 */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * @param subtype the subtype to set
	 */
	public void setSubtype(final String subtype) {
		this.subtype = subtype;
	}

	/**
	 * @return the special
	 */
	public String getSpecial() {
		return special;
	}

	/**
	 * @param special the special to set
	 */
	public void setSpecial(final String special) {
		this.special = special;
	}

	/**
	 * special property of the criteria. While true, we can use this criteria to construct criteria summary ...
	 * @return
	 */
	public Boolean getVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(final Boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the lovId
	 */
	public String getLovId() {
		return lovId;
	}

	/**
	 * an empty lovId is stored as null
	 * @param lovId
	 *            the lovId to set
	 */

	public void setLovId(final String lovId) {
		// Only the exact empty string maps to null. Whitespace-only values are kept.
		if (lovId != null && lovId.equals("")) {
			this.lovId = null;
		} else {
			this.lovId = lovId;
		}
	}

	/**
	 * @return the group
	 */
	public Group getGroup() {
		return group;
	}

	/**
	 * description of the criteria's group of belonging.
	 * @param group the group to set
	 */
	public void setGroup(final Group group) {
		this.group = group;
	}


	@Override
	public String toString() {
		// Null parts print as "null", for example "fidelitymember.null.x:y".
		return objectType + "." + subtype + "." + critere + ":" + critereDescr;
	}

	/**
	 * @return the longDescr
	 */
	public String getLongDescr() {
		return longDescr;
	}

	/**
	 * Complete label of the criterion.
	 * @param longDescr
	 *            the longDescr to set
	 */

	public void setLongDescr(final String longDescr) {
		this.longDescr = longDescr;
	}

	/**
	 * @return the defaultValue
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue
	 *            the defaultValue to set
	 */
	public void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the inherit
	 */
	public Boolean getInherit() {
		return inherit;
	}

	/**
	 * @param inherit the inherit to set
	 */
	public void setInherit(final Boolean inherit) {
		this.inherit = inherit;
	}

	/**
	 * @return the mandatory
	 */
	public Boolean getMandatory() {
		return mandatory;
	}

	/**
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(final Boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	// Public access to the protected clone below.
	public Object cloneCriteriaDef( ) throws CloneNotSupportedException {
			return this.clone();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Copies field by field rather than calling super.clone. The class does not implement
		// Cloneable, so Object.clone would throw. The copy leaves id null and inherit at TRUE.
		final CriteriaDef clone = new CriteriaDef();
		clone.setCritere(this.critere);
		clone.setCritereDescr(this.critereDescr);
		clone.setDefaultValue(this.defaultValue);		
		clone.setExtId(this.extId);
		// The copy shares the same Group instance as the original.
		clone.setGroup(this.group);		
		clone.setLongDescr(this.longDescr);		
		// Goes through setLovId, so an "" from the second constructor becomes null in the copy.
		clone.setLovId(this.lovId);
		// Null source values are skipped, so the copy keeps its defaults: 0, TRUE and FALSE.
		if(numeroCrit != null) clone.setNumeroCrit(numeroCrit);
		clone.setObjectType(this.objectType);		
		clone.setSpecial(this.special);		
		clone.setSubtype(this.subtype);
		clone.setType(type);
		if(visible != null) clone.setVisible(this.visible);
		if(mandatory != null) clone.setMandatory(this.mandatory);
		return clone;
	}
	
	
}
