/*
 * Reads a bare search word up to the next whitespace or double quote and rewrites it as a LIKE
 * pattern. '*' becomes the '%' wildcard, letters are upper-cased except on DB2, and digits stay.
 * Any other character becomes the single-character wildcard '_'. For example, outside DB2, ab-c*
 * becomes AB_C%.
 */
package com.wm.app.tn.db.queryutils;

import com.wm.app.tn.db.Datastore;

class DefaultSearchToken implements SearchToken
{
    public boolean canConsume(StringWithIndex string)
    {
        boolean retval = false;

        char c = string.getCurrentChar();
        if(!isTokenEndChar(c))
            retval = true;

        return(retval);
    }

    public String consume(StringWithIndex string)
    {
        String retval = null;

        StringBuffer buffer = new StringBuffer();

        while(!string.isDone())
        {
            char c = string.getCurrentChar();

            if(isTokenEndChar(c))
                break;

            string.increment();

            buffer.append(cleanChar(c));
        }

        if(buffer.length() > 0)
            retval = buffer.toString();

        // A token made only of '%' (a lone '*') would match any value once wrapped in %...%, so it
        // is dropped as null.
        if("%".equals(retval))
            retval = null;

        if(retval != null)
            retval = retval.trim();        

        return(retval);
    }

    private char cleanChar(char c)
    {
        if(c == '*')
            c = '%';
        else if(Character.isLetter(c))
        {
            // database type 4 compares case-sensitively without upper-casing
            if (Datastore.DBTYPE != Datastore.DBTYPE_DB2)
                c = Character.toUpperCase(c);
        }
        else if(Character.isDigit(c) || Character.isWhitespace(c))
            ; // Allow it.
        else
            c = '_';
        
        return(c);
    }

    private boolean isTokenEndChar(char c)
    {
        boolean retval = false;

        if(Character.isWhitespace(c) || c == '"' )
        {
            retval = true;
        }

        return(retval);
    }

}
