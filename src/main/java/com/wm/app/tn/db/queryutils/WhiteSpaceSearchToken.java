/*
 * Skips a run of whitespace between words and always returns null, so tokenize adds nothing for
 * it. Because canConsume found whitespace, at least one character is skipped.
 */
package com.wm.app.tn.db.queryutils;

class WhiteSpaceSearchToken implements SearchToken
{
    public boolean canConsume(StringWithIndex string)
    {
        boolean retval = false;

        char c = string.getCurrentChar();

        if (Character.isWhitespace(c))
        {
            retval = true;
        }

        return (retval);
    }

    public String consume(StringWithIndex string)
    {
        String retval = null;
        while (!string.isDone())
        {
            char c = string.getCurrentChar();

            if (!Character.isWhitespace(c))
                break;

            string.increment();
        }
        return (retval);
    }
}
