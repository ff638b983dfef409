/*
 * Turns a free-text search string into a SQL condition. tokenize walks the string with a
 * StringWithIndex. For each piece, the whitespace token is tried first, then the quoted token,
 * then the default token, and only non-blank results are kept. getGenericSearchSQL then requires
 * every token to appear in at least one of the given fields: tokens are joined with AND, fields
 * with OR, and each test is LIKE '%token%'.
 */
package com.wm.app.tn.db.queryutils;

import com.wm.app.tn.db.Datastore;

import java.util.LinkedList;
import java.util.List;

public class GenericSearchParser
{
    /**
     * These are tried in order, and DEFAULT_SEARCH_TOKEN takes whatever neither claims, that is,
     * any character that is not whitespace or a double quote.
     */
    private static SearchToken[] SEARCH_TOKENS = 
    {
        new WhiteSpaceSearchToken(),
        new QuotedSearchToken()
    };

    private static SearchToken DEFAULT_SEARCH_TOKEN = new DefaultSearchToken();

    public static String getGenericSearchSQL( String searchString, String[] fieldNames)
    {
        String[] tokens = tokenize(searchString);
        
        return(getGenericSearchSQL(tokens, fieldNames));
    }

    public static String getGenericSearchSQL( String[] tokens, String[] fieldNames)
    {
        String retval = null;
        StringBuffer buffer = new StringBuffer();
        
        // Returns null when there are no tokens or no field names; field names are appended
        // unchanged. Example outside DB2, with tokens {AB} and fields {x, y}: ( ( upper(x) LIKE
        // upper('%AB%') OR upper(y) LIKE upper('%AB%') ) ).
        if (tokens != null && fieldNames != null && fieldNames.length > 0)
        {
            buffer.append("( ");
            for (int i = 0; i < tokens.length; i++)
            {
                if (i != 0)
                    buffer.append(" AND ");
                buffer.append("( ");
                // escape quotes so the token stays inside the SQL literal
                String token = tokens[i] == null ? null : tokens[i].replace("'", "''");
                for (int j = 0; j < fieldNames.length; j++)
                {
                    if (j != 0)
                        buffer.append(" OR ");
		    	    // On DB2, the column and token are compared as typed, which matches
		    	    // DefaultSearchToken skipping upper-casing there.
		    	    if (Datastore.DBTYPE != Datastore.DBTYPE_DB2)
		                buffer.append("upper(").append(fieldNames[j]).append(") LIKE upper('%")
				              .append(token).append("%')");
				    else 
		                buffer.append(fieldNames[j]).append(" LIKE '%")
				              .append(token).append("%'");
                }
                buffer.append(" )");
            }
            buffer.append(" )");
            retval = buffer.toString();
        }
        return(retval);       
    }
    
    public static String[] tokenize(String searchString)
    {
        String[] retval = null;
        
        if(searchString != null)
        {
            List tokens = new LinkedList();

            StringWithIndex reader = new StringWithIndex(searchString);

            // Each pass advances the reader by at least one character, which ends the loop. The
            // chosen token, or the fallback, always takes the current character. An unclosed quote
            // still resets to just past the quote.
            while ( !reader.isDone() )
            {
                SearchToken parser = null;

                for ( int i = 0; i < SEARCH_TOKENS.length; i++ )
                {
                    if (SEARCH_TOKENS[i].canConsume(reader))
                    {
                        parser = SEARCH_TOKENS[i];
                        break;
                    }
                }

                if (parser == null)
                    parser = DEFAULT_SEARCH_TOKEN;

                String token = parser.consume(reader);

                if(token != null && token.trim().length() > 0)
                {
                    tokens.add(token);
                }
            }

            int size = tokens.size();
            // When no usable tokens are found, the result is null rather than an empty array, and
            // getGenericSearchSQL turns that into a null condition.
            if (size > 0)
            {
                retval = new String[size];
                tokens.toArray(retval);
            }
        }

        return(retval);        
    }
}
