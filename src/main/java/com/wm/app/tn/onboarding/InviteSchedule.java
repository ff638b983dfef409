package com.wm.app.tn.onboarding;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Holds one invitation schedule and converts it to and from IData. All values are kept as strings;
 * only type and noOverlap are checked on set.
 */
public class InviteSchedule implements IDataCodable
{
	// Predefined constants
	public static final String TYPE_REPEATING = "repeat";
	public static final String TYPE_COMPLEX   = "complex";
	public static final String TYPE_ONCE      = "once";
	public static final String TRUE 	      = "true";
	public static final String FALSE          = "false";	
	
	// Scheduler type
	private String type;
	
	// Invitation service to invoke
	private String service;
	
	// Invitation service inputs
	private IData inputs;
	
	// One-time:  run invitation on this date
	private String date;
	
	// One-time:  run invitation at this time
	private String time;

	// Run invitation every this many ms
	private String interval;
	
	// Don't allow interations to overlap
	private String noOverlap;
	
	// Start to run the schedule at this time/date
	private String startTime;
	private String startDate;
	
	// Stop running the schedule at this time/date
	private String endTime;
	private String endDate;

	// Repeat on these months
	private String[] months;
	
	// Repeat on these days of the month    1-31
	private String[] daysOfMonth;

	// Repeat on these days of the week     SUN,MON,TUE,WED,THU,FRI,SAT
	private String[] daysOfWeek;

	// Repeat at these hours of the day     0-23
	private String[] hours;
	
	// Repeat at these minutes of the hour  0-59
	private String[] minutes;


	// No-arg constructor
	public InviteSchedule()
	{
	}


	/**
	 * Return the type of scheduler (REPEAT, COMPLEX, ONCE)
	 * @return type of scheduler
	 */
	public String getType()
	{
		return type;
	}
	
	
	/**
	 * Return the full name of the service to execute to send the email invitation
	 * @return the full name of the service to execute to send the email invitation
	 */
	public String getService()
	{
		return service;
	}
	
	
	/**
	 * Return an IData instance containing the input values for the invitation service
	 * @return an IData instance containing input values for the invitation service
	 */
	public IData getInputs()
	{
		return inputs;
	}


	/**
	 * Run invitation every this many ms
	 * @return
	 */
	public String getInterval()
	{
		return interval;
	}
	
	
	/**
	 * Don't allow interations to overlap
	 * @return
	 */
	public String getNoOverlap()
	{
		return noOverlap;
	}


	/**
	 * One-time:  run invitation at this time
	 * @return
	 */
	public String getTime()
	{
		return time;
	}


	/**
	 * One-time:  run invitation on this date
	 * @return
	 */
	public String getDate()
	{
		return date;
	}


	/**
	 * Start running the schedule at this time
	 * @return
	 */
	public String getStartTime()
	{
		return startTime;
	}
	

	/**
	 * Start running the schedule on this date
	 * @return
	 */
	public String getStartDate()
	{
		return startDate;
	}
	

	/**
	 * Stop running the schedule at this time
	 * @return
	 */
	public String getEndTime()
	{
		return endTime;
	}
	
	
	/**
	 * Stop running the schedule on this date
	 * @return
	 */
	public String getEndDate()
	{
		return endDate;
	}
	

	/**
	 * Repeat on these months
	 * @return
	 */
	public String[] getMonths()
	{
		return months;
	}
	
	
	/**
	 * Repeat on these days of the week     SUN,MON,TUE,WED,THU,FRI,SAT
	 * @return
	 */
	public String[] getDaysOfWeek()
	{
		return daysOfWeek;
	}
	
	
	/**
	 * Repeat on these days of the month    1-31
	 * @return
	 */
	public String[] getDaysOfMonth()
	{
		return daysOfMonth;
	}
	
	
	/**
	 * Repeat at these hours of the day     0-23
	 * @return
	 */
	public String[] getHours()
	{
		return hours;
	}
	
	
	/**
	 * Repeat at these minutes of the hour  0-59
	 * @return
	 */
	public String[] getMinutes()
	{
		return minutes;
	}
	
	
	/**
	 * Set the type of scheduler (REPEAT, COMPLEX, ONCE)
	 * @param type
	 */
	public void setType(String type)
	{
		// Null is accepted and clears the type, so a schedule can be reset or decoded without a
		// type.
		if (type != null)
		{
			// Only the three TYPE_ constants are allowed, compared case-sensitively; "REPEAT" or
			// "Once" throws.
			if (!type.equals(TYPE_ONCE) && 
			    !type.equals(TYPE_REPEATING) &&
			    !type.equals(TYPE_COMPLEX))
			{
				throw new IllegalArgumentException(type);
			}
		}
		
		this.type = type;
	}


	/**
	 * Set the full name of the service to execute to send the email invitation
	 * @param service
	 */
	public void setService(String service)
	{
		this.service = service;
	}
	
	
	/**
	 * Set the IData instance containing the input values for the invitation service
	 * @param inputs
	 */
	public void setInputs(IData inputs)
	{
		this.inputs = inputs;
	}


	/**
	 * Run invitation every this many milliseconds (number)
	 * @param interval
	 */
	public void setInterval(String interval)
	{
		this.interval = interval;
	}
	
	
	/**
	 * Don't allow interations to overlap
	 * @param noOverlap
	 */
	public void setNoOverlap(String noOverlap)
	{
		if (noOverlap != null)
		{
			// Only the exact strings "true" and "false" pass; "TRUE" or "yes" throws, while null
			// is stored as is.
			if (!noOverlap.equals(TRUE) && 
			    !noOverlap.equals(FALSE))
			{
				throw new IllegalArgumentException(noOverlap);
			}
		}
		
		this.noOverlap = noOverlap;
	}


	/**
	 * One-time:  run invitation at this time (HH:MM:SS)
	 * @param time
	 */
	public void setTime(String time)
	{
		this.time = time;
	}

	
	/**
	 * One-time:  run invitation on this date (YYYY/MM/DD)
	 * @param date
	 */
	public void setDate(String date)
	{
		this.date = date;
	}

	
	/**
	 * Start running the schedule at this time
	 * @param startTime
	 */
	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}
	
	
	/**
	 * Stop running the schedule at this time
	 * @param endTime
	 */
	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	
	/**
	 * Start running the schedule on this date
	 * @param startDate
	 */
	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}
	
	
	/**
	 * Stop running the schedule on this date
	 * @param endDate
	 */
	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}


	/**
	 * Repeat on these months
	 * @param months
	 */
	public void setMonths(String[] months)
	{
		this.months = months;
	}
	
	
	/**
	 * Repeat on these days of the week (SUN,MON,TUE,WED,THU,FRI,SAT)
	 * @param daysOfWeek
	 */
	public void setDaysOfWeek(String[] daysOfWeek)
	{
		this.daysOfWeek = daysOfWeek;
	}
	
	
	/**
	 * Repeat on these days of the month (1-31)
	 * @param daysOfMonth
	 */
	public void setDaysOfMonth(String[] daysOfMonth)
	{
		this.daysOfMonth = daysOfMonth;
	}


	/**
	 * Repeat at these hours of the day (0-23)
	 * @param hours
	 */
	public void setHours(String[] hours)
	{
		this.hours = hours;
	}
	
	
	/**
	 * Repeat at these minutes of the hour (0-59)
	 * @param minutes
	 */
	public void setMinutes(String[] minutes)
	{
		this.minutes = minutes;
	}


	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		// A null type prints only the header line, with no fields.
		if (getType() == null)
		{
			s.append("---( NULL Schedule )---\n");
		}
		else if (getType().equals(TYPE_REPEATING))
		{
			s.append("---( Repeating Schedule )---\n");
			s.append("Invitation Svc: ").append(getService()).append("\n");
			s.append("Svc Inputs:   ").append(getInputs() == null ? "null" : getInputs().toString()).append("\n");
			s.append("Interval:     ").append(getInterval()).append("\n");
			s.append("No Overlap:   ").append(getNoOverlap());
		}
		else if (getType().equals(TYPE_ONCE))
		{
			s.append("---( One-time Schedule )---\n");
			s.append("Invitation Svc: ").append(getService()).append("\n");
			s.append("Svc Inputs:   ").append(getInputs() == null ? "null" : getInputs().toString()).append("\n");
			s.append("Date:         ").append(getDate()).append("\n");
			s.append("Time:         ").append(getTime());
		}
		else 
		{
			s.append("---( Complex Schedule )---\n");
			s.append("Invitation Svc: ").append(getService()).append("\n");
			s.append("Svc Inputs:   ").append(getInputs() == null ? "null" : getInputs().toString()).append("\n");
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
	
	
	private String arrayToString(String[] a)
	{
		// Null and empty arrays print the same "null", so the two cannot be told apart in the
		// output.
		if (a == null || a.length == 0)
		{
			return "null";
		}
		
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<a.length; i++)
		{
			sb.append(a[i]);
			sb.append(",");
		}
		
		// Drops the trailing comma. Example: {"1","15"} builds "1,15," and becomes "1,15". The
		// array is never empty here, because that case returned above.
		sb.setLength(sb.length() - 1);
	
		return sb.toString();
	}
	
	
	// Implementation of IDataCodable to marshal/unmarshal to/from IData
	public synchronized IData getIData()
	{
		IData     d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		
		c.insertAfter("type",        getType());
		c.insertAfter("service",     getService());
		c.insertAfter("inputs",      getInputs());
		c.insertAfter("date",        getDate());
		c.insertAfter("time",        getTime());
		c.insertAfter("interval",    getInterval());
		c.insertAfter("doNotOverlap",  getNoOverlap());
		c.insertAfter("startDate",   getStartDate());
		c.insertAfter("startTime",   getStartTime());
		c.insertAfter("endDate",     getEndDate());
		c.insertAfter("endTime",     getEndTime());
		c.insertAfter("months",      getMonths());
		c.insertAfter("daysOfMonth", getDaysOfMonth());
		c.insertAfter("daysOfWeek",  getDaysOfWeek());
		c.insertAfter("hours",       getHours());
		c.insertAfter("minutes",     getMinutes());
		
		c.destroy();
		
		return d;
	}
	
	
	/**
	 * Only keys that are present are applied; missing keys leave the current values alone. Values
	 * go through the setters, so a bad type or doNotOverlap throws IllegalArgumentException part
	 * way through, with the earlier fields already set. The casts throw ClassCastException if a
	 * value has a different class.
	 */
	public synchronized void setIData(IData d)
	{
		IDataCursor c = d.getCursor();
		
		if (c.first("type"))        setType(          (String) c.getValue());
		if (c.first("service"))     setService(       (String) c.getValue());
		if (c.first("inputs"))      setInputs(          (IData) c.getValue());
		if (c.first("date"))        setDate(          (String) c.getValue());
		if (c.first("time"))        setTime(          (String) c.getValue());
		if (c.first("interval"))    setInterval(      (String) c.getValue());
		if (c.first("doNotOverlap")) setNoOverlap(     (String) c.getValue());
		if (c.first("startDate"))   setStartDate(     (String) c.getValue());
		if (c.first("startTime"))   setStartTime(     (String) c.getValue());
		if (c.first("endDate"))     setEndDate(       (String) c.getValue());
		if (c.first("endTime"))     setEndTime(       (String) c.getValue());
		if (c.first("months"))      setMonths(        (String[]) c.getValue());
		if (c.first("daysOfMonth")) setDaysOfMonth(   (String[]) c.getValue());
		if (c.first("daysOfWeek"))  setDaysOfWeek(    (String[]) c.getValue());
		if (c.first("hours"))       setHours(         (String[]) c.getValue());
		if (c.first("minutes"))     setMinutes(       (String[]) c.getValue());
		
		c.destroy();
	}
}
