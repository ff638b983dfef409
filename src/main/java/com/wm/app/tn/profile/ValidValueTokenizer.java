/*
 * Splits a string of values joined with "|~~|" into the non-empty pieces between separators. The
 * constructor feeds each character to a small state machine and collects the tokens. hasMoreTokens
 * and nextToken then walk that list once. A null or empty input leaves no enumeration, so the
 * tokenizer yields nothing.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

public class ValidValueTokenizer {

  Vector tokens;
  StringBuffer currToken;
  StringBuffer currDelim;
  /**
   * Number of separator characters matched so far, from 0 to 3. currDelim holds those same
   * characters so they can be put back into the token when the match fails.
   */
  int delimLen;
  Enumeration elems;
  char currChar;

  public ValidValueTokenizer(String validValues){
    this.tokens = new Vector();
    this.currToken = new StringBuffer();
    this.currDelim = new StringBuffer();
    this.delimLen = 0;
    
    if(validValues == null || validValues.length() == 0)
      return;
    
    StringReader reader = new StringReader(validValues);
    try{
      for(int code = reader.read(); code != -1; code = reader.read()){
        this.currChar = (char) code;
        this.processChar();
      }
      // Runs after the loop so the text after the last separator also becomes a token. The
      // enumeration is still created if reading fails, holding whatever was collected.
      this.saveLastToken();
      reader.close();
    } catch(IOException ioe){
      SystemLog2.logWarning("Error tokenizing valid values: " + validValues);
      SystemLog2.logWarning(ioe);
    }
    elems = this.tokens.elements();
  }
  
  public final boolean hasMoreTokens(){
    if(elems == null)
      return false;
    return elems.hasMoreElements();
  }
  
  public final String nextToken(){
    if(elems == null)
      return null;
    return (String) elems.nextElement();
  }
  
  /**
   * A '|' or '|~' that is not completed into the separator goes back into the token. For example,
   * "a|~b" yields the single token "a|~b", and in "x||~~|y" the first '|' is kept, giving "x|" and
   * "y".
   */
  private final void processChar(){
    if(delimLen == 0){
      if(currChar  == '|'){
        delimLen++;
        currDelim.append(currChar);
      } else {
        currToken.append(currChar);
      }
    } else if (delimLen == 1 || delimLen == 2){
      if(currChar == '~'){
        this.currDelim.append(currChar);
        this.delimLen++;
      } else {
        this.notADelimiter();
        // recheck for beginning of separator
        if(currChar  == '|'){
          this.delimLen++;
          this.currDelim.append(this.currChar);
        } else {
          this.currToken.append(this.currChar);
        }
      }
    } else if (delimLen == 3){
      if(currChar == '|'){
        this.endOfDelimiter();
      } else {
        this.notADelimiter();
        // recheck for beginning of separator
        if(currChar  == '|'){
          this.delimLen++;
          this.currDelim.append(this.currChar);
        } else {
          this.currToken.append(this.currChar);
        }
      }
    } else {
      System.err.println("Unexpected delimiter length encountered while tokenizing valid values.");
    }
  }
  
  private final void endOfDelimiter(){
    this.saveToken();
    this.delimLen = 0;
    this.currDelim.setLength(0);
  }
  
  private final void notADelimiter(){
    this.currToken.append(this.currDelim);
    this.currDelim.setLength(0);
    this.delimLen = 0;  
  }
  
  /**
   * Empty tokens are skipped, so adjacent, leading or trailing separators produce no empty
   * entries.
   */
  private final void saveToken(){
    if(this.currToken.length() > 0){
      this.tokens.addElement(this.currToken.toString());
      this.currToken.setLength(0);
    }
  }
  
  private final void saveLastToken(){
    // the input may end in an incomplete delimiter, so 
    // be sure to save that data
    if(delimLen > 0){
      currToken.append(currDelim);
    }
    this.saveToken();
  }
  
  /**
   * Drains the given tokenizer, so it yields nothing more afterwards.
   */
  private static void printTokens(ValidValueTokenizer t){
    while(t.hasMoreTokens()){
      System.out.println(t.nextToken());
    }
    System.out.println("-------------");
  }
  
}
