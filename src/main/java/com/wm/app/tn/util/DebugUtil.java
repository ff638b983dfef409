/*
 * Prints every key and value of an IData to a stream, one line per entry, and descends into nested
 * IData, IDataCodable and their arrays with deeper indentation. The two shorter overloads feed the
 * full one with defaults: an empty prefix, long strings cut short, and System.out as the stream.
 * The caller string is both the printed prefix and the indentation, and it grows by spaces at each
 * nesting level.
 */
package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DebugUtil
{
	public static void printIData(IData InData){
		printIData("",InData,false);
	}
	public static void printIData(String caller, IData InData, boolean showall){
		printIData(caller,InData,showall,System.out);
	}
	/**
	 * A null InData fails at getCursor with a NullPointerException; null values inside it print as
	 * <NULL> instead.
	 */
	public static void printIData(String caller, IData InData, boolean showall,PrintStream ps){
		IDataCursor cur = InData.getCursor();
		while(cur.next()){
			String k = cur.getKey();
			ps.print(caller + k + " = ");
			Object v = cur.getValue();
			if(v == null){
				ps.println("<NULL>");
			}
			else if(v instanceof IDataCodable){
				ps.println("(" + v.getClass().getName() + ")");
				printIData(caller + "   ",((IDataCodable)v).getIData(),showall,ps);
			}
			else if(v instanceof IData){
				ps.println("(" + v.getClass().getName() + ")");
				printIData(caller + "   ",(IData)v,showall,ps);
			}
			else if(v instanceof String){
				String sv = (String)v;
				// Unless showall is set, strings over 120 characters are cut, so a 200-character
				// value prints its first 117 characters followed by " ...".
				if(!showall && sv.length() > 120){
					sv = sv.substring(0,117) + " ...";
				}
				ps.println(sv);
			}
			else if(v instanceof String[]){
				String [] sv = (String[])v;
				ps.println("(String array, len=" + sv.length + ")");
				for(int i = 0;i<sv.length;i++){
					ps.println(caller + "   (" + i + ") " + sv[i]);
				}
			}
			else if(v instanceof byte[]){
				byte [] bv = (byte[])v;
				ps.println("(byte array, len=" + bv.length + ")");
			}
			else if(v instanceof IDataCodable[]){
				IDataCodable [] icv = (IDataCodable[])v;
				ps.println("(IDataCodable array)");
				for(int i = 0;i<icv.length;i++){
					ps.print(caller + "   (" + i + ") ");
					if(icv[i] == null){
						ps.println("null");
					}
					else{
						ps.println(icv[i].getClass().getName());
						printIData(caller + "           ",icv[i].getIData(),showall,ps);
					}
				}
			}
			else if(v instanceof IData[]){
				IData [] ddv = (IData[])v;
				ps.println("(IData array, len=" + ddv.length + ")");
				for(int i = 0;i<ddv.length;i++){
					ps.print(caller + "   (" + i + ") ");
					if(ddv[i] == null){
						ps.println("null");
					}
					else{
						ps.println(ddv[i].getClass().getName());
						printIData(caller + "           ",ddv[i],showall,ps);
					}
				}
			}
			else if(v instanceof Object[]){
				Object [] olv = (Object[])v;
				ps.println("(Array, len=" + olv.length + ")");
				for(int i = 0;i<olv.length;i++){
					ps.print(caller + "   (" + i + ") ");
					if(olv[i] == null){
						ps.println("null");
					}
					else{
						ps.println(olv[i].getClass().getName());
						ps.println(caller + "           " + olv[i]);
					}
				}
			}
			else if(v instanceof Vector){
				ps.println("(Vector, size=" + ((Vector)v).size() + ")");
				// Vector and Enumeration entries are numbered from 1, while array entries are
				// numbered from 0.
				int i = 1;
				Object o = null;
				for(Enumeration e =((Vector)v).elements();e.hasMoreElements();i++){
					ps.print(caller + "   (" + i + ") ");
					o = e.nextElement();
					if(o == null){
						ps.println("null");
					}
					else{
						ps.println(o.getClass().getName());
						ps.println(caller + "           " + o);
					}
				}
			}
			else if(v instanceof Enumeration){
				ps.println("(Enumeration)");
				int i = 1;
				Object o = null;
				// This walks the stored enumeration itself, so after printing it is exhausted for
				// anyone else holding the same value.
				for(Enumeration e =(Enumeration)v;e.hasMoreElements();i++){
					ps.print(caller + "   (" + i + ") ");
					o = e.nextElement();
					if(o == null){
						ps.println("null");
					}
					else{
						ps.println(o.getClass().getName());
						ps.println(caller + "           " + o);
					}
				}
			}
			else if(v instanceof Hashtable){
				ps.println("(Hastable, size=" + ((Hashtable)v).size() + ")");
				Hashtable ht = (Hashtable)v;
				Object ko = null;
				for(Enumeration e = ht.keys();e.hasMoreElements();){
					ko = e.nextElement();
					ps.println(caller + "    " + ko + "=" + ht.get(ko));
				}
			}
			else{
				ps.println(v + " (" + v.getClass().getName() + ")");
			}
		}
	}
}
