package com.wm.app.tn.doc;

import com.wm.app.tn.err.SystemLog2;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.util.Hashtable;

/**
 * This class holds a Hashtable, which stores the reference to the
 * Tspace reservation corresponding to the contents of a BizDoc body-part.
 * The key to this hashtable is the docId and partname. The value = reservationId.
 *
 */
public class BizDocContentCacheMgr
{
        public static Hashtable _cache =null;
        static
        {
                _cache = new Hashtable();
        }

 /**
          * Stores the reservation id for the given docId and partName.
          * @param docId
          * @param partName
          * @param reservationId
          */
          public static synchronized void addToCache( String docId, String partName, String reservationId )
          {
                   // Null keys are ignored silently. A null reservationId would make Hashtable.put
                   // throw.
                   if(docId == null || partName == null)
                             return;

                   String key = docId + "-" + partName.trim();

                   _cache.put( key, reservationId );
                   SystemLog2.log( 8, "Added tspace reference to contentCacheMgr; docId=" + docId + " partName=" + partName + " rid=" + reservationId );
         }

	/**
         * Extract the reservation for a given docId and partName and validates it. If invalid
          * returns null
          * @param docId
          * @param partName
          * @return the reservation id, or null
          */
	public static String getFromCache(String docId, String partName )
	{
	  if(docId == null || partName == null)
                return null;

        String key = docId + "-" + partName.trim();

        String rid = (String) _cache.get( key );
        if( rid != null )
        {
           Reservation r = ReservationAgent.current().getReservation( rid );
           if( r != null ){
              SystemLog2.log(8, "Content found in tspace , returning Reservation ID : "+rid);
           }
           else {
              rid = null;
           }
        }
        return rid;
	} // getFromCache()
}
