package com.wm.app.tn.route;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Ordered list of rules.
 *
 * 
 */

public class RoutingRuleList extends Vector implements IDataCodable {
    /** Option for {@link #moveElement moveElement} */
    public static final int MOVE_FIRST = -10;
    /** Option for {@link #moveElement moveElement} */
    public static final int MOVE_LAST  = -20;
    /** Option for {@link #moveElement moveElement} */
    public static final int MOVE_DOWN  = -40;
    /** Option for {@link #moveElement moveElement} */
    public static final int MOVE_UP    = -30;


    public RoutingRuleList() {
        super ();
    }


    /**
     * Move a rule.
     *
     * @param oldx current index of the rule
     * @param newx new index for the rule, or one of
     *             {@link #MOVE_FIRST MOVE_FIRST},
     *             {@link #MOVE_LAST MOVE_LAST},
     *             {@link #MOVE_UP MOVE_UP},
     *             {@link #MOVE_DOWN MOVE_DOWN}
     *
     */
    public void moveElement(int oldx, int newx) {
        // The rule is removed before the target is worked out, so newx and the MOVE_* offsets
        // index the shortened list. For [A,B,C], moveElement(0, MOVE_DOWN) removes A to give
        // [B,C], then inserts at 1 to give [B,A,C]. The MOVE_* options are negative so they cannot
        // clash with a real index. MOVE_UP on the first rule or MOVE_DOWN on the last is rejected
        // before anything is removed.
        if ((newx == MOVE_UP && oldx == 0) || (newx == MOVE_DOWN && oldx == size() - 1))
            throw new IndexOutOfBoundsException(Integer.toString(newx == MOVE_UP ? oldx - 1 : oldx + 1));
        RoutingRule r = getRule(oldx);
        removeElementAt(oldx);
        if (newx == MOVE_LAST) {
            // After the removal, appending places the rule last without any index arithmetic.
            addElement(r);
            return;
        } else if (newx == MOVE_DOWN) {
            newx = oldx + 1;
        } else if (newx == MOVE_UP) {
            newx = oldx - 1;
        } else if (newx == MOVE_FIRST) {
            newx = 0;
        }
        insertElementAt(r, newx);
    }


    /**
     * Get the index of the first matching rule.
     *
     * @param idx start looking at this rule
     * @param doc get rules for this document
     * @param me get rules from this context
     * @param atts the messageAttributes field of a local store row, if caller has it.
     *    When present, the per-rule debug logging is skipped.
     * @return index of matching rule, or -1
     *
     */
    public int getMatchFrom(int idx, BizDocEnvelope doc, String me, Hashtable atts) {
        // Rules are checked in list order from idx, so list order sets rule priority.
        for (int i = idx; i < size(); i++) {
            RoutingRule r = getRule(i);
            // A non-null atts only turns off logging here; it is still passed to matches.
            if (atts == null) {
                SystemLog2.log(7, 5, 4042, r.getName());
            }

            /*
             * Do not include disabled rules.
             */
            if (r.isDisabled()) {
                if (atts == null) {
                    SystemLog2.log(7, 5, 4108, r.getName());
                }
                continue;
            }
            if (r.matches(me, doc, atts))  {
                if (atts == null) {
                    SystemLog2.log(7, 5, 4091, r.getName());
                }
                return i;
            }
        }


        return -1;
    }


    /**
     * Get the ids of all matching rules.
     *
     * @param doc get rules for this document
     * @param me get rules from this context
     * @param atts the messageAttributes field of a local store row, if caller has it.
     *    When present, the per-rule debug logging is skipped.
     * @return ids for all matching rules
     *
     */
    public String[] getAllMatches(BizDocEnvelope doc, String me, Hashtable atts)  {
        int idx = getMatchFrom(0, doc, me, atts);
        // No match gives null, never an empty array, so callers must check for null.
        if (idx < 0) return null;

        Vector v = new Vector();
        // Each search resumes one past the last hit, so every rule is checked at most once and
        // results keep list order.
        while (idx >= 0) {
            v.addElement(getRule(idx).getID());
            idx = getMatchFrom(idx+1, doc, me, atts);
        }
        String[] ary = null;
        if (v.size() > 0) {
            ary = new String[v.size()];
            v.toArray(ary);
        }
        return ary;
    }


    /**
    * Returns the rule at the specified position in this list.
    *
    * @param i the index.
    *
    */
    public RoutingRule getRule(int i) {
        return (RoutingRule)elementAt(i);
    }


    /**
     * Return an array of all rules in order.
     *
     */
    public synchronized RoutingRule[] list() {
        RoutingRule[] ary = new RoutingRule[size()];
        for (int i = 0; i < ary.length; i++) {
            ary[i] = getRule(i);
        }
        return ary;
    }


    // Whether the list contains a rule with this name
    // Returns true if a rule is found with the same name
    public boolean containsRuleName(String name) {
      // A null name never matches. Rules or names that are null are skipped, and names are
      // compared with I18NUtil.isEqual.
      if (name == null)
        return false;

      Enumeration e = elements();
      while (e.hasMoreElements()) {
        RoutingRule r = (RoutingRule)e.nextElement();
        if (r != null) {
          String n = r.getName();
          if (n != null) {
            if (I18NUtil.isEqual(name, n))
              return true;
          }
        }
      }
      return false;
    }

    // Whether the list contains a rule with this name
    // Returns true if a rule is found with the same name
    // that does not have the specified ID.
    // This is used for checking name changes of an existing rule.
    public boolean containsRuleName(String name, String ruleID) {
      if (name == null)
        return false;

      Enumeration e = elements();
      while (e.hasMoreElements()) {
        RoutingRule r = (RoutingRule)e.nextElement();
        if (r != null) {
          String n = r.getName();
          if (n != null) {
            // A rule whose ID equals ruleID, ignoring case, does not count, so a rule may keep its
            // own name. A null ruleID excludes no rule, so any name match returns true.
            if (I18NUtil.isEqual(name, n) && !r.getID().equalsIgnoreCase(ruleID))
              return true;
          }
        }
      }
      return false;
    } 
    //--------------------------------  IDataCodable interface ----------------------------

    /**
     * Populate an IData based on the contents of the
     * RoutingRuleList.
     * <P>Required by the IDataCodable interface.</P>
     */
    public synchronized IData getIData() {
        // The elements are copied into a separate Vector, so later changes to this list do not
        // alter the encoded contents. The rules themselves are shared, not copied.
        Vector contents = new Vector();
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            contents.addElement(e.nextElement());
        }
        IData data = IDataFactory.create(1);
        ValuesEmulator.put(data,"contents", contents);
        return data;
    }

    /**
     * Populate the RoutingRuleList based on the contents of the
     * specified IData.
     * <P>Required by the IDataCodable interface.</P>
     */
    @SuppressWarnings("unchecked")
    public synchronized void setIData(IData data) {
        // The list is cleared first, so missing or null "contents" leaves it empty rather than
        // keeping old rules.
        removeAllElements();
        Vector l = (Vector)ValuesEmulator.get(data,"contents");
        if (l != null) {
            Enumeration e = l.elements();
            while (e.hasMoreElements()) {
                addElement(e.nextElement());
            }
        }
    }

}
