package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Postal address of a member or a group. idParent only links a row of the local address table to
 * its owner (member id or local group uid), so it is left out of JSON. country holds the ISO code.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "idParent" })
public class Address extends ObrorixJson {

	private static final long serialVersionUID = -6184326350727441915L;

	private Integer id;
	private Long idParent;
	private String addrType;
	private String line1;
	private String line2;
	private String zip;
	private String town;
	private String state;
	private String country;
	private Float clat;
	private Float clong;
	// Mail came back: the member no longer lives at this address
	private boolean npai;

	public Address() {
		super();
	}

	/**
	 * Copy of every field of the given address.
	 */
	public Address(Address address) {
		super();
		this.id = address.id;
		this.idParent = address.idParent;
		this.addrType = address.addrType;
		this.line1 = address.line1;
		this.line2 = address.line2;
		this.zip = address.zip;
		this.town = address.town;
		this.state = address.state;
		this.country = address.country;
		this.clat = address.clat;
		this.clong = address.clong;
		this.npai = address.npai;
	}

	public Long getIdParent() {
		return idParent;
	}

	public void setIdParent(long idParent) {
		this.idParent = idParent;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAddrType() {
		return addrType;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Float getClat() {
		return clat;
	}

	public void setClat(Float clat) {
		this.clat = clat;
	}

	public Float getClong() {
		return clong;
	}

	public void setClong(Float clong) {
		this.clong = clong;
	}

	public boolean getNpai() {
		return npai;
	}

	public void setNpai(boolean npai) {
		this.npai = npai;
	}
}
