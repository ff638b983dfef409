/*
 * Describes a SQL FROM clause in two fixed slots. Slot 0 holds the base table as {table, alias}.
 * Slot 1 holds a list of joins, each {type, table, alias, on}, with type being a string such as
 * the J_ constants.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.util.TNFixedData;
import com.wm.util.List;

import java.util.Enumeration;

public class TableExpression extends TNFixedData
{
    public static final String J_INNER       = "INNER";
    public static final String J_LEFT_OUTER  = "LEFT OUTER";
    public static final String J_RIGHT_OUTER = "RIGHT OUTER";
    public static final String J_FULL_OUTER  = "FULL OUTER";

    public TableExpression ()
    {
        super(new Object[][] {
            { "base"   , null },
            { "rights" , new List()   }
        });
    }

    public void setBaseTable (String table, String alias)
    {
        set(0, new String[] { table, alias });
    }

    public String[] getBaseTable ()
    {
        // Returns null until setBaseTable is called, because the schema starts slot 0 as null.
        return (String[])get(0);
    }

    public void addJoin (String type, String table, String alias, String on)
    {
        addJoin(new String[] { type, table, alias, on });
    }

    public void addJoin (String[] join)
    {
        ((List)get(1)).addElement(join);
    }

    public Enumeration getJoins ()
    {
        List l = (List)get(1);
        // An empty join list yields null rather than an empty enumeration, so callers must check
        // for null before iterating.
        return (l == null || l.size() == 0) ? null : l.elements();
    }
}
