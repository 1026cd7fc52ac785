/*
 * Models one scheduler entry as a JSON-mapped bean that can also be reserved through the
 * Reservable contract. Times, recurrence, capacity, location and links to a physical resource and
 * a definition are plain fields, and null fields are left out of JSON output because of the
 * NON_NULL inclusion. The Reservable views take their text from the linked definition when one is
 * set and fall back to the summary otherwise. Identity in equals and hashCode rests on the id
 * alone, while compareTo orders entries by summary once their ids differ.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Comparator;
import java.util.Date;

/**
 * An entry in the scheduler
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = PhysicalResource.class,name = "pr"),
    @JsonSubTypes.Type(value = SchedulerEntryDef.class,name = "def")
})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SchedulerEntry extends ObrorixJson implements Reservable {
	
	private static final long serialVersionUID = -4240770611103289952L;

	public static final String CANCEL  = "cancel";
	public static final String HIDDEN  = "hidden";
	// The three recurrence values the typeRepeat comment lists; setTypeRepeat does not check
	// against them, so any string is stored.
	public static final String DAILY   = "daily";
	public static final String WEEKLY  = "weekly";
	public static final String MONTHLY = "monthly";

	private Integer            id;
    private Date               date;

    private String             summary;
    private String             tz;
    private String             categories;
    private Integer            duration;

    private Date               dtstart;
    private Date               dtend;
    private String             evtClass;
    private String             location;
    private Integer            capacity;

    // Linked objects; def, when set, supplies the descr and image shown through Reservable.
    private PhysicalResource   pr;
    private SchedulerEntryDef  def;

    private Date               dateRepeat; 
    private String             typeRepeat;  // daily | weekly | monthly 

    private String			   calCalendar;
    private String			   father;
    

    public SchedulerEntry() {
        super();
    }

    // Integer.valueOf does not trim, so "12" gives id 12 but " 12" leaves id null like any
    // non-numeric text; all other fields stay null.
    public SchedulerEntry(String index) {
        // Parse the given index; a missing or non-numeric value leaves no id
        try {
            this.id = Integer.valueOf(index);
        } catch (NumberFormatException e) {
            this.id = null;
        }
    }


    public Integer getId() {
        return id;
    }


    public void setId(Integer id) {
        this.id = id;
    }


    // Overrides the Reservable date; the serializer on this getter only affects output, and input
    // goes through the deserializer on setDate.
    @Override
    @JsonSerialize(using=JsonDateSerializer.class)
    public Date getDate() {
        return date;
    }


    @JsonDeserialize(using=JsonDateDeserializer.class)
    public void setDate(Date date) {
        this.date = date;
    }


    public String getSummary() {
        return summary;
    }


    public void setSummary(String summary) {
        this.summary = summary;
    }


    public String getTz() {
        return tz;
    }


    public void setTz(String tz) {
        this.tz = tz;
    }


    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public Integer getDuration() {
        return duration;
    }


    public void setDuration(Integer duration) {
        this.duration = duration;
    }


    @JsonSerialize(using=JsonDateSerializer.class)
    public Date getDtstart() {
        return dtstart;
    }


    @JsonDeserialize(using=JsonDateDeserializer.class)
    public void setDtstart(Date dtstart) {
        this.dtstart = dtstart;
    }


    @JsonSerialize(using=JsonDateSerializer.class)
    public Date getDtend() {
        return dtend;
    }


    @JsonDeserialize(using=JsonDateDeserializer.class)
    public void setDtend(Date dtend) {
        this.dtend = dtend;
    }


    public String getEvtClass() {
        return evtClass;
    }


    public void setEvtClass(String evtClass) {
        this.evtClass = evtClass;
    }


    public String getLocation() {
        return location;
    }


    public void setLocation(String location) {
        this.location = location;
    }


    public Integer getCapacity() {
        return capacity;
    }


    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }


    public PhysicalResource getPr() {
        return pr;
    }


    public void setPr(PhysicalResource pr) {
        this.pr = pr;
    }


    public SchedulerEntryDef getDef() {
        return def;
    }


    public void setDef(SchedulerEntryDef def) {
        this.def = def;
    }


    @JsonSerialize(using=JsonDateSerializer.class)
    public Date getDateRepeat() {
        return dateRepeat;
    }


    @JsonDeserialize(using=JsonDateDeserializer.class)
    public void setDateRepeat(Date dateRepeat) {
        this.dateRepeat = dateRepeat;
    }


    public String getTypeRepeat() {
        return typeRepeat;
    }


    public void setTypeRepeat(String typeRepeat) {
        this.typeRepeat = typeRepeat;
    }


	public String getCalCalendar() {
		return calCalendar;
	}


	public void setCalCalendar(String calCalendar) {
		this.calCalendar = calCalendar;
	}


	public String getFather() {
		return father;
	}


	public void setFather(String father) {
		this.father = father;
	}


	// Prefers the definition title, so an entry with a def titled "Yoga" and summary "Monday
	// class" reports "Yoga"; without def it reports the summary, which may be null.
	@Override
    public String getDescr() {
        return (getDef() != null)
            ? getDef().getTitle()
            : summary;
    }


    // Always the summary, even when def is set, so descr and detail can differ only when a
    // definition exists.
    @Override
    public String getDetail() {
        return summary;
    }


    // Without def this returns an empty string rather than null; with def it returns whatever the
    // definition's logo is.
    @Override
    public String getImage() {
        return (getDef() != null)
                ? getDef().getLogo()
                : "";
    }

    // Equality rests only on id. An entry without an id equals no entry.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SchedulerEntry))
            return false;
        // this.id is checked first, so a null own id returns false even when the other id is also
        // null; the other side's id is read through getId.
        return this.id != null && this.id.equals(((SchedulerEntry)object).getId());
    }

    // Entries with the same id hash alike, as equals requires.
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    
    // Order: a null argument, a null own id or a non-SchedulerEntry argument puts this entry
    // after, two entries without ids compare as 0; an argument with a null id puts this entry
    // first. Equal ids give 0, and otherwise entries sort by summary ignoring case, entries
    // without summary last. For example, ids 3 and 7 with summaries "yoga" and "Yoga" also
    // compare as 0.
    @Override
    public int compareTo(Object o) {
        if (o == null)
            return 1;
        // Handled before the cast, so a null own id never reaches the cast or the summary
        // comparison.
        if (id == null)
            return (o instanceof SchedulerEntry && ((SchedulerEntry) o).id == null) ? 0 : 1;
        SchedulerEntry entry = null;
        try {
            // The cast fails for a non-SchedulerEntry argument, which the catch turns into 1.
            entry = (SchedulerEntry)o;
        } catch (ClassCastException e) {
            return 1;
        }
        if (entry.id == null)
            return -1;
        // Checked before summaries, so equal ids compare as 0 even when their summaries differ.
        if (id.equals(entry.id))
            return 0;
        // String.CASE_INSENSITIVE_ORDER compares character by character after case folding, so
        // "apple" sorts before "Banana"; nullsLast puts a null summary after any text and treats
        // two nulls as equal.
        return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(summary, entry.summary);
    }
}
