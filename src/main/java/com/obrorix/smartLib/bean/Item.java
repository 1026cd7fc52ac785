package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Gift of a catalogue, bought with points (point) and reserved through a FidResa. uid is the row
 * id of the local item table, so it never goes to or comes from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "uid" })
@JsonSubTypes({ @JsonSubTypes.Type(name = "group", value = Group.class) })
public class Item extends ObrorixJson implements Reservable {

	private static final long serialVersionUID = 8412573095527003214L;

	private Integer id;
	private Integer uid;
	private String idExternal;
	private String descr;
	private String detail;
	private String image;
	private String image2;
	private Date startDate;
	private Date endDate;
	private Group group;
	// Cost of the gift in points
	private Integer point;
	private Double stock;
	private Double price;
	private Double discountedPrice;
	private Double discount;
	// Set on a gift that a group shares with its child groups
	private boolean inherit;

	public Item() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getIdExternal() {
		return idExternal;
	}

	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage2() {
		return image2;
	}

	public void setImage2(String image2) {
		this.image2 = image2;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getStartDate() {
		return startDate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getEndDate() {
		return endDate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Integer getPoint() {
		return point;
	}

	public void setPoint(Integer point) {
		this.point = point;
	}

	public Double getStock() {
		return stock;
	}

	public void setStock(Double stock) {
		this.stock = stock;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getDiscountedPrice() {
		return discountedPrice;
	}

	public void setDiscountedPrice(Double discountedPrice) {
		this.discountedPrice = discountedPrice;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	/**
	 * The local table keeps only the group id: this gives the item a group holding that id.
	 */
	@JsonIgnore
	public void setIdGroup(Integer idGroup) {
		this.group = new Group();
		this.group.setId(idGroup);
	}

	public boolean isInherit() {
		return inherit;
	}

	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}

	/**
	 * A gift is dated by the start of its availability.
	 */
	@Override
	@JsonIgnore
	public Date getDate() {
		return startDate;
	}

	// Equality rests on id alone.
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Item)) {
			return false;
		}
		return id != null && id.equals(((Item) obj).getId());
	}

	// Items with the same id hash alike, as equals requires.
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	// Same id gives 0; otherwise items sort by descr, ignoring case, and an item without descr
	// (or anything that is not an Item) comes after.
	@Override
	public int compareTo(Object obj) {
		if (!(obj instanceof Item)) {
			return 1;
		}
		Item other = (Item) obj;
		if (id != null && id.equals(other.id)) {
			return 0;
		}
		if (descr == null) {
			return 1;
		}
		if (other.descr == null) {
			return -1;
		}
		return descr.compareToIgnoreCase(other.descr);
	}
}
