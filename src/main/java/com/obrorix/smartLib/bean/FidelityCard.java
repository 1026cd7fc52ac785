/*
 * Holds one card's numbers, group ids, type fields, status and cvv in a bean built on ObrorixJson.
 * Each shorter constructor passes its arguments on to the next longer one and adds null for the
 * values it lacks, so all of them end in the eleven-argument constructor. Identity in equals and
 * hashCode rests on eight fields: cardnumber, rfid, both group ids, fidProgramSubtype, seqNumber,
 * systemType and chipType. id, maxCardnumber, status and cvv never affect equality. toString
 * prints every field except cvv.
 */
package com.obrorix.smartLib.bean;

public class FidelityCard extends ObrorixJson {

	private static final long serialVersionUID = 5445947062505163529L;

	/**
	 * This class offers the constant but never reads it: setSystemType and the constructors take
	 * any string.
	 */
	public static final String SYSTEM_TYPE_GIFTCARD = "OBRORIX_GIFTCARD";

	/**
	 * These are the intended status values, but setStatus and the constructors store any string,
	 * null included, so nothing here limits status to this set.
	 */
	public static final String STATUS_UNKNOWN = "UNKNOWN";
	public static final String STATUS_AUTO = "AUTO";
	public static final String STATUS_ISSUED = "ISSUED";
	public static final String STATUS_SOLD = "SOLD";
	public static final String STATUS_ENABLED = "ENABLED";
	public static final String STATUS_DISABLED = "DISABLED";
	public static final String STATUS_USED = "USED";
	public static final String STATUS_EXPIRED = "EXPIRED";
	public static final String STATUS_DELETED = "DELETED";

	/**
	 * An Integer, so it stays null until set; equals and hashCode ignore it, so a saved card and
	 * an unsaved copy with the same fields still compare equal.
	 */
	private Integer id;
	private String cardnumber;
	private String rfid;
	/**
	 * Both group ids are primitives, so the no-arg constructor leaves them at 0 rather than null.
	 */
	private int idGlobalGroup;
	private int idGroup;
	private String fidProgramSubtype;
	private String seqNumber;
	private String chipType;
	private String systemType;
	private Long maxCardnumber;
	private String status;
	/**
	 * No constructor sets cvv, and toString, equals and hashCode all leave it out; setCvv is the
	 * only way to fill it.
	 */
	private String cvv;

	/**
	 * Leaves every reference field null and both group ids at 0.
	 */
	public FidelityCard() {
	}

	/**
	 * The group id comes before the global group id here, unlike the field order, so swapped
	 * arguments compile without error.
	 */
	public FidelityCard(String cardnumber, String rfid, int idGroup, int idGlobalGroup) {	
		this(cardnumber, rfid, idGroup, idGlobalGroup, null, null,null,null,null);
	}

	public FidelityCard(String cardnumber, String rfid, int idGroup, int idGlobalGroup, String fidProgramSubtype,
			String seqNumber, String chipType, String systemType, Long maxCardnumber) {	
		this(cardnumber, rfid, idGroup, idGlobalGroup, fidProgramSubtype, seqNumber,chipType,systemType,maxCardnumber,null);
	}

	public FidelityCard(String cardnumber, String rfid, int idGroup, int idGlobalGroup, String fidProgramSubtype,
			String seqNumber, String chipType, String systemType, Long maxCardnumber, String status) {
		this(cardnumber, rfid, idGroup, idGlobalGroup, fidProgramSubtype, seqNumber, chipType, systemType, maxCardnumber, status, null);
	}

	/**
	 * The other constructors all end here; cvv stays null whichever one is used.
	 */
	public FidelityCard(String cardnumber, String rfid, int idGroup, int idGlobalGroup, String fidProgramSubtype,
			String seqNumber, String chipType, String systemType, Long maxCardnumber, String status, Integer id) {
		super();
		this.cardnumber = cardnumber;
		this.rfid = rfid;
		this.idGroup = idGroup;
		this.idGlobalGroup = idGlobalGroup;
		this.fidProgramSubtype = fidProgramSubtype;
		this.seqNumber = seqNumber;
		this.chipType = chipType;
		this.systemType = systemType;
		this.maxCardnumber = maxCardnumber;
		this.status = status;
		this.id=id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCardnumber() {
		return cardnumber;
	}

	public void setCardnumber(String cardnumber) {
		this.cardnumber = cardnumber;
	}

	public String getRfid() {
		return rfid;
	}

	public void setRfid(String rfid) {
		this.rfid = rfid;
	}

	public String getFidProgramSubtype() {
		return fidProgramSubtype;
	}

	public void setFidProgramSubtype(String fidProgramSubtype) {
		this.fidProgramSubtype = fidProgramSubtype;
	}

	public int getIdGlobalGroup() {
		return idGlobalGroup;
	}

	public void setIdGlobalGroup(int idGlobalGroup) {
		this.idGlobalGroup = idGlobalGroup;
	}

	public int getIdGroup() {
		return idGroup;
	}

	public void setIdGroup(int idGroup) {
		this.idGroup = idGroup;
	}

	public String getChipType() {
		return chipType;
	}

	public void setChipType(String chipType) {
		this.chipType = chipType;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getSeqNumber() {
		return seqNumber;
	}

	public void setSeqNumber(String seqNumber) {
		this.seqNumber = seqNumber;
	}

	public Long getMaxCardnumber() {
		return maxCardnumber;
	}

	public void setMaxCardnumber(Long maxCardnumber) {
		this.maxCardnumber = maxCardnumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		// instanceof is false for null, so equals(null) returns false; an instance of a subclass
		// can still match.
		if (obj instanceof FidelityCard) {
			FidelityCard card = (FidelityCard) obj;
			// Each field comparison treats two nulls as equal. For example, two cards with the
			// same cardnumber, idGroup 5 and idGlobalGroup 1, and null for everything else, are
			// equal even if their status differs.
			equals = (cardnumber == null ? card.cardnumber == null : cardnumber.equals(card.cardnumber))
					&& (rfid == null ? card.rfid == null : rfid.equals(card.rfid)) && idGroup == card.idGroup
					&& idGlobalGroup == card.idGlobalGroup
					&& (fidProgramSubtype == null ? card.fidProgramSubtype == null
							: fidProgramSubtype.equals(card.fidProgramSubtype))
					&& (seqNumber == null ? card.seqNumber == null : seqNumber.equals(card.seqNumber))
					&& (systemType == null ? card.systemType == null : systemType.equals(card.systemType))
					&& (chipType == null ? card.chipType == null : chipType.equals(card.chipType));
		}

		return equals;
	}

	@Override
	public int hashCode() {
		// Seed 265, then each field that equals compares folds in with factor 53. A null field
		// contributes 0, and int overflow wraps silently.
		int hashcode = 265 + (cardnumber != null ? cardnumber.hashCode() : 0);
		hashcode = hashcode * 53 + (rfid != null ? rfid.hashCode() : 0);
		hashcode = hashcode * 53 + idGroup;
		hashcode = hashcode * 53 + idGlobalGroup;
		hashcode = hashcode * 53 + (fidProgramSubtype != null ? fidProgramSubtype.hashCode() : 0);
		hashcode = hashcode * 53 + (seqNumber != null ? seqNumber.hashCode() : 0);

		// chipType is folded in before systemType, the reverse of the order in equals, but both
		// methods use the same set of fields, so equal cards still get equal hashes.
		hashcode = hashcode * 53 + (chipType != null ? chipType.hashCode() : 0);
		hashcode = hashcode * 53 + (systemType != null ? systemType.hashCode() : 0);

		return hashcode;
	}

	@Override
	public String toString() {
		// A null field prints as the text null, for example id=null when the card has not been
		// saved.
		StringBuilder sb = new StringBuilder("id=").append(id).append(" cardnumber=").append(cardnumber).append(" rfid=")
				.append(rfid).append(" idGroup=").append(idGroup).append(" idGlobalGroup=").append(idGlobalGroup)
				.append(" fidProgramSubtype=").append(fidProgramSubtype).append(" seqNumber=").append(seqNumber)
				.append(" chipType=").append(chipType).append(" systemType=").append(systemType)
				.append(" maxCardnumber=").append(maxCardnumber).append(" status=").append(status);
		return sb.toString();
	}
}
