/*
 * Prints a fixed line to standard output when test is called.
 */
package com.wm.app.tn.portal;

public class Profile {
    
    public final static void test(){
        System.out.println("modified");
    }
    

    
}
