package com.wm.app.tn.db;

import com.wm.app.tn.route.RoutingRuleStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class converts the timestamps (document as well as last modified) in the following
 * database tables to GMT - BizDoc,BizDocAttributeDef,BizDocTypeDef,ActivityLog,EDITracking,EDIStatus.
 *
 * The current db timestamps are read in the time zone given on the command line.
 */
public class NormalizeTimeStamp
{

  private static java.sql.Timestamp date2_ts = null;
  private static java.sql.Timestamp date1_ts = null;
  public static final String DATE_READ_FORMAT  = "yyyy-MM-dd HH:mm:ss.SSS";
  public static final String DATE_WRITE_FORMAT = "dd-MMM-yy HH:mm:ss.SSS";
  private static String localTZ = null;  // should have a value like  (GMT+10:30)


  /**
    * Switch on whether we are going to commit new timestamp values to db or not.
    * Else set to false
    */
  private static boolean write;


  /**
    * Switch on whether we want to see the new values dumped in sysout
    */
  private static boolean debug;


  /**
    * Main - We will take the IS installation dir path, date1, date2 and the
    * time zone of the stored timestamps, for ex. - "GMT+10:30", "GMT-07:30".
    * TimeZone.getTimeZone() method takes timezone in this format.
    */
   public static void main(String[] args)
   {
	   // Accepts four or five arguments; the fifth, "Write", is optional and any other value
	   // leaves the run read-only.
	   if(args.length < 4 || args.length > 5)
    	{
    		System.err.println("\n\nUsage: java com.wm.app.tn.db.NormalzeTimeStamp <ISInstallationLocation>" +
    				  " <date1 dd-MMM-YY> <Docs' present TimeZone> <date2 dd-MMM-YY> <Write>" +
    				  "\n\nWhere date1 and date2 determines the window of timestamps to be converted to GMT." +
    				  "For ex. java com.wm.app.tn.db.NormalizeTimeStamp ISLocation  22-Jul-08 GMT+10:30 22-Aug-08 Write" +
    				  "\n\nIf \"Write\" is specified then new timestamps will be written to \nthe database otherwise it doesn't. " +
  				      "This is an optional field." );

            System.exit(0);
    	}

       Date date2=null,
            date1=null;

        try
        {
        	// Get the IS timezone
        	System.out.println("IS home is: " + args[0]);
        	// Parsed later by TimeZone.getTimeZone, which falls back to GMT for an unrecognized
        	// ID, so a typo here silently means no shift.
        	localTZ = args[2] ; // user has to input it in above format  - "GMT+10:30" etc.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy",Locale.getDefault());


            // convert date Strings to java.sql.Timestamp objects
            date1 = sdf.parse(args[1]);
            // Both dates are parsed in the JVM default time zone, not localTZ, so the window edges
            // are local midnights of this machine.
            date2 = sdf.parse(args[3]);


            date1_ts = new java.sql.Timestamp(date1.getTime());
            date2_ts = new java.sql.Timestamp(date2.getTime());


            System.out.println("date1 timestamp = " + date1_ts);
            System.out.println("date2 timestamp = " + date2_ts);

            // Equal dates are allowed; only a reversed window stops the run.
            if (date1_ts.after(date2_ts) )
            {
            	  System.out.println("date2 should be after date1 chronologically ");
                  System.exit(0);
            }
            write = false;
            if (args.length > 4 && args[4].equalsIgnoreCase("write"))
                write = true;

            // Initialize DB

            System.err.println("*** initializing DB connection");
            // The DB and the caches must be loaded before any update method runs, because
            // BizDocStore queries rely on them.
            Embedded.init(new File(args[0]));
            BizDocAttributeStore.fillCache(true);
            BizDocTypeStore.fillCache(true);
            RoutingRuleStore.load();

            // Always on, so every converted row is printed, in addition to the per-value line in
            // convertToGMT.
            debug = true; // set to true to dump values

            // call API to update
            normalizeTimestamps();

            if(write==false)
        	   System.out.println("\nNot written to database!");
            else
        	   System.out.println("Written to database!!");
        }
        catch(java.text.ParseException e)
        {
        	e.printStackTrace();
        }
        catch(Exception e)
        {           
        	e.printStackTrace();
        }
   }


    /**
      *  Converts timestamps in given date range to GMT
      */
    public static void normalizeTimestamps() throws DatastoreException, ParseException
    {
    	// Tables are processed in a fixed order; a DatastoreException in one stops the rest,
    	// leaving earlier tables already written when writing is on.
    	ArrayList<String> flag=null;// not used for now

        flag = updateBizDoc();
        System.out.println("\n----------------------------------------------------\n");
        flag = updateBizDocAttributeDef();
        System.out.println("\n----------------------------------------------------\n");
        flag = updateBizDocTypeDef();
        System.out.println("\n----------------------------------------------------\n");
        flag = updateActivityLog();
        System.out.println("\n----------------------------------------------------\n");
        flag = updateEDITracking();
        System.out.println("\n----------------------------------------------------\n");
        flag = updateEDIStatus();
        System.out.println("\n----------------------------------------------------\n");

    }


    public static ArrayList<String> updateBizDoc() throws DatastoreException, ParseException
    {
        ArrayList<String>	retVal=null;// not used; left for future use.
        String []			docIDs,       // Unique document ids
                            docTSs,      // Document timestamps
                            lastMods;    // Last modified timestamps of the document
        String[]            gmt_crt_timestamps, gmt_lastMods;

        System.out.println("Starting to normalize timestamps in table BizDoc.");
        // The result is a list of column arrays: index 0 ids, 1 document timestamps, 2
        // last-modified timestamps, all the same length.
        ArrayList list = BizDocStore.executeQuery("bd.get.inbetween.documents",date1_ts,date2_ts);

        if(list==null || list.isEmpty())
        {
            System.out.println("No documents found in table BizDoc within given dates");
            return null;
        }
        else
        {
        	docIDs           = (String []) list.get(0); // Unique document ids
        	docTSs           = (String []) list.get(1); // Document timestamps
        	lastMods         = (String []) list.get(2); // Last modified timestamps of the document
	    	gmt_crt_timestamps = convertToGMT(docTSs);
	    	gmt_lastMods = convertToGMT(lastMods);

	    	if(debug)
	    	   dump(docIDs,gmt_crt_timestamps,gmt_lastMods);

        }

        // In dry-run mode the conversion and dump still happen, but nothing is written.
        if (write == false)
            return null;
        else
            retVal =BizDocStore.updateTimestamp(docIDs,gmt_crt_timestamps,gmt_lastMods,"bd.update.BizDoc.documents");

        return retVal;
    }


    public static ArrayList<String> updateBizDocTypeDef() throws DatastoreException
    {
     	ArrayList<String>   retVal=null;// not used
     	ArrayList           list = null;
    	String[]			typeIDs,        // Unique type ids
    						last_mod,       // Last modified timestamp of a type
    						gmt_last_mod;   // Converted timestamp


        // Get the list of documents between two given dates in a list.
        // "List of list"
        System.out.println("Starting to normalize timestamps in table Bizdoctypedef");
        list = BizDocStore.executeQuery("bd.get.bizdoctypedef",date1_ts,date2_ts);

   	  if(list==null || list.isEmpty())
        {
            System.out.println("No entries found in BizdocTypeDef within given dates.");
            return null;
        }
        else
        {
    	  // Get the timestamps first
    	  typeIDs           = (String []) list.get(0); // Unique type ids
    	  // Index 1 is skipped; only the last-modified column is converted for type definitions.
    	  last_mod = (String []) list.get(2);         // last modified timestamp

    	  // Convert timestamps to GMT
 	  gmt_last_mod = convertToGMT(last_mod);

	  if(debug)
	    	dump(typeIDs,gmt_last_mod);
        }

    	  if (write == false)
              return null;
          else
          {
              retVal =BizDocStore.updateTimestamp(typeIDs,gmt_last_mod,"bd.update.bizdoctypedef");
              return retVal;
          }

    }


    /**
     * Assumes gmt_last_mod is at least as long as typeIDs; convertToGMT keeps lengths equal.
     */
    private static void dump(String[] typeIDs, String[] gmt_last_mod) {

    	if (typeIDs.length > 0)
        {
          System.out.println("New timestamps are -  ");
          for (int i =0;i<typeIDs.length ;i++ )
          {
              System.out.println(typeIDs[i]+" "+
                                 gmt_last_mod[i]);
          }
        }

	}

	private static void dump(String[] docIDs, String[] gmt_crt_timestamps,
			String[] gmt_lastMods) {

	    // dump the procedure results
        if (docIDs.length > 0)
        {
          System.out.println("New timestamps are -  ");
          for (int i =0;i<docIDs.length ;i++ )
          {
              System.out.println(docIDs[i]+" "+
                                 gmt_crt_timestamps[i]+" "+
                                 gmt_lastMods[i]);
          }
        }

	}

	public static ArrayList<String> updateEDIStatus() throws DatastoreException
    {
    	ArrayList<String>   retVal=null; //not used
    	ArrayList           list = null;
        String  [] 			IDs,         // Unique  ids
                   			crt_ts;      // Creation timestamp of an entry
        String     			gmt_crt_ts[];// Converted timestamp


        // Get the list of documents between two given dateIDs in a list.
        // "List of list"
        System.out.println("Starting to normalize timestamps in table EDIStatus.");
        list = BizDocStore.executeQuery("bd.get.edistatus.Entries.TimeCreated",date1_ts,date2_ts);

    	  if(list==null || list.isEmpty())
        {
            System.out.println("No entries found in EDIStatus within given dates.");
            return null;
        }
        else
        {
    	  // Get the timestamps first
		  IDs           = (String []) list.get(0); // Unique  ids
		  // For EDIStatus, column 2 holds the creation time, which is the value rewritten here.
		  crt_ts = (String []) list.get(2);         // creation timestamp

    	  // Convert timestamps to GMT
 	  gmt_crt_ts = convertToGMT(crt_ts);

	  if(debug)
		  dump(IDs,gmt_crt_ts);
        }

    	  if (write == false)
              return null;
          else
          {
              retVal =BizDocStore.updateTimestamp(IDs,gmt_crt_ts,"bd.update.edistatus.Entries.TimeCreated");
              return retVal;
          }

    }


	public static ArrayList<String> updateEDITracking() throws DatastoreException
    {
		   ArrayList<String>   retVal=null;    // not used
		   ArrayList           list = null;
		   String[]  		      IDs,         // Unique  ids
		                 		fields, // document timestamps
		                 		doc_ts;
		   
           


        // Get the list of documents between two given dateIDs in a list.
        // "List of list"
      System.out.println("Starting to normalize timestamps in table EDITracking.");
        list = BizDocStore.executeQuery("bd.get.editracking.documents",date1_ts,date2_ts);

    	  if(list==null || list.isEmpty())
        {
            System.out.println("No entries found in EDITracking within given dates.");
            return null;
        }
        else
        {
		  IDs           = (String []) list.get(0); // Unique  ids
		  // EDITracking uses column 1, the document timestamp, unlike the other single-column
		  // tables that use column 2.
		  fields = (String []) list.get(1);         // doc timestamp

    	  // Convert timestamps to GMT
 	  doc_ts = convertToGMT(fields);

		  if(debug)
			  dump(IDs, doc_ts);
        }

    	if (write == false)
            return null;
        else
        {
            retVal =BizDocStore.updateTimestamp(IDs,doc_ts,"bd.update.editracking.documents");
            return retVal;
        }

     }


    /**
      *  This method obtains the activityLog entries and converts their timestamps to
      *  GMT timezone.
      */
    public static ArrayList<String> updateActivityLog() throws DatastoreException
    {
    	ArrayList<String>   retVal=null;  // not used
    	ArrayList           list = null;
    	String  [] 			IDs,         // recID
    						last_mod,    // Last modified timestamp of a record
    	            		gmt_last_mod;// Converted timestamp
    	            

        // Get the list of documents between two given dateIDs in a list.
        // "List of list"
        System.out.println("Starting to normalize timestamps in table ActivityLog");
        list = BizDocStore.executeQuery("bd.get.activityLog.Entries",date1_ts,date2_ts);

    	  if(list==null || list.isEmpty())
        {
            System.out.println("No entries found in ActivityLog within the given dates.");
            return null;
        }
        else
        {
    	  // Get the timestamps first
		  IDs           = (String []) list.get(0); // recID
		  // Column 2 is the last-modified time for ActivityLog rows.
		  last_mod = (String []) list.get(2);         // modified timestamp

    	  // Convert timestamps to GMT
 		  gmt_last_mod = convertToGMT(last_mod);

		  if(debug)
			  dump(IDs, gmt_last_mod);
        }

    	if (write == false)
            return null;
        else
        {
            retVal =BizDocStore.updateTimestamp(IDs,gmt_last_mod,"bd.update.activityLog.Entries");
            return retVal;
        }

    }

    /**
      *  This method converts the timestamps of the entries stored in the
      *  BizDocAttributeDef table to GMT
      */
    public static ArrayList<String> updateBizDocAttributeDef() throws DatastoreException
    {
    	ArrayList<String>   retVal=null;  //not used
    	ArrayList           list = null;
		String  [] 			IDs,            // recID
		                 	last_mod,       // Last modified timestamp of a record
							gmt_last_mod;   // Converted timestamp
		 
        // Get the list of documents between two given dateIDs in a list.
        // "List of list"
        System.out.println("Starting to normalize timestamps in table BizDocAttributeDef.");
        list = BizDocStore.executeQuery("bd.get.bizdocattributedef.Entries",date1_ts,date2_ts);

    	  if(list==null || list.isEmpty())
        {
    		   System.out.println("No entries found in BizDocAttributeDef within the given dates.");
              return null;
        }
        else
        {
    	  // Get the timestamps first
		  IDs           = (String []) list.get(0); // recID
		  // Column 2 is the last-modified time for attribute definitions.
		  last_mod = (String []) list.get(2);         // modified timeStamp

    	  // Convert timestamps to GMT
 	  gmt_last_mod = convertToGMT(last_mod);

	 		  if(debug)
                 dump(IDs, gmt_last_mod);
        }

    	  if (write == false)
              return null;
          else
          {
              retVal =BizDocStore.updateTimestamp(IDs,gmt_last_mod,"bd.update.bizdocattributedef.Entries");
              return retVal;
          }

    }



   /**
     *  Converts the String timestamps in a String array to GMT
     */
    public static String[] convertToGMT(String []timestamps)
    {
    	// Reads in the stored zone with DATE_READ_FORMAT and writes in GMT with DATE_WRITE_FORMAT;
    	// e.g. "2008-07-22 10:00:00.000" read in GMT+10:30 becomes "21-Jul-08 23:30:00.000".
    	SimpleDateFormat sdf2 =  new SimpleDateFormat(DATE_READ_FORMAT,Locale.getDefault()),
    					 sdf3 =  new SimpleDateFormat(DATE_WRITE_FORMAT,Locale.getDefault());



      // SimpleDateFormat is not thread-safe, so fresh instances are built on every call.
      sdf2.setTimeZone(TimeZone.getTimeZone(localTZ));
      sdf2.setLenient(false); // use strict parsing, noncompliance throws exception

      sdf3.setTimeZone( TimeZone.getTimeZone("GMT"));
      sdf3.setLenient(false); // use strict parsing, noncompliance throws exception

      String[] gmt_timestamp = new String[timestamps.length];


      // The input array is modified in place when a milliseconds digit is appended.
      for(int i =0;i<timestamps.length;i++)
      {
      	try {

	      	// Pad the fraction with zeros to three digits (".5" is 500 ms).
      		while (timestamps[i].length() < DATE_READ_FORMAT.length())
      			timestamps[i] += "0";

      		// A row that fails to parse keeps a null entry in a read-only run; when writing is on,
      		// the run stops instead.
      		gmt_timestamp[i] = sdf3.format(sdf2.parse(timestamps[i]));

      		System.out.println(" Old- "+timestamps[i]+" New- "+gmt_timestamp[i]);

      	}
        catch (ParseException e) {

        	System.out.println("Parse exception in convertToGMT() method");
        	e.printStackTrace();
        	if (write)
        		throw new IllegalArgumentException("Unparseable timestamp: " + timestamps[i], e);
        }
      }

      return gmt_timestamp;
     }


      public static void updateDeliveryJob()
      {
      }


      public static void updateIdx_BizDoc_Dtstamp()
      {
      }


}
