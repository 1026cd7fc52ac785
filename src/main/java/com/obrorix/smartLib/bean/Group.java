/*
 * Maps a group record to and from JSON with Jackson and also holds some values used only in the
 * app. Five properties are left out of JSON, and unknown keys in the input are skipped rather than
 * rejected. Both date fields go through the project's own date serializer and deserializer.
 * Equality and hash use only id. toString shows the sales description, and getDefaultTZ uses the
 * device's zone when no zone is stored.
 */
package com.obrorix.smartLib.bean;

import android.util.Log;

import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.TimeZone;

/**
 * Jackson neither writes nor reads uid, image, favorite, imgUrl or ofTheDay, so they keep whatever
 * the app sets in memory. Because ignoreUnknown is true, extra keys in the input do not make
 * parsing fail.
 */
@JsonIgnoreProperties(value = { "uid", "image", "favorite", "imgUrl", "ofTheDay" }, ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = Address.class, name = "address") })
public class Group extends ObrorixJson {

	private static final long serialVersionUID = 1440928412178651151L;

	// The intended values for managementType; setManagementType does not check them.
	public static final String MANAGEMENT_TYPE_FRANCHISEE = "FRANCHISEE";
	public static final String MANAGEMENT_TYPE_BRANCH = "BRANCH";
	public static final String MANAGEMENT_TYPE_INDEPENDENT = "INDEPENDENT";
	public static final String MANAGEMENT_TYPE_ASSOCIATION = "ASSOCIATION";
	public static final String MANAGEMENT_TYPE_UNKNOWN = "UNKNOWN";

	private String apikey;
	private Integer globalGroup;
	private Integer associationGroup;
	private Integer uid;
	private String idExternal;
	private String codeGroup;
	private Integer id;
	private String companyBrief;
	private String companyName;
	private String type;
	private Date dateCreate;
	private String shortSalesDescr;
	private String salesDescr;
	private Address address;
	private String descrGroup;
	private Boolean sharingMember;
	private Integer walletLevel;
	private Date dateValidUntil;
	private String tel;
	private String tel2;
	private String email;
	private String webSite;
	// An int, so it is 0 until set; it is never taken from JSON because it is on the ignore list.
	private int favorite;
	private String image;
	private String defaultImage;
	private String tags;
	private String imgUrl;
	private String defaultCurrency;
	private String managementType;
	private Integer ofTheDay;
	private String openingHours;
	private String defaultTZ;

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getIdExternal() {
		return idExternal;
	}

	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}

	public String getCodeGroup() {
		return codeGroup;
	}

	public void setCodeGroup(String codeGroup) {
		this.codeGroup = codeGroup;
	}

	public String getCompanyBrief() {
		return companyBrief;
	}

	public void setCompanyBrief(String companyBrief) {
		this.companyBrief = companyBrief;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescrGroup() {
		return descrGroup;
	}

	public void setDescrGroup(String descrGroup) {
		this.descrGroup = descrGroup;
	}

	public String getSalesDescr() {
		return salesDescr;
	}

	public void setSalesDescr(String salesDescr) {
		this.salesDescr = salesDescr;
	}

	public String getShortSalesDescr() {
		return shortSalesDescr;
	}

	public void setShortSalesDescr(String shortSalesDescr) {
		this.shortSalesDescr = shortSalesDescr;
	}

	// JsonDateSerializer decides the written date format, and the deserializer on the setter must
	// read back that same format.
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateCreate() {
		return dateCreate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Boolean getSharingMember() {
		return sharingMember;
	}

	public void setSharingMember(Boolean sharingMember) {
		this.sharingMember = sharingMember;
	}

	public Integer getWalletLevel() {
		return walletLevel;
	}

	public void setWalletLevel(Integer walletLevel) {
		this.walletLevel = walletLevel;
	}

	// Uses the same serializer and deserializer pair as dateCreate, so both dates share one
	// format.
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateValidUntil() {
		return dateValidUntil;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidUntil(Date dateValidUntil) {
		this.dateValidUntil = dateValidUntil;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getTel2() {
		return tel2;
	}

	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}

	public String getWebSite() {
		return webSite;
	}

	public void setWebSite(String webSite) {
		this.webSite = webSite;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Group() {
		super();
	}

	// Integer.parseInt throws NumberFormatException for null or non-numeric text: "42" gives id
	// 42, but "abc" or " 42" throws.
	public Group(String id) {
		super();
		this.id = Integer.parseInt(id);
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		// Two groups match when their ids are equal, whatever their other fields hold; a group
		// whose id is null matches no group.
		if (obj instanceof Group) {
			if (id != null && id.equals(((Group) obj).getId())) {
				equals = true;
			}
		}

		return equals;
	}

	// Groups with the same id hash alike, as equals requires.
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Returns null when salesDescr is unset, so anything that shows a group through toString
		// shows null text.
		return this.getSalesDescr();
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		return image;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public Integer getGlobalGroup() {
		return globalGroup;
	}

	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}

	public Integer getAssociationGroup() {
		return associationGroup;
	}

	public void setAssociationGroup(Integer associationGroup) {
		this.associationGroup = associationGroup;
	}

	public String getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(String defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}
	
	public String getManagementType() {
		return managementType;
	}

	public void setManagementType(String managementType) {
		this.managementType = managementType;
	}
	
	public Integer getOfTheDay() {
		return ofTheDay;
	}

	public void setOfTheDay(Integer ofTheDay) {
		this.ofTheDay = ofTheDay;
	}

	/**
	 * @return the openingHours
	 */
	public String getOpeningHours() {
		return openingHours;
	}
	
	/**
	 * @param openingHours
	 *            the openingHours to set
	 */
	public void setOpeningHours(String openingHours) {
		this.openingHours = openingHours;
	}	

	// When ObrorixUtil.isEmpty reports the stored value as empty, this returns the device's
	// default zone id, for example Europe/Paris, rather than the stored value. A serializer that
	// reads this getter therefore writes the device zone.
	public String getDefaultTZ() {
		// Writes a verbose log line on every call.
		Log.v("Robin", "Tz: "+defaultTZ);
		if (ObrorixUtil.isEmpty(defaultTZ)) {
			return TimeZone.getDefault().getID();
		} else {
			return defaultTZ;
		}
	}

	// Stores the value exactly as given; the fallback to the device zone happens only in the
	// getter.
	public void setDefaultTZ(String defaultTZ) {
		this.defaultTZ = defaultTZ;
	}

}
