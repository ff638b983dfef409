/*
 * Reads a double-quoted phrase as one token and consumes the closing quote. Inner spaces, digits,
 * letters as typed and '*' are kept, and any other character becomes '_'.
 */
package com.wm.app.tn.db.queryutils;

class QuotedSearchToken implements SearchToken
{
    public boolean canConsume(StringWithIndex string)
    {
        boolean retval = false;

        char c = string.getCurrentChar();

        if(c == '"')
        {
            retval = true;
        }

        return (retval);
    }

    public String consume(StringWithIndex string)
    {
        String retval = null;

        string.increment();
        // The mark sits just after the opening quote. If no closing quote follows, reset returns
        // there, so only the opening quote is skipped and the rest is tokenized normally.
        string.mark();

        StringBuffer buffer = new StringBuffer();
        boolean foundEnd = false;
        while (!string.isDone())
        {
            char c = string.getCurrentChar();
            string.increment();

            if (c == '"')
            {
                foundEnd = true;
                // Empty quotes yield null, which tokenize discards.
                if (buffer.length() > 0)
                    retval = buffer.toString();
                break;
            }
            else
            {
                buffer.append(cleanChar(c));
            }
        }

        if(!foundEnd)
        {
            string.reset();
        }

        return(retval);
    }

    private char cleanChar(char c)
    {
        if(!(c == '*' || Character.isLetter(c) || Character.isWhitespace(c) || Character.isDigit(c)))
            c = '_';

        return(c);
    }
}
