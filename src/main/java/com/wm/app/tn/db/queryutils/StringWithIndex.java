/*
 * Acts as a cursor over a string for the search tokenizer, with a one-shot mark that reset rewinds
 * to and then clears.
 */
package com.wm.app.tn.db.queryutils;

class StringWithIndex
{
    String string;

    int index = 0;
    int length;
    int mark = -1;

    public StringWithIndex(String theString)
    {
        string = theString;
        // A null string gets length -1, so isDone is always true and getCurrentChar returns char
        // 0.
        if (string != null)
            length = string.length();
        else
            length = -1;
    }

    public char getCurrentChar()
    {
        char retval = 0;

        if (!isDone())
            retval = string.charAt(index);

        return (retval);
    }

    public void increment()
    {
        if (index >= 0)
            index++;
    }

    public boolean isDone()
    {
        if (index >= 0 && index < length)
            return (false);

        return (true);
    }

    public void mark()
    {
        if (index >= 0)
        {
            mark = index;
        }
    }

    public void reset()
    {
        if (mark != -1)
        {
            index = mark;
        }
        mark = -1;
    }
}
