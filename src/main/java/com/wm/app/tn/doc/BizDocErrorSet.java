package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.ValuesEmulator;

//Activity log entries of a document, grouped by entry class
public class BizDocErrorSet implements IData 
{   
    public static IData create() 
    {
        return new BizDocErrorSet();
    }
    
    private IData errs = IDataFactory.create(4);	    
    
    public IDataCursor getCursor() 
    {
        return errs.getCursor();
    }
    
    public IDataSharedCursor getSharedCursor() 
    {
        return errs.getSharedCursor();
    }

    
    public IDataIndexCursor getIndexCursor()
    {
  		throw new UnsupportedOperationException("com.wm.app.tn.doc.BizDocErrorSet.getIndexCursor");
	}

	public IDataTreeCursor getTreeCursor()
	{
		throw new UnsupportedOperationException("com.wm.app.tn.doc.BizDocErrorSet.getTreeCursor");
	}

	public IDataHashCursor getHashCursor()
	{
		throw new UnsupportedOperationException("com.wm.app.tn.doc.BizDocErrorSet.getHashCursor");
	}

    // Null or empty category-names are allowed and defaulted to 
    // common errors
    public final void setErrors(String key, ActivityLogEntry err_list[]) 
    {  
		if(key == null || "".equals(key))
		{
			key = SystemLog2.clientFormat(1,1005);			
		}

		ValuesEmulator.put(errs,key,err_list);
    }

	/**
	 * <tt>addError</tt> the passed in error to the total list.  Underlying data will be 
	 * a <tt>ActivityLogEntry</tt> class
	 * @param err	must be non-null
	 */
	public void addError(ActivityLogEntry err)
	{
		String key = err.getEntryClass();
		if(key == null || "".equals(key))
		{
			key = SystemLog2.clientFormat(1,1005);
		}
		ActivityLogEntry [] errs = getErrors(key);
	
		if(errs == null)
		{
			//initialize the error set
			setErrors(key,new ActivityLogEntry[]{err});
		}
		else
		{
			//add err to the mix
			ActivityLogEntry [] new_errs = new ActivityLogEntry[errs.length+1];
			System.arraycopy(errs,0,new_errs,0,errs.length);
			new_errs[errs.length] = err;

			//update back into the structure
			setErrors(key,new_errs);
		}
	}

	/**
	 * <tt>addError</tt> a new error to the set based on the given values
	 * @param cls		class associated with the error (generally the activity class, not error class)
	 * @param brief		short summary of the error
	 * @param full		detailed description of the error
	 * @param exc		a throwable object which may have caused the error.  If <i>null</i> no such
	 *					object existed
	 */
	public void addError(String cls, String brief, String full, Throwable exc)
	{
		// entry type 0 marks an error
		ActivityLogEntry bde = new ActivityLogEntry(0,cls,brief,full);

		//now add it
		addError(bde);
	}

	/**
	* <tt>getErrors</tt> based on the key given, send back set of errors.
	*/
    public final ActivityLogEntry [] getErrors(String cls)
    {
		return (ActivityLogEntry [])ValuesEmulator.get(errs,cls);
    }

    public final boolean hasErrors() 
    {
        return getErrorCount() > 0;
    }

    /**
    * Counts the entries of error type in all classes
    */
    public final int getErrorCount() 
    {
		int cnt = 0;
		IDataCursor cur = getCursor();		
		String key = null;
		ActivityLogEntry [] errs = null;

		while(cur.next())
		{
			key = cur.getKey();
			errs = getErrors(key);
			if(errs == null)continue;
			
			for(int i=0;i<errs.length;i++)
			{
				if(errs[i].getEntryType() == 0)
					cnt++;
			}
		}

		cur.destroy();
		return cnt;
    }

	/**
	 * Counts entries of every type, unlike getErrorCount.
	 */
	public final int getEntryCount()
    {
		int cnt = 0;
		IDataCursor cur = getCursor();		
		String key = null;
		ActivityLogEntry [] errs = null;

		while(cur.next())
		{
			key = cur.getKey();
			errs = getErrors(key);
			if(errs == null)continue;
			cnt+=errs.length;
		}

		cur.destroy();
		return cnt;
    }
}
