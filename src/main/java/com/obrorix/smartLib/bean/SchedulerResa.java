/*
 * Records a reservation of a scheduler entry as an event tagged "schedulerResa", with a
 * participation status; the Reserved methods hand back the entry and read its image and
 * description through it.
 */
package com.obrorix.smartLib.bean;

public class SchedulerResa extends AdEvent implements Reserved {

	private static final long serialVersionUID = -318164190593792577L;

    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_RESERVE = "reserve";
    public static final String STATUS_CANCEL  = "cancel";

    private SchedulerEntry entry;
    private String participationStatus;
    
    public SchedulerResa() {
        super("schedulerResa");
    }

	public SchedulerEntry getEntry() {
        return entry;
    }

    public void setEntry(SchedulerEntry entry) {
        this.entry = entry;
    }

    public void setParticipationStatus(String participationStatus) {
        this.participationStatus = participationStatus;
    }

    public String getParticipationStatus() {
        return this.participationStatus;
    }


    @Override
    public Reservable getItem() {
        return entry;
    }

    /**
     * A null status2 counts as not valid, so this never returns null.
     */
    @Override
    public Boolean isValid() {
    	return (getStatus2() != null)
    			? getStatus2()
    			: Boolean.FALSE;
    }


    /**
     * Both this and getDescr go through getItem, so calling either before setEntry throws
     * NullPointerException.
     */
    @Override
	  public String getImage() {
		  return getItem().getImage();
	  }


	  @Override
	  public String getDescr() {
		  return getItem().getDescr();
	  }

}
