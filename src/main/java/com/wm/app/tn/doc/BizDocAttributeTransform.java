/*
 * Applies a configured function to the string values extracted for one document attribute and
 * returns a value typed for that attribute: a Double, String, String array, Timestamp, Timestamp
 * array, or whatever a custom service produces. apply checks the attribute's type against the
 * function family, then hands the values to applyNumber, applyString, applyStringList, applyDate,
 * applyDateList or applyCustom. Partner lookup can first run a pre-function on the values, and it
 * shares one lazily fetched static profile store across instances. getIData and setIData
 * round-trip an instance's state, and static helpers validate partner ids and write sender and
 * receiver ids onto an envelope.
 */
package com.wm.app.tn.doc;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataCodable;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BizDocAttributeTransform implements IDataCodable {
    /**
     * Lock taken while the shared profile store is fetched; P_STORE stays null until a fetch
     * succeeds.
     */
    static final Object P_STORE_LOCK = new Object();
    static ProfileStore P_STORE = null;
    
    /**
     * Returns true at once when the store is already set; otherwise fetches it under the lock,
     * logs and leaves it null on a ProfileStoreException, and reports whether it is now set.
     */
    static boolean P_INIT(){
        if(P_STORE != null) return true;
        synchronized (P_STORE_LOCK){
            try{P_STORE = ProfileStore.getProfileStore();} catch(ProfileStoreException e) {
	        SystemLog2.logWarning(1, 4003);
	        SystemLog2.log(7, e);
	        P_STORE = null;
	    }
	    return!(P_STORE == null);
        }
    }

    /**
     * Function codes held in fn and preFn; FN_NONE (-1) means no function and is the default
     * pre-function.
     */
    public static final int
        FN_NONE            =-1,
        FN_MAX             = 0,
        FN_MIN             = 1,
        FN_SUM             = 2,
        FN_AVG             = 3,
        FN_MULT            = 4,
        FN_DIV             = 5,
        FN_PARTNER_LOOKUP  =10,
        FN_DATEX =           20,
        FN_TO_UPPERCASE = 30,
        FN_TO_LOWERCASE = 31,
        FN_MESSAGE_FORMAT =33,
        FN_CUSTOM          =99;


    private static final int BDT_TRACE = 40;

    private static final String VERSION_NO = TNBuild.getVersion();

    /**
     * Only args[0] is read by the functions in this class, as a date pattern, id type number,
     * message pattern or custom-service argument.
     */
    private int       fn;
    private String[]  args;
    /**
     * Pre-function applied to the values before a partner lookup, with its own arguments.
     */
    private int       preFn;
    private String[]  preFnArgs;
    /**
     * Target attribute; its type decides which apply path is allowed and what type the result has.
     */
    private BizDocAttribute bda;
    private String customSvc;
    /**
     * Carried through getIData, setIData and toString only.
     */
    private String idTypeName;

    /**
     * public no-arg constructor
     */
    public BizDocAttributeTransform() {
	// Leaves bda and customSvc null, so setters or setIData must run before apply.
	fn = FN_NONE;
	args = null;
	preFn = FN_NONE;
	preFnArgs = null;
	idTypeName = null;
    }

    /**
     * constructs a new <b>BizDocAttributeTransform</b> to apply the specified
     * function <code>fn</code> on the specified attribute <code>bda</code>.
     */
    public BizDocAttributeTransform(BizDocAttribute bda, int fn, String[] args) {
	// Keeps only the first element of each array, so {"a","b"} becomes an args of {"a"}.
	this(bda, fn, (args == null || args.length == 0) ? null : args[0],
	               FN_NONE, null);
    }


    public BizDocAttributeTransform(BizDocAttribute bda, int fn, String[] args,
	                            int prefn, String[] prefnargs)
    {
	this(bda, fn, (args == null || args.length == 0) ? null : args[0],
	               prefn, (prefnargs == null || prefnargs.length == 0) ? null : prefnargs[0]);
    }


    public BizDocAttributeTransform(BizDocAttribute bda, int fn, String arg) {
	this(bda, fn, arg, FN_NONE, null);
    }

    public BizDocAttributeTransform(BizDocAttribute bda, int fn, String arg,
	                            int prefn, String prefnarg)
    {
	// setArg creates a one-element array here because args is still null, so args has length 1
	// even when arg is null.
	setFunction(fn);
	setArg(arg);
	setAttribute(bda);
	setPreFunction(prefn);
	setPreFnArg(prefnarg);
	setIDTypeName(null);
    }


    public BizDocAttributeTransform(IData in) { setIData(in); }

    /**
     * Sets fn to FN_CUSTOM so apply routes the values to the named service with arg as its
     * argument.
     */
    public BizDocAttributeTransform(BizDocAttribute bda, String svc, String arg) {
	setAttribute(bda);
	setCustomSvc(svc);
        setFunction(FN_CUSTOM);
	setArg(arg);
    }

    public BizDocAttribute getAttribute() { return bda; }

    /**
     * Dispatches on fn; the numeric functions require a numeric attribute and return a Double, and
     * a mismatch throws IllegalArgumentException before any value is parsed.
     */
    public Object apply(String[] values) throws Exception {
	switch (fn) {
	case FN_MAX :
	case FN_MIN :
	case FN_SUM :
	case FN_AVG :
        case FN_MULT :
        case FN_DIV :
	    if (!bda.isNumeric())
		throw new IllegalArgumentException
		    (SystemLog2.clientFormat(1, 4007,
                                             bda.getName(), bda.getType(), "NUMBER"));
	    return applyNumber(values);

	case FN_PARTNER_LOOKUP :
        case FN_MESSAGE_FORMAT :
	    // The string-type check is skipped when bda is null.
	    if (bda != null &&
		!bda.isString())
		throw new IllegalArgumentException(
						   SystemLog2.clientFormat(1, 4007,
									   bda.getName(), bda.getType(), "STRING"));
	    return applyString(values);

            case FN_DATEX :

		// A date attribute yields one Timestamp and a date-list attribute yields a Timestamp
		// array; any other type throws first.
		if (!bda.isDate() &&
		    !bda.isDateList())
		    throw new IllegalArgumentException(
						       SystemLog2.clientFormat(1, 4007,
									       bda.getName(), bda.getType(), "DATETIME"));
                if(bda.isDate())
                    return applyDate(values);
                else if(bda.isDateList())
                    return applyDateList(values);
                break;
	    case FN_TO_UPPERCASE :
            case FN_TO_LOWERCASE :

            // A string attribute gets one converted value, and any other allowed attribute goes to
            // applyStringList, which changes the passed array in place.
            if(bda != null && !bda.isString() && !bda.isStringList())
                throw new IllegalArgumentException( SystemLog2.clientFormat(1, 4007, bda.getName(), bda.getType(), "STRING"));
                if(bda.isString())
                    return applyString(values);
                else
                    return applyStringList(values);
	// FN_CUSTOM leaves the switch and continues to the custom-service path below; unknown codes
	// throw a BizDocTypeException.
	case FN_CUSTOM :
            break;

	default :
	    throw new BizDocTypeException(
					  SystemLog2.clientFormat(1, 4022, Integer.valueOf (fn)));
	}
	// A custom function needs a service name; without one an IllegalArgumentException names the
	// attribute.
	if(customSvc == null)
	    throw new IllegalArgumentException(
					       SystemLog2.clientFormat(1, 4015, bda.getName()));
	return applyCustom(values);
    }


    private Object applyCustom(String[] v) throws Exception {
        // Starts from a fresh, empty pipeline so the service sees only the three inputs set below.
        return applyCustom(v, IDataFactory.create());
    }

    /**
     * used for custom functions only.  Applies the
     * custom function specified by this instance to the
     * <code>values</code>.
     * This instance should contain the name of the
     * custom function (sub service) to apply.
     *
     * @param values - array of values
     * @param doc - input IData, which will be passed to
     *        custom function.
     *
     * @exception java.lang.Exception - any exception thrown by
     *            the custom function
     */
    public Object applyCustom(String[] values, IData doc) throws Exception {
        // Tells the service whether the attribute holds a list, passed as the string "true" or
        // "false".
        boolean isArray = bda.isStringList() || bda.isNumberList() || bda.isDateList();

        IDataCursor dc = doc.getCursor();
        // The pipeline gets "values", "arg" and "isArray"; the service must leave an Object array
        // under "newValues" in the same document.
        dc.insertAfter("values", values);
        dc.insertAfter("arg", args[0]);
        dc.insertAfter("isArray", isArray?"true":"false");
        Object[] newVals = null;

        NSName svc =  NSName.create(customSvc);
        try{
            Service.doInvoke(svc, doc);
            // Looks for "newValues" after the call; its absence throws, and every failure is
            // logged and rethrown to the caller.
            if(!dc.first("newValues"))
                throw new Exception(SystemLog2.clientFormat(1, 4018,
                customSvc, bda.getName()));
            newVals = (Object[])dc.getValue();
        }
        catch(Exception e)
        {
            SystemLog2.logWarning(1, 4016, bda.getName());
            SystemLog2.logWarning(e);
            throw e;
        }
        finally
        {
            // Releases the cursor on success and on failure.
            dc.destroy();
        }

        // Scalar types check only the first element's class, while list types need the exact array
        // class, so an Object[] holding Strings fails for a string list.
        if((bda.isString() && !(newVals[0] instanceof String)) ||
            (bda.isStringList() && !(newVals instanceof String[])) ||
            (bda.isDate() && !(newVals[0] instanceof Date)) ||
            (bda.isDateList() && !(newVals instanceof Date[])) ||
            (bda.isNumeric() && !(newVals[0] instanceof Double)) ||
            (bda.isNumberList() && !(newVals instanceof Double[])))
        {
            SystemLog2.logWarning(1, 4017, new String[] {customSvc, bda.getName(), bda.getType() } );
            throw new BizDocTypeException(
                SystemLog2.clientFormat(1, 4017, customSvc, bda.getName(), bda.getType()));
        }


        // A Date result becomes a Timestamp, and lists of dates become Timestamp arrays element by
        // element; other lists return as is and scalars return the first element.
        if(bda.isDate())
            return new Timestamp(((Date)newVals[0]).getTime());
        else if(bda.isDateList())
        {
            Timestamp[] ts = new Timestamp[newVals.length];
            for(int i=0;i<newVals.length;i++)
                ts[i] = new Timestamp(((Date)newVals[i]).getTime());

            return ts;
        }
        else if(bda.isList())
            return newVals;
        else
            return newVals[0];
    }


    public void setIDTypeName(String idTypeName) {
        this.idTypeName = idTypeName;
    }


    public String getIDTypeName() {
        return idTypeName;
    }

    private String applyString(String[] values) {
		// Uses the instance's own function and arguments; the three-argument form lets the
		// pre-function run with its own code and arguments.
		return applyString(values,fn,args);
	}

    private String applyString(String[] values, int function, String[] fnArgs) {

	String nm = bda.getName();
	switch (function) {
            case FN_PARTNER_LOOKUP :
                // Fetches the store on first use; if that fails, a warning is logged and the
                // method returns null through the break.
                if (P_STORE == null && !P_INIT()) {
		    SystemLog2.logWarning(1, 400, nm);
		    break;
		}
                try {
		   String externalId;
		   // When a distinct pre-function is set, its result becomes the external id; for example
		   // FN_TO_UPPERCASE turns "abc" into "ABC" before the lookup. Otherwise values[0] is used
		   // as is.
		   if(preFn == FN_NONE || preFn == fn)
 			externalId = values[0];
		   else
			externalId = applyString(values,preFn,preFnArgs);

                   // fnArgs[0] is parsed as the integer id type; a NumberFormatException is not
                   // caught here.
                   String id = ProfileStore.getInternalID(externalId,
                                                     Integer.parseInt(fnArgs[0]));
                    // No internal id for the external id yields null after logging; the log
                    // records values[0], not the pre-processed id.
                    if (id == null){
                        SystemLog2.log(6, 1, 4005, new String[]{values[0],fnArgs[0]});
			return null;
		    }
                    SystemLog2.log(6, 1, 4004, new String[]{id, values[0], fnArgs[0]});

                    return id;
                }catch(ProfileStoreException p){
                    SystemLog2.logWarning(1, 4002, new String[]{nm, SystemLog2.getMessage(p)});
                    SystemLog2.log(7, p);
                }
                break;

            case FN_TO_UPPERCASE :
                // Null or empty input gives null rather than an empty string.
                if(values == null || values.length == 0 || values[0] == null || values[0].length() == 0)
                    return null;
                else
                    return values[0].toUpperCase();
            case FN_TO_LOWERCASE :
                if(values == null || values.length == 0 || values[0] == null || values[0].length() == 0)
                    return null;
                else
                    return values[0].toLowerCase();

            case FN_MESSAGE_FORMAT :
                // fnArgs[0] is a MessageFormat pattern filled from values by index: "{0}-{1}" with
                // {"A","B"} gives "A-B". Without a pattern the values are joined by
                // I18NUtil.concat.
                if (fnArgs != null && fnArgs.length >= 1 && fnArgs[0] != null)
		{
                    MessageFormat fmt = new MessageFormat (fnArgs[0]);
                    StringBuffer val = new StringBuffer();
		    val =fmt.format (values,val,null);
                    return val.toString();
		}
		else
                    return I18NUtil.concat(values);



	}
	// Function codes with no string handling here return null.
	return null;
    }

    private Double applyNumber(String[] values) throws ParseException {
        double result = 0, val = 0;

	// An empty array gives NaN; each value goes through I18NUtil.parseDouble, and a ParseException
	// reaches the caller.
	if (values.length < 1) 
	  return new Double(Double.NaN);
        switch (fn) {
          // Keeps the larger value pairwise: {"3","7","5"} gives 7.0.
          case FN_MAX :
            result = I18NUtil.parseDouble(values[0]);
            for (int i = 1; i < values.length; i++) {
              val = I18NUtil.parseDouble(values[i]);
	      result = result > val ? result : val;
            }
            break;

          case FN_MIN :
            result = I18NUtil.parseDouble(values[0]);
            for (int i = 1; i < values.length; i++) {
              val = I18NUtil.parseDouble(values[i]);
	      result = result < val ? result : val;
            }
            break;

          case FN_SUM :
            // add up all
            for (int i = 0; i < values.length; i++) {
              result += I18NUtil.parseDouble(values[i]);
            }
            break;

          // Sum divided by the count: {"2","4"} gives 3.0.
          case FN_AVG :
            // add up all
            for (int i = 0; i < values.length; i++) {
              result += I18NUtil.parseDouble(values[i]);
            }
            result /= values.length;
            break;

          case FN_MULT :
			// multiply all
            result = I18NUtil.parseDouble(values[0]);
            for (int i = 1; i < values.length; i++) {
              result *= I18NUtil.parseDouble(values[i]);
            }
	    break;

	  // Only the first two values are used: "10" and "4" give 2.5; a zero divisor gives 0 instead
	  // of infinity.
	  case FN_DIV :
	    // divide two
            result = I18NUtil.parseDouble(values[0]);
	    double val2 = I18NUtil.parseDouble(values[1]);
	    if (val2 != 0)
		result = result / val2;
	    else
		result = 0;
	    break;
        }
        return new Double(result);
    }

    /**
     * Only FN_DATEX produces a date; args[0] is the SimpleDateFormat pattern and only values[0] is
     * parsed, with blank input giving null.
     */
    public Timestamp applyDate(String[] values)
    {
        switch(fn)
        {
            case FN_DATEX:{
                if(values == null || values.length == 0 || values[0] == null || values[0].trim().length() == 0)
                    return null;

                SimpleDateFormat formatter = new SimpleDateFormat(args[0]);
                // The ParsePosition form returns null instead of throwing on failure, and text
                // after the matched part is not checked.
                ParsePosition pos = new ParsePosition(0);
                Date date = formatter.parse(values[0], pos);

                if(date == null)
                    throw new IllegalArgumentException(
                    SystemLog2.clientFormat(1, 4020, values[0]));
                else
                    return new Timestamp(date.getTime());
                }

            default:
                return null;
        }

    }

    /**
     * Changes the caller's array in place: empty strings become null and null entries stay null,
     * so {"", "ab"} becomes {null, "AB"}. A null first element returns null even when later
     * entries are set.
     */
    private String[] applyStringList(String[] values) {
        switch (fn)
        {
                case FN_TO_UPPERCASE :
                if(values == null || values.length == 0 || values[0] == null)
                    return null;
                for(int i=0;i<values.length;i++){
                    if(values[i] != null){
                        if(values[i].length() == 0)
                            values[i] = null;
                        else
                            values[i] = values[i].toUpperCase();
                    }
                }
                return values;

            case FN_TO_LOWERCASE :
                if(values == null || values.length == 0 || values[0] == null)
                    return null;

                for(int i=0;i<values.length;i++){
                    if(values[i] != null){
                        if(values[i].length() == 0)
                            values[i] = null;
                        else
                            values[i] = values[i].toLowerCase();
                    }
                }
                return values;
        }
        // Codes other than the two case functions give an empty array.
        return new String[0];
    }

    /**
     * One formatter built from args[0] parses every element; blank entries map to null, and one
     * unparsable entry throws for the whole list.
     */
    public Timestamp[] applyDateList(String[] values)
    {
        switch(fn)
        {
            case FN_DATEX:{
                if(values == null || values.length == 0)
                    return null;

                SimpleDateFormat formatter = new SimpleDateFormat(args[0]);
                Timestamp[] dateList = new Timestamp[values.length];
                Date date = null;

                for(int i=0;i<values.length;i++)
                {
                    if(values[i] == null || values[i].trim().length() == 0)
                        dateList[i] = null;
                    else
                    {
                        date = formatter.parse(values[i], new ParsePosition(0));
                        if(date == null)
                            throw new IllegalArgumentException(
                            SystemLog2.clientFormat(1, 4020, values[i]));
                        dateList[i] = new Timestamp(date.getTime());
                    }
                }
                return dateList;
            }
            default:
                return new Timestamp[0];
        }

    }


    public String[] getPreFnArgs() {return preFnArgs;}

    public String getPreFnArg() {
	// First pre-function argument, or null when no array is held.
	return (preFnArgs == null) ? null : preFnArgs[0];
    }

    public int getPreFunction() {return preFn;}

    public String[] getArgs() { return args; }

    public String getArg() {
	return (args == null) ? null : args[0];
    }

    public String getCustomSvc() { return customSvc; }

    public int getFunction() {
        return fn;
    }

    /**
     * Maps a code to its constant's name; unknown codes give "FN_UNDEFINED".
     */
    public static String getFunctionName(int fn) {
	switch (fn) {
            case FN_NONE : return "FN_NONE";
	    case FN_MAX : return "FN_MAX";
	    case FN_MIN : return "FN_MIN";
	    case FN_SUM : return "FN_SUM";
	    case FN_AVG : return "FN_AVG";
 	    case FN_MULT : return "FN_MULT";
            case FN_DIV : return "FN_DIV";
	    case FN_PARTNER_LOOKUP : return "FN_PARTNER_LOOKUP";
	    case FN_DATEX : return "FN_DATEX";
	    case FN_TO_UPPERCASE : return "FN_TO_UPPERCASE";
	    case FN_TO_LOWERCASE : return "FN_TO_LOWERCASE";
            case FN_MESSAGE_FORMAT : return "FN_MESSAGE_FORMAT";
	    case FN_CUSTOM : return "FN_CUSTOM";
        }
	return "FN_UNDEFINED";
    }

    /**
     * Inverse of getFunctionName, except that null, unknown names and "FN_CUSTOM" all map to
     * FN_NONE.
     */
    public static int getFunctionCode(String name)
    {
	if (name == null) return FN_NONE;
	if (name.equals("FN_NONE")) return FN_NONE;
	if (name.equals("FN_MAX"))	return FN_MAX;
	if (name.equals("FN_MIN"))	return FN_MIN;
	if (name.equals("FN_SUM"))	return FN_SUM;
	if (name.equals("FN_AVG"))	return FN_AVG;
	if (name.equals("FN_MULT"))	return FN_MULT;
	if (name.equals("FN_DIV"))	return FN_DIV;
	if (name.equals("FN_DATEX"))	return FN_DATEX;
	if (name.equals("FN_PARTNER_LOOKUP"))	return FN_PARTNER_LOOKUP;
	if (name.equals("FN_TO_UPPERCASE"))	return FN_TO_UPPERCASE;
	if (name.equals("FN_TO_LOWERCASE"))	return FN_TO_LOWERCASE;
    if (name.equals("FN_MESSAGE_FORMAT")) return FN_MESSAGE_FORMAT;
	return FN_NONE;
    }

    public String getFunctionName() {
	return getFunctionName(fn);
    }

    public String getPreFunctionName() {
	return getFunctionName(preFn);
    }

    public void setPreFnArgs(String[] args) {
	this.preFnArgs = args;
    }

    /**
     * Writes slot 0 of whatever array is held, which after setPreFnArgs is the array the caller
     * passed in.
     */
    public void setPreFnArg(String arg) {
	if (preFnArgs == null)
	    preFnArgs = new String[1];
	preFnArgs[0] = arg;
    }

    public void setPreFunction(int fn) {
	this.preFn = fn;
    }

    public void setArgs(String[] args) {
	this.args = args;
    }

    /**
     * Same rule as setPreFnArg: only args[0] changes, and a fresh one-element array is made when
     * none is held.
     */
    public void setArg(String arg) {
	if (args == null)
	    args = new String[1];
	args[0] = arg;
    }

    public void setCustomSvc(String svc) {
        customSvc = svc;
    }

    public void setFunction(int fn) {
        this.fn = fn;
    }

    public void setAttribute(BizDocAttribute att) {
        bda = att;
    }

    @Override
    public String toString() {
	// Produces text like "fn [FN_SUM]  args [x  ]prefn [FN_NONE]  preargs []idTypeName [null]".
	StringBuffer sb = new StringBuffer();
	sb.append("fn [" + getFunctionName() + "]  args [");
	if (args != null) {
	    for (int i = 0; i < args.length; i++) {
		sb.append(args[i] + "  ");
	    }
	}
	sb.append("]");

	sb.append("prefn [" + getPreFunctionName() + "]  preargs [");
	if (preFnArgs != null) {
	    for (int i = 0; i < preFnArgs.length; i++) {
		sb.append(preFnArgs[i] + "  ");
	    }
	}
	sb.append("]");
	sb.append("idTypeName ["+getIDTypeName() + "]");
	return sb.toString();
    }

    @Override
    public IData getIData() {
        // Codes are stored as decimal strings and the attribute as an object; the build version is
        // written but setIData does not read it back.
        IData idata = IDataFactory.create();
        ValuesEmulatorUtil.put(idata,"function",Integer.toString(fn));
        ValuesEmulatorUtil.put(idata,"svc",customSvc);
        ValuesEmulatorUtil.put(idata,"args",args);
        ValuesEmulatorUtil.put(idata,"preFunction",Integer.toString(preFn));
        ValuesEmulatorUtil.put(idata,"preFnArgs",preFnArgs );
        ValuesEmulatorUtil.put(idata,"attrib",bda);
        ValuesEmulatorUtil.put(idata,"IDTypeName",idTypeName);
        ValuesEmulatorUtil.put(idata,"VERSION_NO",VERSION_NO);
        return idata;
    }

    /**
     * A missing "preFunction" entry restores FN_NONE; the attribute is read back by cast, so a
     * value of another type throws ClassCastException.
     */
    public void setIData(IData idata) {
        setFunction(ValuesEmulatorUtil.getInt(idata,"function"));
        setCustomSvc(ValuesEmulatorUtil.getString(idata,"svc"));
        setArgs(ValuesEmulatorUtil.getStringArray(idata,"args"));
        setPreFunction(ValuesEmulatorUtil.getInt(idata,"preFunction", FN_NONE));
        setPreFnArgs(ValuesEmulatorUtil.getStringArray(idata,"preFnArgs"));
        setIDTypeName(ValuesEmulatorUtil.getString(idata,"IDTypeName"));

        bda = (BizDocAttribute)ValuesEmulator.get(idata, "attrib");
    }


    /**
     * check whether a partner id is valid
     */
    public static String validatePartnerId(String id)
    {
        try {

          // The returned store is unused; the call only lets a store failure reach the catch
          // below.
          ProfileStore.getProfileStore();
          if (ProfileStore.getProfileSummary(id) == null)
            return "000000000000000000000000";
        } catch (ProfileStoreException e) {

            SystemLog2.logWarning(1, 4001, SystemLog2.getMessage(e));
            return "000000000000000000000000";
        }
        return id;
    }

    /**
     * The original sender id is set only when non-null, after the validated sender id.
     */
    public static void validateAndSetSender(BizDocEnvelope env, String id,
                                            String origId)
    {
        validateAndSetSender(env, id);
        if (origId != null)
            env.setOriginalSenderId(origId);
    }


    /**
     * A changed id records a "Sender" error on the envelope, and the envelope's sender is set to
     * the validated value in every case.
     */
    public static void validateAndSetSender(BizDocEnvelope env, String id)
    {
        String s_id = validatePartnerId(id);
        if (!s_id.equals(id))
            env.getErrorSet().addError("Sender", SystemLog2.serverFormat(1, 4023, null),
              SystemLog2.serverFormat(2, 1009, id), null);
        env.setSenderId(s_id);
    }

    public static void validateAndSetReceiver(BizDocEnvelope env, String id,
                                              String origId)
    {
        validateAndSetReceiver(env, id);
        if (origId != null)
            env.setOriginalReceiverId(origId);
    }


    /**
     * Same flow as the sender form, recording a "Receiver" error and setting the receiver id.
     */
    public static void validateAndSetReceiver(BizDocEnvelope env, String id)
    {
        String r_id = validatePartnerId(id);
        if (!r_id.equals(id))
            env.getErrorSet().addError("Receiver", SystemLog2.serverFormat(1, 4024, null),
              SystemLog2.serverFormat(2, 1011, id), null);

        env.setReceiverId(r_id);
    }

    /**
     * Replaces empty strings with null in place; null or empty arrays are left untouched.
     */
    public static void convertEmptyStringsToNull(String[] vals)
    {
        if(vals == null || vals.length == 0)
            return;

        for(int i=0;i<vals.length;i++)
        {
            if(vals[i] != null && vals[i].length() == 0)
                vals[i] = null;
        }
    }
}
