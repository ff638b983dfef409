/*
 * Holds the metadata for one profile field as a fixed set of named slots kept by TNFixedData, with
 * typed getters and setters over those slots. A field is either standard, tied to a table and
 * column, or extended, carrying its own default and valid values, and the setters refuse the slots
 * that do not belong to the field's kind. Valid values are stored as one string joined with
 * VALUE_SEP and read back through ValidValueTokenizer. isValid gathers every rule breach into a
 * caller's buffer, and compare orders fields by group, table, column and name.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.EmptyEnumeration;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;
import com.wm.util.sort.Sortable;

import java.util.Enumeration;
import java.util.Vector;

public class ProfileFieldMetaData extends TNFixedData implements Sortable {

  /**
   * Each slot index comes from nextID() in declaration order, and that order mirrors the rows of
   * the table passed to the constructor, so a new field needs its row and its index at the same
   * position.
   */
  protected int GROUP_IDX = nextID();
  protected int MAXLEN_IDX = nextID();
  protected int EXTENDED_IDX = nextID();
  protected int REQD_IDX = nextID();
  protected int REG_IDX = nextID();
  protected int DELETED_IDX = nextID();
  protected int VALIDVALS_IDX = nextID();
  protected int DEFAULTVAL_IDX = nextID();
  protected int DATATYPE_IDX = nextID();
  protected int NAME_IDX = nextID();
  protected int TABLE_IDX = nextID();
  protected int COLUMN_IDX = nextID();
  protected int DESCRIPTN_IDX = nextID();
  protected int FIELDID_IDX = nextID();
  protected int DISPLAY_IDX = nextID();
  protected int GROUPNAME_IDX = nextID();

  /**
   * Placed between entries when a Vector of valid values is stored as one string;
   * ValidValueTokenizer splits on the same four characters, so changing it here alone would stop
   * stored values from reading back.
   */
  public static final String VALUE_SEP = "|~~|";
  
  public static IData create() {
    return new ProfileFieldMetaData();
  }
  
  /**
   * Defaults: group ID and max length start at -1, and the Extended, Required, Registration and
   * Deleted flags start false. Displayable starts true and every text slot starts null, so a fresh
   * object counts as a standard field and getGroupID returns -1 until setGroupID is called.
   */
  public ProfileFieldMetaData() {
    super(new Object[][]{
                        {"GroupID"             , Short.valueOf("-1") }  // field 0, used by this class
                       ,{"MaxLength"           , Integer.valueOf("-1") }  // field 1, used by this class
                       ,{"Extended?"           , new MBoolean(false) }    // field 2, used by this class
                       ,{"Required?"           , new MBoolean(false) }    // field 3, used by this class
                       ,{"Registration?"       , new MBoolean(false) }    // field 4, used by this class
                       ,{"Deleted?"            , new MBoolean(false) }    // field 5, used by this class
                       ,{"ValidValues"         , null }                   // field 6, used by this class
                       ,{"DefaultValue"        , null }                   // field 7, used by this class
                       ,{"Datatype"            , null }                   // field 8, used by this class
                       ,{"Name"                , null }                   // field 9, used by this class
                       ,{"Table"               , null }                   // field 10, used by this class
                       ,{"Column"              , null }                   // field 11, used by this class
                       ,{"Description"         , null }                   // field 12, used by this class
                       ,{"ProfileFieldID"      , null }                   // field 13, used by this class
                       ,{"Displayable?"        , new MBoolean(true)  }    // field 14, used by this class
                       ,{"GroupName"           , null }                   // field 15, used by this class
                     }
             );
  }
  
  /**
   * The boolean setters update the stored MBoolean in place when one exists, and create a new one
   * only when the slot is null; setExtended, delete and undelete work the same way.
   */
  public final void setRegistration(boolean reg){
    if(get(REG_IDX) != null){
      ((MBoolean) get(REG_IDX)).setValue(reg);
    }else{
      this.set(REG_IDX, new MBoolean(reg));
    }
  }
  
  public final void setRequired(boolean reqd){
    if(get(REQD_IDX) != null){
      ((MBoolean) get(REQD_IDX)).setValue(reqd);
    }else{
      this.set(REQD_IDX, new MBoolean(reqd));
    }    
  }
  
  public final void setDisplayable(boolean disp){
    if(get(DISPLAY_IDX) != null){
      ((MBoolean) get(DISPLAY_IDX)).setValue(disp);
    }else{
      this.set(DISPLAY_IDX, new MBoolean(disp));
    }
  }
  
  public final void setMaxLength(int len){
    set(MAXLEN_IDX, Integer.valueOf(len));
  }
  
  public final void setDescription(String desc){
    set(DESCRIPTN_IDX, desc);
  }
  
  /**
   * Only group IDs of 1 or more are accepted. Zero or a negative value, such as the -1 default,
   * throws IllegalArgumentException before the slot changes.
   */
  public final void setGroupID(short group) {
    if (group < 1) {
      throw new IllegalArgumentException(SystemLog2.clientFormat(
        3,
        4014,
        I18NUtil.formatNumber(group),
        "0"
      ));
    }
    set(GROUP_IDX, Short.valueOf(group));
  }
  
  public final void setFieldID(String id){
    set(FIELDID_IDX, id);
  }
  
  public final void setExtended(boolean ext){
    if(get(EXTENDED_IDX) != null){
      ((MBoolean) get(EXTENDED_IDX)).setValue(ext);
    }else{
      this.set(EXTENDED_IDX, new MBoolean(ext));
    } 
  }
  
  /**
   * Table and column can be set only on standard fields, so call these before setExtended(true).
   * Once a field is extended they throw, and a table or column set earlier stays in place and
   * makes isValid report it.
   */
  public final void setTable(String table) throws ProfileStoreException{
    if(isExtended())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4102));
    set(TABLE_IDX, table);
  }
  
  public final void setColumn(String column) throws ProfileStoreException{
    if(isExtended())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4100));
    set(COLUMN_IDX, column);
  }
  
  /**
   * Only extended fields can be deleted or restored; on a standard field both methods throw and
   * leave the flag unchanged.
   */
  public final void delete() throws ProfileStoreException{
    if(isStandard())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4012));
    
    if(get(DELETED_IDX) != null){
      ((MBoolean) get(DELETED_IDX)).setValue(true);
    }else{
      this.set(DELETED_IDX, new MBoolean(true));
    } 
  }
  
  public final void undelete() throws ProfileStoreException{
    if(isStandard())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4062));
    
    if(get(DELETED_IDX) != null){
      ((MBoolean) get(DELETED_IDX)).setValue(false);
    }else{
      this.set(DELETED_IDX, new MBoolean(false));
    } 
  }
  
  public final void setFieldName(String name){
    set(NAME_IDX, name);
  }
  
  /**
   * A null datatype throws ProfileStoreException, while a non-null name outside the nine listed
   * ones throws IllegalArgumentException, so callers see different exception types for the two
   * cases.
   */
  public final void setDatatype(String datatype) throws ProfileStoreException{
    if(datatype == null)
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4078));
    if(! (I18NUtil.isEqual(datatype, "String") ||
          I18NUtil.isEqual(datatype, "Fixed") ||
          I18NUtil.isEqual(datatype, "Binary") ||
          I18NUtil.isEqual(datatype, "Integer") ||
          I18NUtil.isEqual(datatype, "SmallInt") ||
          I18NUtil.isEqual(datatype, "LongInt") ||
          I18NUtil.isEqual(datatype, "Char") ||
          I18NUtil.isEqual(datatype, "Float") ||
          I18NUtil.isEqual(datatype, "Boolean")))
      throw new IllegalArgumentException(SystemLog2.clientFormat(3, 4080, datatype));
    
    set(DATATYPE_IDX, datatype);
  }
  
  /**
   * Default and valid values belong to extended fields only, so these setters throw for a standard
   * field.
   */
  public final void setDefaultValue(String defVal) throws ProfileStoreException{
    if(isStandard())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4124));
    set(DEFAULTVAL_IDX, defVal);
  }
  
  public final void setValidValues(String validVals) throws ProfileStoreException{
    if(isStandard())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4054));
    set(VALIDVALS_IDX, validVals);
  }
  
  public final void setValidValues(Vector validVals) throws ProfileStoreException{
    if(isStandard())
      throw new ProfileStoreException(SystemLog2.clientFormat(3, 4054));
    // A null or empty Vector clears the slot to null, which getValidValues then returns as an
    // empty enumeration.
    if((validVals == null) || (validVals.isEmpty())){
      this.set(VALIDVALS_IDX, null);
    } else{
      // Each element is cast to String and followed by the separator, and the final separator is
      // then cut off: ["A","B"] becomes "A|~~|B". An empty element is kept here but dropped on
      // reading back, so ["A","","B"] is stored as "A|~~||~~|B" and yields only A and B.
      StringBuffer values = new StringBuffer();
      Enumeration elems = validVals.elements();
      while(elems.hasMoreElements()){
        values.append((String) elems.nextElement());
        values.append(VALUE_SEP);
      }
      values.setLength(values.length() - VALUE_SEP.length());
      
      this.set(VALIDVALS_IDX, values.toString());
    }
  }
  
  public final void setGroupName(String groupName){
    set(GROUPNAME_IDX, groupName);
  }
  
  public final String getFieldID(){
    return (String) get(FIELDID_IDX);
  }
  
  /**
   * Widens the stored Short, and returns -1 for a field whose group was never set.
   */
  public final int getGroupID() {
    return ((Short) get(GROUP_IDX)).shortValue();
  }

	public final String getDisplayName(){
    if((String)get(NAME_IDX) != null)
      return (String)get(NAME_IDX);
    return null;
  }

  /**
   * Falls back to the column when the name is null or empty, so a standard field without a name is
   * still identified by its column.
   */
  public final String getFieldName(){
    String fieldName =  getDisplayName();
    if(fieldName == null || fieldName.length() == 0) {
        return (String)get(COLUMN_IDX);
    } else {
        return fieldName;
    }    
  }

  public final int getMaxLength(){
    return ((Integer) get(MAXLEN_IDX)).intValue();
  }
  
  /**
   * isExtended and isStandard read the same flag and are always opposites. Both expect the slot to
   * be non-null, as the constructor default provides.
   */
  public final boolean isExtended(){
    return ((MBoolean) get(EXTENDED_IDX)).getValue();
  }
  
  public final boolean isStandard(){
    return (!((MBoolean) get(EXTENDED_IDX)).getValue());
  }
  
  public final boolean isRequired(){
    return ((MBoolean) get(REQD_IDX)).getValue();
  }
  
  public final boolean isRegistration(){
    return ((MBoolean) get(REG_IDX)).getValue();
  }
    
  public final boolean isDisplayable(){
    return ((MBoolean) get(DISPLAY_IDX)).getValue();
  }
  
  public final boolean isDeleted(){
    return ((MBoolean) get(DELETED_IDX)).getValue();
  }
  
  public final String getTable(){
    return (String) get(TABLE_IDX);
  }
  
  public final String getColumn(){
    return (String) get(COLUMN_IDX);
  }

  public final String getDatatype(){
    return (String) get(DATATYPE_IDX);
  }
  
  public final String getDefaultValue(){
    return (String) get(DEFAULTVAL_IDX);
  }
  
  public final String getValidValueString(){
    return (String) get(VALIDVALS_IDX);
  }
  
  /**
   * Returns null for a standard field but an empty enumeration for an extended field with no
   * stored values, so callers must handle both. Otherwise the stored string is split by
   * ValidValueTokenizer, which drops empty entries.
   */
  public final Enumeration getValidValues(){
    if(isStandard())
      return null;
    String sVals = getValidValueString();
    if(sVals == null)
      return new EmptyEnumeration();
    Vector vals = new Vector();
    ValidValueTokenizer tokens = new ValidValueTokenizer(sVals);
    while(tokens.hasMoreTokens()){
      vals.addElement(tokens.nextToken());
    }
    return vals.elements();
  }
  
  public final String getDescription(){
    return (String) get(DESCRIPTN_IDX);
  }
  
  public final String getGroupName(){
    return (String) get(GROUPNAME_IDX);
  }
  
  
  /**
   * Appends one newline-ended message per problem to the caller's buffer, and returns true only
   * when nothing was appended; measuring from the starting length lets the buffer already hold
   * earlier text. Extended fields need a name and must have no table or column. Standard fields
   * need a table and a column, must have no default value and must not be deleted. Every field
   * needs a datatype.
   */
  public final boolean isValid(StringBuffer err){
    int startLen = err.length();
    
    if(isExtended()){
      // getFieldName falls back to the column, but an extended field must have no column, so in
      // practice this check requires a name.
      if(getFieldName() == null || getFieldName().length() == 0)
        err.append(SystemLog2.clientFormat(3, 4122) + "\n");
      if(getTable() != null)
        err.append(SystemLog2.clientFormat(3, 4033) + "\n");
      if(getColumn() != null)
        err.append(SystemLog2.clientFormat(3, 4032) + "\n");

    } else {
      if(getTable() == null || getTable().length() == 0)
        err.append(SystemLog2.clientFormat(3, 4069) + "\n");      
      if(getColumn() == null || getColumn().length() == 0)
        err.append(SystemLog2.clientFormat(3, 4044) + "\n");
       
      if(getValidValues() != null)
        err.append(SystemLog2.clientFormat(3, 4084) + "\n");
      if(getDefaultValue() != null)
        err.append(SystemLog2.clientFormat(3, 4086) + "\n");
      if(isDeleted())
        err.append(SystemLog2.clientFormat(3, 4126) + "\n");
    }
    
    if(getDatatype() == null)
      err.append(SystemLog2.clientFormat(3, 4090) + "\n");
    
    if(err.length() == startLen)
      return true;
    return false;
  }
  
  /**
   * Builds a key of padded group ID, table, column and name for each object, then compares the
   * other object's key against this one's, so the raw result runs backwards. Negating it when
   * reverse is false gives ascending order, and reverse true gives descending. The column argument
   * is ignored, and any object that is not a ProfileFieldMetaData compares as equal.
   */
  public final int compare(Sortable compareTo, boolean reverse, int column){
    if(!(compareTo instanceof ProfileFieldMetaData))
      return 0;
    
    String key = I18NUtil.concat(new String[]{
                                              ((ProfileFieldMetaData) compareTo).formatGroupID(),
                                              ((ProfileFieldMetaData) compareTo).getTable(),
                                              ((ProfileFieldMetaData) compareTo).getColumn(),
                                              ((ProfileFieldMetaData) compareTo).getFieldName()
                                             });
    int result = key.compareTo(I18NUtil.concat(new String[]{
                                              formatGroupID(),
                                              getTable(),
                                              getColumn(),
                                              getFieldName()
                                             }));
    if(reverse)
      return result;
    return result * -1;
  }
  
  /**
   * Left-pads the formatted group ID to five characters so that string comparison follows numeric
   * order. For example, 7 becomes "00007" and sorts before "00012", whereas a bare "7" would sort
   * after "12". Values of five or more characters are returned unchanged.
   */
  private final String formatGroupID(){
    String s = I18NUtil.formatNumber(getGroupID());
    switch(s.length()){
      case 1 : return I18NUtil.concat("0000", s);
      case 2 : return I18NUtil.concat("000", s);
      case 3 : return I18NUtil.concat("00", s);
      case 4 : return I18NUtil.concat("0", s);
      default : return s;
    }
  }
  
  /**
   * Extended fields print their name, group, datatype and max length, plus default and valid
   * values when set; standard fields print only table.column. The flags and the field ID follow
   * for both kinds, each on its own indented line.
   */
  public final String toString(){
    StringBuffer sb = new StringBuffer();
    if(isExtended()){
      sb.append(I18NUtil.concat(new String[]{"\n  ", "Extended Field: ", getFieldName()}));
      sb.append(I18NUtil.concat(new String[]{"\n  ", "Group ID: ", I18NUtil.formatNumber(getGroupID())}));
      sb.append(I18NUtil.concat(new String[]{"\n  ", "Group Name: ", getGroupName()}));
      sb.append(I18NUtil.concat(new String[]{"\n  ", "Datatype: ", getDatatype()}));
      if(getDefaultValue() != null)
        sb.append(I18NUtil.concat(new String[]{"\n  ", "Default Value: ", getDefaultValue()}));
      if(getValidValueString() != null)
        sb.append(I18NUtil.concat(new String[]{"\n  ", "Valid Values: ", getValidValueString()}));
      sb.append(I18NUtil.concat(new String[]{"\n  ", "Max Length: ", I18NUtil.formatNumber(getMaxLength())}));
    } else {
      sb.append(I18NUtil.concat(new String[]{"\n  ", "Standard Field: ", getTable(), ".", getColumn()}));
    }
    sb.append(I18NUtil.concat(new String[]{"\n  ", "Required: ", (isRequired()? "true":"false")}));
    sb.append(I18NUtil.concat(new String[]{"\n  ", "Registration: ", (isRegistration()? "true":"false")}));
    sb.append(I18NUtil.concat(new String[]{"\n  ", "Displayable: ", (isDisplayable()? "true":"false")}));
    
    sb.append(I18NUtil.concat(new String[]{"\n  ", "FieldID: ", getFieldID()} ));
    
    return sb.toString();
  }
  
}
