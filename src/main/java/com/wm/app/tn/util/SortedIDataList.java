package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.List;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;

import java.util.Enumeration;

/**
 * SortedIDataList is a simple way to sort a list of documents.
 *
 * It is similar in spirit to List, so that addElement(), elementAt(),
 * removeAllElements(), elements(), etc. work in a similar fashion.
 * It adds a sort key name for IDatas, and optionally a second sort key.
 */

public class SortedIDataList extends List {


    /**
     * Primary sort key name; each element's string value under this key decides the order.
     */
    String skey;
    /**
     * Optional secondary key name, consulted only when primary values are equal; null means no
     * tie-break.
     */
    String skey2;



    /**
     * Create a List, sort by the value in the IData using the only key
     *
     * @param  skey  attribute name to sort by
     */

    public SortedIDataList (String skey) {
        super();

        this.skey = skey;
        this.skey2 = null;
    }



    /**
     * Add a second attribute, so the sort can be secondary to the first
     *
     * @param  skey2  attribute name to sort by
     */

    public void addSecondSortKey (String skey2) {
        this.skey2 = skey2;
    }



    /**
     * Returns the IData at the specified index.  This is simply a wrapper for
     * elementAt(), with the results cast to an IData.
     *
     * @param index the specified index
     *
     * @return the IData
     *
     * @exception java.lang.ArrayIndexOutOfBoundsException
     */

    public final IData idataAt(int index) {
        return((IData)elementAt(index));
    }



    /**
     * Adds every element of the enumeration in order; a null enumeration adds nothing.
     */
    public void addElements (Enumeration e) {
        if (e != null)
            while (e.hasMoreElements())
                addElement(e.nextElement());
    }



    /**
     * Returns a new array of all elements in sort order; empty list gives a zero-length array and
     * one element is returned without sorting.
     */
    public IData[] getSortedList () {
        int sz = size();

        if (sz == 0)
            return new IData[0];
        if (sz == 1)
            return new IData[] { idataAt(0) };
        else {
            IData[] list = new IData[sz];
            getSortedList(list);

            return list;
        }
    }



    // Fills the given array with the elements ordered by the sort keys.
    public void getSortedList (IData[] list) {
        // The caller's array must hold at least size() entries or an
        // ArrayIndexOutOfBoundsException follows; extra slots are left untouched.
        int sz = size();

        if (sz == 0)
            return;
        if (sz == 1) {
            list[0] = idataAt(0);
            return;
        }
        else {
            // Sort keys are read once per element here rather than on every comparison.
            Sortable[] u_list = new IDSortable[sz];
            for (int i = 0; i < sz; i++)
                u_list[i] = new IDSortable(idataAt(i),skey,skey2);

            Sortable[] s_list = (Sortable[])QuickSort.sort(u_list);
            for (int i = 0; i < sz; i++)
                list[i] = ((IDSortable)s_list[i]).getValue();
        }
    }







    /**
     * Wraps one IData with its key values taken at construction, so later changes to the IData do
     * not affect its position.
     */
    class IDSortable implements Sortable {

        IData value;
        String skeyval;
        String skeyval2;


        public IDSortable (IData value, String skey, String skey2) {
            this.value = value;
            skeyval = ValuesEmulator.getString(value,skey);
            // A missing primary key is treated as the empty string, which sorts before any
            // non-empty value.
            if (skeyval == null)
                skeyval = "";
            // skeyval2 stays null when no second key is set, and compare() uses that null to skip
            // the tie-break.
            if (skey2 != null) {
                skeyval2 = ValuesEmulator.getString(value,skey2);
                if (skeyval2 == null)
                    skeyval2 = "";
            }
        }



        /**
         * Both sides are built with the same skey2, so skeyval2 is either null on both or set on
         * both; the reverse and column arguments are ignored.
         */
        public int compare (Sortable compareTo, boolean reverse, int column) {
            IDSortable s = (IDSortable)compareTo;
            int i_ct = skeyval.compareTo(s.skeyval);
            if (i_ct == 0 && skeyval2 != null)
                i_ct = skeyval2.compareTo(s.skeyval2);
            return i_ct;
        }



        public IData getValue () {
            return value;
        }



    }






    /**
     * Sorts five documents by "skey"; the output should list key1, key2, key3, key4, key9.
     */
    public static void main (String args[]) {

        SortedIDataList l = new SortedIDataList("skey");
        String[] k = { "key1", "key3", "key2", "key9", "key4" };
        String[] v = { "val1", "val3", "val2", "val9", "val4" };
        for (int i = 0; i < k.length; i++)
            l.addElement(IDataFactory.create(new Object[][] {
                {"skey",k[i]},
                {"sval",v[i]}
            }));
        System.err.println(l);
        IData[] l2 = l.getSortedList();
        for (int i = 0; i < l2.length; i++)
            System.err.println(l2[i]);
    }


}
