/*
 * Extends AbstractFidelityMember with three constants and a constructor that builds a full member
 * from a CompactFidelityMember. That constructor reads each value from the compact object's
 * getters and stores it through this object's inherited setters.
 */
package com.obrorix.smartLib.bean;

public class FidelityMember extends AbstractFidelityMember {
	
	/**
	Serial version Id
	 */
	private static final long serialVersionUID = 6105304633188097317L;
	
	/**
	 * This class never reads the constant.
	 */
	public static final int BAD_NPxI_THRESOLD = 2;

	/**
	 * Neither source string is read in this class; setSrc accepts any value.
	 */
	public static final String FID_TABLET_SRC = "LOT";

	public static final String FID_MOBILE_SRC = "LAM";

	/**
	 * Leaves every inherited field at its default.
	 */
	public FidelityMember() {
	
	}

	/**
	 * Mapping between a FidelityMember object initialy built from a CompactFidelityMember
	 * @param compactFidelityMember
	 */
	public FidelityMember(CompactFidelityMember compactFidelityMember) {
		// The argument must not be null, or this first getter call throws NullPointerException.
		// Each value goes through the inherited setter, so any logic in those setters applies.
		// Fields the compact form lacks keep their defaults.
		this.setIdAlpha(compactFidelityMember.getIdAlpha());
		this.setGender(compactFidelityMember.getGender());
		this.setName(compactFidelityMember.getName());
		this.setFirstname(compactFidelityMember.getFirstname());
		this.setEmail(compactFidelityMember.getEmail());
		this.setCardnumber(compactFidelityMember.getCardnumber());
		this.setId(compactFidelityMember.getId());
		this.setUniqueId(compactFidelityMember.getUniqueId());
		this.setUid(compactFidelityMember.getUid());
		this.setDateCreate(compactFidelityMember.getDateCreate());
		this.setDateRenew(compactFidelityMember.getDateRenew());
		this.setAddress(compactFidelityMember.getAddress());
		this.setGroup(compactFidelityMember.getGroup());
		this.setGlobalGroup(compactFidelityMember.getGlobalGroup());
		this.setBirthday(compactFidelityMember.getBirthday());
		this.setPseudo(compactFidelityMember.getPseudo());
		this.setPass(compactFidelityMember.getPass());
		this.setMobile(compactFidelityMember.getMobile());
		this.setNbPoint(compactFidelityMember.getNbPoint());
		this.setCumulPoint(compactFidelityMember.getCumulPoint());
		this.setNbCredit(compactFidelityMember.getNbCredit());
		this.setCumulCredit(compactFidelityMember.getCumulCredit());
		this.setMontantCA(compactFidelityMember.getMontantCA());
		this.setCumulCA(compactFidelityMember.getCumulCA());
		this.setSmsoptin(compactFidelityMember.getSmsoptin());
		this.setEmailoptin(compactFidelityMember.getEmailoptin());
		this.setMailoptin(compactFidelityMember.getMailoptin());
		this.setPartneroptin(compactFidelityMember.getPartneroptin());
		this.setTeloptin(compactFidelityMember.getTeloptin());
		this.setImage(compactFidelityMember.getImage());
		this.setActif(compactFidelityMember.getActif());
		this.setType(compactFidelityMember.getType());
		this.setSrc(compactFidelityMember.getSrc());
		this.setCriteria(compactFidelityMember.getCriteria());
		this.setFidProgramCode(compactFidelityMember.getFidProgramCode());
		this.setDefaultLanguage(compactFidelityMember.getDefaultLanguage());
		this.setNpei(compactFidelityMember.getNpei());
		this.setNpmi(compactFidelityMember.getNpmi());
	}

}
