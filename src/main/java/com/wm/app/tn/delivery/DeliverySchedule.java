/*
 * Holds a delivery schedule of one of three kinds and converts it to and from an IData record.
 * Only setType and setNoOverlap check their input; the other setters store whatever they are
 * given. getIData writes every field under a fixed key, and setIData reads back those same keys,
 * so the two key lists must stay in step. toString prints only the fields that belong to the
 * current type.
 */
package com.wm.app.tn.delivery;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * This class represents a schedule of one of three types: once, repeating or complex.
 */
public class DeliverySchedule implements IDataCodable {

	/**
	 * Together with TYPE_ONCE, these are the only non-null values setType accepts. toString shows
	 * date and time for "once", interval and noOverlap for "repeat", and the start/end values and
	 * arrays for "complex".
	 */
	public static final String TYPE_REPEATING = "repeat";
	public static final String TYPE_COMPLEX   = "complex";

	public static final String TYPE_ONCE      = "once";

    /**
     * These are the only non-null values setNoOverlap accepts. The flag is kept as a string rather
     * than a boolean, matching the String stored under "doNotOverlap" in the IData form.
     */
    public static final String TRUE  = "true";
    public static final String FALSE = "false";

	// our fields
	private String   type;
	private String   service;
	private IData    inputs;

	private String   date;
	private String   time;
	private String   interval;
	private String   noOverlap;

	private String   startTime;
	private String   startDate;

	private String   endTime;
	private String   endDate;

	/**
	 * The setters store these arrays by reference and the getters return that same reference, so a
	 * caller that changes an array afterwards changes this schedule.
	 */
	private String[] months;
	private String[] daysOfMonth;
	private String[] daysOfWeek;
	private String[] hours;
	private String[] minutes;

	/**
	 * Standard get/set methods.
	 */

	public String getType() {
		return this.type;
	}
	public String getService() {
		return this.service;
	}
	public IData getInputs() {
		return this.inputs;
	}
	public String getInterval() {
		return this.interval;
	}
	public String getNoOverlap() {
		return this.noOverlap;
	}
	public String getTime() {
		return this.time;
	}
	public String getDate() {
		return this.date;
	}
	public String getStartTime() {
		return this.startTime;
	}
	public String getStartDate() {
		return this.startDate;
	}
	public String getEndTime() {
		return this.endTime;
	}
	public String getEndDate() {
		return this.endDate;
	}
	public String[] getMonths() {
		return this.months;
	}
	public String[] getDaysOfWeek() {
		return this.daysOfWeek;
	}
	public String[] getDaysOfMonth() {
		return this.daysOfMonth;
	}
	public String[] getHours() {
		return this.hours;
	}
	public String[] getMinutes() {
		return this.minutes;
	}

	public void setType(String type) {
		// Null is allowed and clears the type. Any other string must equal one of the three
		// constants exactly, so "Once" throws IllegalArgumentException carrying the rejected
		// value, and the old type is kept.
		if ((type != null) &&
			(!(type.equals(TYPE_ONCE))) &&
			(!(type.equals(TYPE_REPEATING))) &&
			(!(type.equals(TYPE_COMPLEX)))) {
			throw new IllegalArgumentException(type);
		}
		this.type = type;
	}
	public void setService(String service) {
		this.service = service;
	}
	public void setInputs(IData inputs) {
		this.inputs = inputs;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	public void setNoOverlap(String noOverlap) {
		// The check works like setType: null clears the flag, and any string other than exactly
		// "true" or "false" (for example "TRUE") throws and leaves the field unchanged.
		if ((noOverlap != null) &&
			(!(noOverlap.equals(TRUE))) &&
			(!(noOverlap.equals(FALSE)))) {
			throw new IllegalArgumentException(noOverlap);
		}
		this.noOverlap = noOverlap;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setStartTime(String stime) {
		this.startTime = stime;
	}
	public void setEndTime(String stime) {
		this.endTime = stime;
	}
	public void setStartDate(String sdate) {
		this.startDate = sdate;
	}
	public void setEndDate(String sdate) {
		this.endDate = sdate;
	}
	public void setMonths(String[] months) {
		this.months = months;
	}
	public void setDaysOfWeek(String[] dows) {
		this.daysOfWeek = dows;
	}
	public void setDaysOfMonth(String[] dom) {
		this.daysOfMonth = dom;
	}
	public void setHours(String[] hr) {
		this.hours = hr;
	}
	public void setMinutes(String[] min) {
		this.minutes = min;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();

		// A null type prints only a header line. Any non-null type that is neither "repeat" nor
		// "once" falls to the complex branch, which setType limits to "complex". Only the complex
		// output ends with a newline.
		if (getType() == null) {
			s.append("---( NULL Schedule )---" + "\n");
		} else if (getType().equals(TYPE_REPEATING)) {
			s.append("---( Repeating Schedule )---" + "\n");
			s.append("Delivery Svc: ").append(getService()).append("\n");
			s.append("Svc Inputs:   ").append((getInputs() == null ? "null" : getInputs().toString())).append("\n");
			s.append("Interval:     ").append(getInterval()).append("\n");
			s.append("No Overlap:   ").append(getNoOverlap());
		} else if (getType().equals(TYPE_ONCE)) {
			s.append("---( One-time Schedule )---" + "\n");
			s.append("Delivery Svc: ").append(getService()).append("\n");
			s.append("Svc Inputs:   ").append((getInputs() == null ? "null" : getInputs().toString())).append("\n");
			s.append("Date:         ").append(getDate()).append("\n");
			s.append("Time:         ").append(getTime());
		} else {
			// complex
			s.append("---( Complex Schedule )---" + "\n");
			s.append("Delivery Svc: ").append(getService()).append("\n");
			s.append("Svc Inputs:   ").append((getInputs() == null ? "null" : getInputs().toString())).append("\n");
			s.append("StartDate:    ").append(getStartDate()).append("\n");
			s.append("StartTime:    ").append(getStartTime()).append("\n");
			s.append("EndDate:      ").append(getEndDate()).append("\n");
			s.append("EndTime:      ").append(getEndTime()).append("\n");
			s.append("Months:       ").append(arrayToString(getMonths())).append("\n");
			s.append("Days of month:").append(arrayToString(getDaysOfMonth())).append("\n");
			s.append("Days of week: ").append(arrayToString(getDaysOfWeek())).append("\n");
			s.append("Hours:        ").append(arrayToString(getHours())).append("\n");
			s.append("Minutes:      ").append(arrayToString(getMinutes())).append("\n");
		}

		return s.toString();
	}

	private String arrayToString(String[] a) {
		// A null or empty array prints as "null", just as a missing scalar would. Otherwise each
		// element is followed by a comma and the last comma is cut off, so {"1","15"} builds
		// "1,15," and then returns "1,15".
		if ((a == null) || (a.length == 0)) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			sb.append(a[i]);
			sb.append(",");
		}
		// get rid of the last one
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Implementation of the IDataCodable interface.
	 */
	public synchronized IData getIData() {

		// Both this method and setIData are synchronized on the instance, so a whole encode or
		// decode is not interleaved with the other. The individual setters are not synchronized.
		IData     d;
		IDataCursor c;

		d = IDataFactory.create();
		c = d.getCursor();

		c.insertAfter("type",     getType());
		c.insertAfter("service",  getService());
		c.insertAfter("inputs",   getInputs());

		c.insertAfter("date",        getDate());
		c.insertAfter("time",        getTime());
		c.insertAfter("interval",    getInterval());
		// The key is "doNotOverlap" and not the field name, and setIData reads back the same key.
		c.insertAfter("doNotOverlap",getNoOverlap());
		c.insertAfter("startDate",   getStartDate());
		c.insertAfter("startTime",   getStartTime());
		c.insertAfter("endDate",     getEndDate());
		c.insertAfter("endTime",     getEndTime());
		c.insertAfter("months",      getMonths());
		c.insertAfter("daysOfMonth", getDaysOfMonth());
		c.insertAfter("daysOfWeek",  getDaysOfWeek());
		c.insertAfter("hours",       getHours());
		c.insertAfter("minutes",     getMinutes());
		// The cursor is only for writing and is released before the record is returned.
		c.destroy();

		return d;
	}

	/**
	 * Set object data from an IData instance.
	 */
	public synchronized void setIData(IData d) {
		IDataCursor c;

		// A null record throws NullPointerException here. Each lookup uses first(key), which
		// searches from the start, so key order in the input does not matter. Absent keys leave
		// the current field as it is rather than clearing it.
		c = d.getCursor();
		if (c.first("type")) {
			// A bad value under "type" or "doNotOverlap" throws IllegalArgumentException, and a
			// value of the wrong class throws ClassCastException from the cast. Any fields set
			// before that point keep their new values.
			setType((String)c.getValue());
		}
		if (c.first("service")) {
			setService((String)c.getValue());
		}
		if (c.first("inputs")) {
			setInputs((IData)c.getValue());
		}
		if (c.first("date")) {
			setDate((String)c.getValue());
		}
		if (c.first("time")) {
			setTime((String)c.getValue());
		}
		if (c.first("interval")) {
			setInterval((String)c.getValue());
		}
		if (c.first("doNotOverlap")) {
			setNoOverlap((String)c.getValue());
		}
		if (c.first("startDate")) {
			setStartDate((String)c.getValue());
		}
		if (c.first("startTime")) {
			setStartTime((String)c.getValue());
		}
		if (c.first("endDate")) {
			setEndDate((String)c.getValue());
		}
		if (c.first("endTime")) {
			setEndTime((String)c.getValue());
		}
		if (c.first("months")) {
			setMonths((String[])c.getValue());
		}
		if (c.first("daysOfMonth")) {
			setDaysOfMonth((String[])c.getValue());
		}
		if (c.first("daysOfWeek")) {
			setDaysOfWeek((String[])c.getValue());
		}
		if (c.first("hours")) {
			setHours((String[])c.getValue());
		}
		if (c.first("minutes")) {
			setMinutes((String[])c.getValue());
		}
		c.destroy();
	}

}
