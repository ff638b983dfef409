package com.wm.app.tn.delivery;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * This class is used to represent partner delivery queues.
 */
public class DeliveryQueue implements IDataCodable
{
    /** queue types */
    public static final String TYPE_PUBLIC  = "public";
    public static final String TYPE_PRIVATE = "private";

    /** queue states */
    public static final String STATE_ENABLED    = "enabled";
    public static final String STATE_SUSPENDED  = "suspended";
    public static final String STATE_DRAINING   = "draining";
    public static final String STATE_DISABLED   = "disabled";

    private String name;
    private String type;    // public or private
    private String state;   // enabled, suspended, etc
    private DeliverySchedule schedule;
    private String partnerDisplayName; // display name of the partner

	/**
	 * Creates a DeliveryQueue with null type
	 */
    public DeliveryQueue()
    {
		// A queue built this way has no type until setQueueType is called.
		this(null);
    }

    public DeliveryQueue(String type)
    {
        this.type = type;
    }

    public String getQueueName()
    {
        return name;
    }

    public String getQueueType()
    {
        return type;
    }

    public String getState()
    {
        return state;
    }

    public DeliverySchedule getSchedule()
    {
        return schedule;
    }

    public String getPartnerDisplayName()
    {
        return partnerDisplayName;
    }

    /**
     * @return Returns true if this queue is enabled
     */
    public boolean isEnabled()
    {
        return(STATE_ENABLED.equalsIgnoreCase(state));
    }

    /**
     * @return Returns true if this queue is suspended
     */
    public boolean isSuspended()
    {
        return(STATE_SUSPENDED.equalsIgnoreCase(state));
    }

    /**
     * @return Returns true if this queue is draining
     */
    public boolean isDraining()
    {
        return(STATE_DRAINING.equalsIgnoreCase(state));
    }

    /**
     * @return Returns true if this queue is disabled
     */
    public boolean isDisabled()
    {
        return(STATE_DISABLED.equalsIgnoreCase(state));
    }

    public void setQueueName(String name)
    {
        if(name == null || name.trim().length() == 0)
            throw new IllegalArgumentException(name);
        this.name = name;
    }

    public void setQueueType(String type)
    {
        // Type is checked case-sensitively, unlike state, which accepts any case.
        if(type == null || (type.equals(TYPE_PUBLIC) == false && type.equals(TYPE_PRIVATE) == false))
            throw new IllegalArgumentException(type);
        this.type = type;
    }

    public void setState(String state)
    {
        if(state == null ||
           (state.equalsIgnoreCase(STATE_ENABLED) == false &&
            state.equalsIgnoreCase(STATE_SUSPENDED) == false &&
            state.equalsIgnoreCase(STATE_DRAINING) == false &&
            state.equalsIgnoreCase(STATE_DISABLED) == false))
        {
            throw new IllegalArgumentException(state);
        }

        // Stored lower-cased, so getState returns a canonical value whatever case was passed in.
        this.state = state.toLowerCase();
    }

    /**
     * Sets the schedule associated with this queue.  Queues can exist
     * without a schedule.
     * @param schedule the delivery schedule for this queue
     */
    public void setSchedule(DeliverySchedule schedule)
    {
        this.schedule = schedule;
    }

    /**
     * Sets the partner display name
     * @param name the display name of the partner
     */
    public void setPartnerDisplayName(String name)
    {
        this.partnerDisplayName = name;
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append("\n---( Queue )---\n");
        s.append("Queue Name:  ").append(getQueueName()).append("\n");
        s.append("Queue Type:  ").append(getQueueType()).append("\n");
        s.append("Queue State: ").append(getState()).append("\n");

		// schedule may not be set
        if(schedule != null)
            s.append(schedule.toString());

        return s.toString();
    }

    /**
     * @return an <code>IData</code> representation of this queue.  Derived classes
     * should call the super class as well.
     */
    public synchronized IData getIData()
    {
        IData d = IDataFactory.create();

        ValuesEmulator.put(d, "name", getQueueName());
        ValuesEmulator.put(d, "type", getQueueType());
        ValuesEmulator.put(d, "state", getState());

        // The schedule is optional; when absent no "schedule" key is written.
        if(schedule != null)
            ValuesEmulator.put(d, "schedule", getSchedule().getIData());

        ValuesEmulator.put(d, "partnerDisplayName", getPartnerDisplayName());

        return(d);
    }

    /**
     * Unpacks an IData object to populate member variables
     * @param d the <code>IData</code> to unpack
     */
    public synchronized void setIData(IData d)
    {
        if(d == null)
            return;

        // The setters throw IllegalArgumentException when name, type or state is missing or not a
        // known value, which can leave the queue partly updated.
        setQueueName(ValuesEmulator.getString(d, "name"));
		setQueueType(ValuesEmulator.getString(d, "type"));
        setState(ValuesEmulator.getString(d, "state"));

        IData s = (IData)ValuesEmulator.get(d, "schedule");

        if(s != null)
        {
            DeliverySchedule sched = new DeliverySchedule();
            sched.setIData(s);
            setSchedule(sched);
        }
        else
            setSchedule(null);

        setPartnerDisplayName(ValuesEmulator.getString(d, "partnerDisplayName"));
    }
}
