/*
 * Holds the SQL text for the trading-network database operations in one static map from dotted key
 * strings to statement text, filled entirely by the static initializer when the class is first
 * initialized. Callers look a statement up with get and bind the '?' markers themselves, in the
 * order the markers appear in the text; get returns null for a key that was never put. Most
 * entries are complete statements, but some end in 'IN ', 'WHERE ' or 'AND ' and expect the caller
 * to append the rest, and a few carry '#' or '<%LIMIT%>' marks that must be replaced in the text
 * before the statement is prepared. The archive entries share ARCHIVE_WorkTable: it must be filled
 * first, the copy statements then read the live rows it names, the delete statements remove them,
 * and the work table is emptied last.
 */
package com.wm.app.tn.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only static lookups, so every caller in the process reads the same map.
 */
public class DBOpsHashMap {
    /**
     * The private constructor stops other code from creating instances; nothing in the class calls
     * it.
     */
    private DBOpsHashMap(){
    }
    /**
     * Keys are dotted names grouped by the operation family that uses them, and values are
     * statement text. The static block fills the map before get or size can run, because class
     * initialization completes first. A put with a key already present replaces the earlier text
     * without any error, so a repeated key would leave only the last statement reachable and size
     * would count it once. After the static block the shown code only reads the map.
     */
    private static Map<String, String> queries=new HashMap<String,String>();
    static {
        //BizDocAttributeDefOps
        queries.put("bda.select.all","SELECT AttributeID,AttributeName,AttributeDescription,AttributeType,LastModified,Deleted,Persist,BDASystem FROM BizDocAttributeDef WHERE BDASystem = 0 ");
        // System attributes are the BDASystem = 1 rows. Unlike the user-attribute queries this one
        // does not return the BDASystem column, since every row it yields carries the same value.
        queries.put("bda.select.allSystemAttributes","SELECT AttributeID,AttributeName,AttributeDescription,AttributeType,LastModified,Deleted,Persist FROM BizDocAttributeDef WHERE BDASystem = 1 ");
        // The bound flag is compared with Deleted, so one statement lists either live or deleted
        // user attributes; BDASystem = 0 keeps system attributes out of both lists.
        queries.put("bda.select.all.del","SELECT AttributeID,AttributeName,AttributeDescription,AttributeType,LastModified,Deleted,Persist,BDASystem FROM BizDocAttributeDef WHERE Deleted = ? AND BDASystem = 0 ");
        // Eight markers in column order: AttributeID, AttributeName, AttributeDescription,
        // AttributeType, LastModified, Deleted, Persist, BDASystem. The caller supplies
        // AttributeID, so the id must be chosen before the insert runs.
        queries.put("bda.insert","INSERT INTO BizDocAttributeDef (AttributeID,AttributeName,AttributeDescription,AttributeType, LastModified,Deleted,Persist,BDASystem) VALUES (?,?,?,?,?,?,?,?) ");
        // Reads the stored value of one binary type for one partner; the same statement text is
        // also stored under pro.select.binary, so both keys return identical rows.
        queries.put("pro.select.storedQueries","SELECT Value FROM PartnerBinary WHERE PartnerID=? AND Type=? ");
        // The AttributeID that selects the row is bound last, after the seven new column values,
        // so the marker order differs from bda.insert. Binding the id first would write it into
        // AttributeName and match the row by the description's value instead.
        queries.put("bda.update","UPDATE BizDocAttributeDef SET AttributeName = ?, AttributeDescription = ?, AttributeType = ?, LastModified = ?, Deleted = ?, Persist = ?, BDASystem = ? WHERE AttributeID = ? ");
        // Removes every attribute link of one document type at once; with bdta.insert a caller can
        // replace a type's attribute set by deleting all links and inserting each wanted pair
        // again.
        queries.put("bdta.delete","DELETE FROM BizDocTypeAttribute WHERE TypeID = ? ");
        // The plain join on PartnerProfileField returns only the extended fields for which this
        // partner has a stored value. Markers are PartnerID, then the Deleted flag. ProfileTbl IS
        // NULL keeps to the extended fields, the ones the stdflds queries exclude with ProfileTbl
        // IS NOT NULL. Rows come back in ProfileFieldID order.
        queries.put("optimized.pro.select.extflddefs","SELECT pf.ProfileFieldID, pf.Name, pf.ProfileTbl, pf.ProfileCol, pf.Registration, pf.Required, pf.MaxLength, pf.GroupID, pf.DataType, pf.Description, pf.Display, pf.ValidValues, pf.DefaultValue, pf.Deleted, ppf.ValueString, ppf.ValueBinary FROM ProfileField pf, PartnerProfileField ppf WHERE ppf.PartnerID=? AND pf.ProfileFieldID=ppf.ProfileFieldID AND Deleted = ? AND pf.ProfileTbl IS NULL ORDER BY pf.ProfileFieldID ");
        // Unlike the entry above, the PartnerID test sits inside the LEFT OUTER JOIN's ON clause,
        // so every matching field definition is returned even when the partner has no value, with
        // ValueString and ValueBinary then null. Moving that test into WHERE would drop those
        // rows. Markers: PartnerID, Deleted flag, GroupID.
        queries.put("optimized.pro.select.extflddefs.groupid","SELECT pf.ProfileFieldID, pf.Name, pf.ProfileTbl, pf.ProfileCol, pf.Registration, pf.Required, pf.MaxLength, pf.GroupID, pf.DataType, pf.Description, pf.Display, pf.ValidValues, pf.DefaultValue, pf.Deleted, ppf.ValueString, ppf.ValueBinary FROM ProfileField pf LEFT OUTER JOIN PartnerProfileField ppf ON ppf.PartnerID=? AND pf.ProfileFieldID=ppf.ProfileFieldID WHERE pf.ProfileTbl IS NULL AND Deleted = ? AND GroupID = ? ORDER BY pf.ProfileFieldID ");
        // One row per type and attribute pair; bind TypeID first, then AttributeID.
        queries.put("bdta.insert","INSERT INTO BizDocTypeAttribute (TypeID,AttributeID) VALUES (?,?) ");
        // The join to BizDocAttributeDef only serves to drop system attributes, so a type's list
        // never includes a BDASystem = 1 attribute even when a link row for it exists.
        queries.put("bdta.select","SELECT bdta.AttributeID FROM BizDocTypeAttribute bdta, BizDocAttributeDef bda WHERE bdta.TypeID = ? AND bdta.AttributeID = bda.AttributeID AND bda.BDASystem = 0 ");
        // Reverse lookup from one attribute to every document type using it;
        // docattr.references.doctype runs the same query.
        queries.put("bdta.sel_types","SELECT TypeID FROM BizDocTypeAttribute WHERE AttributeID = ? ");
        // AttributeName is stored next to the id in this table as a value bound at insert time;
        // bda.update touches only BizDocAttributeDef, so a renamed attribute keeps its old name
        // here until the rows are rewritten.
        queries.put("bdba.insert","INSERT INTO BizDocBAMAttribute (TypeID,AttributeID,AttributeName) VALUES (?,?,?) ");
        // Clears all BAM attribute rows of a type in one statement, mirroring bdta.delete for the
        // plain links.
        queries.put("bdba.delete","DELETE FROM BizDocBAMAttribute WHERE TypeID = ? ");


        //BizDocTypeDefOps
        queries.put("bdt.select.byname","SELECT TypeID FROM BizDocTypeDef WHERE TypeName=? ");
        // Returns every type whether deleted or not; bdt.select.all.del takes the Deleted flag as
        // its one marker when a filtered list is wanted.
        queries.put("bdt.select.all","SELECT TypeID,TypeName,TypeDescription,LastModified,Deleted,TypeData,BDType FROM BizDocTypeDef ");
        queries.put("bdt.select.all.del","SELECT TypeID,TypeName,TypeDescription,LastModified,Deleted,TypeData,BDType FROM BizDocTypeDef WHERE Deleted = ? ");
        // Eight markers: TypeID, TypeName, TypeDescription, TypeData, LastModified, Deleted,
        // SubTypeID, BDType. bdt.update rewrites neither SubTypeID nor BDType, so both keep their
        // insert values for the life of the row.
        queries.put("bdt.insert","INSERT INTO BizDocTypeDef (TypeID,TypeName,TypeDescription,TypeData,LastModified,Deleted, SubTypeID, BDType) VALUES (?,?,?,?,?,?,?,?) ");
        // Marker order is TypeDescription, TypeData, TypeName, LastModified, Deleted, then the
        // TypeID key; TypeName comes third here, not second as in the insert, so binders cannot
        // share one sequence.
        queries.put("bdt.update","UPDATE BizDocTypeDef SET TypeDescription = ?, TypeData = ?, TypeName = ?, LastModified = ?, Deleted = ? WHERE TypeID = ? ");
        // COUNT(*) always yields exactly one row, so a type with no documents gives a count of
        // zero rather than an empty result; a nonzero count shows BizDoc rows still refer to the
        // type.
        queries.put("bdt.documents.exist","SELECT Count(*) FROM BizDoc WHERE DocTypeID = ? ");
        // Removes only the type row; its links in BizDocTypeAttribute and BizDocBAMAttribute are
        // removed by bdta.delete and bdba.delete, which take the same TypeID.
        queries.put("bdt.delete","DELETE FROM BizDocTypeDef WHERE TypeID = ? ");


        //RoutingRuleOps
        queries.put("rr.insert","INSERT INTO ProcessingRule (RuleID, RuleIndex,RuleName,RuleDescription,RuleData,LastModified,Disabled, LastChangeID, LastChangeUser, LastChangeSession) VALUES (?,?,?,?,?,?,?,?,?,?) ");
        // The closing LastChangeID = ? test makes this an optimistic update: the first
        // LastChangeID marker is the new stamp written, the last one is the stamp the caller read
        // earlier. If another session changed the rule in between, the stored stamp no longer
        // matches and zero rows are updated, which the caller sees in the update count. Example:
        // read stamp 7 and write 8; if a rival already wrote 8, the WHERE fails and nothing
        // changes. RuleIndex is never set here.
        queries.put("rr.update","UPDATE ProcessingRule SET RuleName = ?, RuleDescription = ?, RuleData = ?, LastModified = ?, Disabled = ?, LastChangeID = ?, LastChangeUser = ?, LastChangeSession = ? WHERE RuleID = ? AND LastChangeID = ? ");
        // Same optimistic guard as rr.update, but only LastModified, Disabled and the three change
        // stamps are written, so rule text, name and position stay untouched. RuleID and the
        // expected old LastChangeID are the final two markers.
        queries.put("rr.updateStatus","UPDATE ProcessingRule SET LastModified = ?, Disabled = ?, LastChangeID = ?, LastChangeUser = ?, LastChangeSession = ? WHERE RuleID = ? AND LastChangeID = ? ");
        // Reads one rule by RuleID; RuleData comes first in the column list, ahead of the key
        // columns.
        queries.put("rr.select","SELECT RuleData,RuleID,RuleIndex,RuleName,RuleDescription,Disabled,LastModified, LastChangeID, LastChangeUser, LastChangeSession FROM ProcessingRule WHERE RuleID = ? ");
        // Returns every rule sorted by RuleIndex, lowest first, which is the order the
        // index-shifting statements below maintain.
        queries.put("rr.select.all","SELECT RuleData,RuleID,RuleIndex,RuleName,RuleDescription,Disabled,LastModified, LastChangeID, LastChangeUser, LastChangeSession FROM ProcessingRule ORDER BY RuleIndex ASC ");
        // Ends at 'WHERE ' with no condition, so the caller must append one before preparing; the
        // trailing space keeps the appended text from running into the keyword.
        queries.put("rr.select.query","SELECT RuleID FROM ProcessingRule WHERE ");
        // Has no WHERE clause and removes every processing rule in the table.
        queries.put("rr.delete.all","DELETE FROM ProcessingRule ");
        // Removes a single rule by id; it does not shift the remaining indexes, which
        // rr.update.index.forDelete does as a separate step.
        queries.put("rr.delete.byID","DELETE FROM ProcessingRule WHERE RuleID = ? ");
        // Opens a slot before inserting a rule: every rule at or after the target index moves up
        // by one. Example: indexes 0,1,2 and a new rule at 1 become 0,2,3, so rr.insert can then
        // use 1 without a clash. It has to run before the insert, or the new rule would be shifted
        // too.
        queries.put("rr.update.index.forAdd","UPDATE ProcessingRule SET RuleIndex = RuleIndex + 1 WHERE RuleIndex >= ? ");
        // Closes the gap after a delete: only rules strictly after the removed index move down by
        // one. Example: removing the rule at 1 from 0,1,2,3 leaves 0,2,3, which this turns into
        // 0,1,2.
        queries.put("rr.update.index.forDelete","UPDATE ProcessingRule SET RuleIndex = RuleIndex - 1 WHERE RuleIndex > ? ");
        // Sets one rule's index directly and shifts nothing else, so moving a rule needs the
        // caller to combine it with the forAdd and forDelete shifts, or to set each affected
        // rule's index itself.
        queries.put("rr.update.index.forMove","UPDATE ProcessingRule SET RuleIndex = ? WHERE RuleID = ? ");
        // ProcessingRuleModification holds change stamps for the rule list as a whole rather than
        // per rule; this seeds the row the stamps are kept in.
        queries.put("rr.mod.insert","INSERT INTO ProcessingRuleModification (LastChangeID,LastChangeUser,LastChangeSession) VALUES(?,?,?) ");
        // Has no WHERE clause, so it rewrites the stamps on every row of
        // ProcessingRuleModification.
        queries.put("rr.mod.update","UPDATE ProcessingRuleModification SET LastChangeID = ?, LastChangeUser = ?, LastChangeSession = ? ");
        // Returns the list-wide change stamp and user; comparing the stamp with one read earlier
        // tells a caller whether the rule list changed since.
        queries.put("rr.isListCurrent","SELECT LastChangeID, LastChangeUser FROM ProcessingRuleModification ");
        // Sorted highest first, so the first row holds the largest RuleIndex and an empty result
        // means no rules exist. The tab characters inside the text are ordinary whitespace to SQL.
        queries.put("rr.getRuleIndex","SELECT RuleIndex FROM " +
                "\tProcessingRule ORDER BY " +
                "\tRuleIndex DESC ");


        // BizDocDataAttrOps
        queries.put("bdda.select","SELECT AttributeID,StringValue,NumberValue,DateValue FROM BizDocAttribute WHERE DocID = ? ");
        // Ends with 'IN ': the caller appends a parenthesized list such as (?,?,?) and binds one
        // DocID per marker. DocID is selected here, unlike bdda.select, so rows of several
        // documents can be told apart.
        queries.put("bdda.select.list","SELECT DocID,AttributeID,StringValue,NumberValue,DateValue FROM BizDocAttribute WHERE DocID IN ");
        // Same columns as bdda.select but read from ARCHIVE_BizDocAttribute, for documents already
        // moved by the archive statements.
        queries.put("bdda.archive.select","SELECT AttributeID,StringValue,NumberValue,DateValue FROM ARCHIVE_BizDocAttribute WHERE DocID = ? ");
        // Archive counterpart of bdda.select.list, also waiting for an appended id list.
        queries.put("bdda.archive.select.list","SELECT DocID,AttributeID,StringValue,NumberValue,DateValue FROM ARCHIVE_BizDocAttribute WHERE DocID IN ");
        // Five markers: DocID, AttributeID, then the string, number and date values.
        queries.put("bdda.insert","INSERT INTO BizDocAttribute (DocID,AttributeID,StringValue,NumberValue,DateValue) VALUES (?,?,?,?,?) ");
        // Removes one attribute value of one document, leaving its other attributes in place.
        queries.put("bdda.delete.attribute","DELETE FROM BizDocAttribute WHERE DocID = ? AND AttributeID = ? ");
        // Removes all scalar attribute values of a document; array values live in
        // BizDocArrayAttribute and need bdaa.delete.
        queries.put("bdda.delete","DELETE FROM BizDocAttribute WHERE DocID = ? ");


        //BizDocArrayDataAttrOps
        queries.put("bdaa.select","SELECT AttributeID,SeqNumber,StringValue,NumberValue,DateValue FROM BizDocArrayAttribute WHERE DocID = ? ORDER BY 1, 2 ");
        // The single-document query above orders by column positions 1 and 2, AttributeID then
        // SeqNumber, so each array attribute's elements arrive in sequence. This list form ends
        // with 'IN ' for the caller's id list and has no ORDER BY, so row order is left to the
        // database.
        queries.put("bdaa.select.list","SELECT DocID,AttributeID,SeqNumber,StringValue,NumberValue,DateValue FROM BizDocArrayAttribute WHERE DocID IN ");
        // Archive counterpart ordered the same way by AttributeID and SeqNumber.
        queries.put("bdaa.archive.select","SELECT AttributeID,SeqNumber,StringValue,NumberValue,DateValue FROM ARCHIVE_BizDocArrayAttribute WHERE DocID = ? ORDER BY 1, 2 ");
        // Archive list form, again ending in 'IN ' with no ordering.
        queries.put("bdaa.archive.select.list","SELECT DocID, AttributeID,SeqNumber,StringValue,NumberValue,DateValue FROM ARCHIVE_BizDocArrayAttribute WHERE DocID IN ");
        // Six markers: DocID, AttributeID, SeqNumber, then the three typed values; SeqNumber is
        // what keeps element order for the ORDER BY above.
        queries.put("bdaa.insert","INSERT INTO BizDocArrayAttribute (DocID,AttributeID,SeqNumber,StringValue,NumberValue,DateValue) VALUES (?,?,?,?,?,?) ");
        queries.put("bdaa.delete","DELETE FROM BizDocArrayAttribute WHERE DocID = ? ");


        //BizDocOps
        queries.put("bd.poll","SELECT DocID, DocTimestamp FROM BizDoc WHERE (ReceiverID = ? AND RoutingStatus = 'POLLABLE') ORDER BY DocTimestamp ASC ");
        // Same as bd.poll except the receiver is any partner linked to the user name in
        // PartnerUser, so a user tied to several partners polls all of them in one query, oldest
        // DocTimestamp first.
        queries.put("bd.poll.byUserName","SELECT DocID, DocTimestamp FROM BizDoc WHERE (ReceiverID IN (SELECT PartnerID FROM PartnerUser WHERE UserName=?) AND RoutingStatus = 'POLLABLE') ORDER BY DocTimestamp ASC ");
        // The RoutingStatus = 'POLLABLE' test means a document already accepted, or one addressed
        // to another receiver, updates zero rows, so a repeated accept shows up as a zero count.
        // Markers: ReceiverID, DocID.
        queries.put("bd.poll.accept","UPDATE BizDoc SET RoutingStatus = 'ACCEPTED' WHERE ReceiverID = ? AND DocID = ? AND RoutingStatus = 'POLLABLE' ");
        // Same guard and markers as bd.poll.accept, setting the 'ACCEPTED W/ ERR' status instead.
        queries.put("bd.poll.accerr","UPDATE BizDoc SET RoutingStatus = 'ACCEPTED W/ ERR' WHERE ReceiverID = ? AND DocID = ? AND RoutingStatus = 'POLLABLE' ");
        // Puts a document back into the POLLABLE state from any status, with no receiver check, by
        // DocID alone.
        queries.put("bd.poll.queue","UPDATE BizDoc SET RoutingStatus = 'POLLABLE' WHERE DocID = ? ");
        // Relationship rows are directional: DocID, RelatedDocID and the relationship text are
        // bound in that order.
        queries.put("bd.relate","INSERT INTO BizDocRelationship (DocID,RelatedDocID,Relationship) VALUES (?,?,?) ");
        // The OR makes the lookup direction-blind: bind the same DocID to both markers to get
        // every relationship where the document sits on either side.
        queries.put("bd.relate.select","SELECT DocID,RelatedDocID,Relationship FROM BizDocRelationship WHERE (DocID = ? OR RelatedDocID = ?) ");
        // Archive form of the same two-sided lookup, again binding one DocID twice.
        queries.put("bd.archive.relate.select","SELECT DocID,RelatedDocID,Relationship FROM ARCHIVE_BizDocRelationship WHERE (DocID = ? OR RelatedDocID = ?) ");
        // Lists every document sharing a GroupID with the bound value.
        queries.put("bd.relate.grselect","SELECT DocID FROM BizDoc WHERE GroupID = ? ");
        // Archive form of the group lookup.
        queries.put("bd.relate.archive.grselect","SELECT DocID FROM ARCHIVE_BizDoc WHERE GroupID = ? ");
        // Returns the DocID itself, so an empty result means no such document.
        queries.put("bd.exists","SELECT DocID FROM BizDoc WHERE DocID = ? ");
        // Fifteen columns; DocID is not selected because the caller already holds it, while the
        // list form below adds it as the first column.
        queries.put("bd.select","SELECT DocTimestamp,DocTypeID,SenderID,ReceiverID, NativeID,GroupID,ConversationID,RoutingStatus,UserStatus,ReceiveSvc, OrigSenderID,OrigReceiverID, LastModified, Comments, RepeatNum FROM BizDoc WHERE DocID = ? ");
        // Ends with 'IN ' and waits for the caller's list of DocID markers.
        queries.put("bd.select.list","SELECT DocID,DocTimestamp,DocTypeID,SenderID,ReceiverID, NativeID,GroupID,ConversationID,RoutingStatus,UserStatus,ReceiveSvc, OrigSenderID,OrigReceiverID, LastModified, Comments, RepeatNum FROM BizDoc WHERE DocID IN ");
        // Archive form of bd.select with the same fifteen columns.
        queries.put("bd.archive.select","SELECT DocTimestamp,DocTypeID,SenderID,ReceiverID, NativeID,GroupID,ConversationID,RoutingStatus,UserStatus,ReceiveSvc, OrigSenderID,OrigReceiverID, LastModified, Comments, RepeatNum FROM ARCHIVE_BizDoc WHERE DocID = ? ");
        // Archive list form, ending in 'IN '.
        queries.put("bd.archive.select.list","SELECT DocID,DocTimestamp,DocTypeID,SenderID,ReceiverID, NativeID,GroupID,ConversationID,RoutingStatus,UserStatus,ReceiveSvc, OrigSenderID,OrigReceiverID, LastModified, Comments, RepeatNum FROM ARCHIVE_BizDoc WHERE DocID IN ");
        // Picks the newest 'Comments' activity entry for the document: the subquery finds
        // MAX(EntryTimestamp) among its comment entries and the outer query keeps the entry with
        // that time. Both markers take the same DocID. Two comment entries sharing the newest
        // timestamp both come back.
        queries.put("bd.select.comments","SELECT Comments, EntryTimestamp, B2BUser FROM BizDoc d, ActivityLog e WHERE d.DocID = e.RelatedDocID AND d.DocID = ? AND EntryClass = 'Comments' AND EntryTimestamp = (SELECT MAX(EntryTimestamp) FROM ActivityLog WHERE RelatedDocID = ? AND EntryClass = 'Comments') ");
        // Archive form using ARCHIVE_BizDoc and ARCHIVE_ActivityLog for both the join and the MAX
        // subquery.
        queries.put("bd.select.comments.archive","SELECT Comments, EntryTimestamp, B2BUser FROM ARCHIVE_BizDoc d, ARCHIVE_ActivityLog e WHERE d.DocID = e.RelatedDocID AND d.DocID = ? AND EntryClass = 'Comments' AND EntryTimestamp = (SELECT MAX(EntryTimestamp) FROM ARCHIVE_ActivityLog WHERE RelatedDocID = ? AND EntryClass = 'Comments') ");
        // Parts come back in PartIndex order, so a caller rebuilding the document sees them in
        // stored order.
        queries.put("bd.select.content","SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex, StorageRef FROM BizDocContent WHERE DocID = ? ORDER BY PartIndex ");
        // List form ending in 'IN '; it has no ORDER BY, so parts of each document may arrive in
        // any order.
        queries.put("bd.select.content.list","SELECT DocID,PartName, MimeType, StorageType, ContentLength, Content, PartIndex, StorageRef FROM BizDocContent WHERE DocID IN ");
        // Archive form of the ordered content read.
        queries.put("bd.select.archivecontent","SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex, StorageRef FROM ARCHIVE_BizDocContent WHERE DocID = ? ORDER BY PartIndex ");
        // Archive content list, ending in 'IN '.
        queries.put("bd.select.archivecontent.list","SELECT DocID,PartName, MimeType, StorageType, ContentLength, Content, PartIndex, StorageRef FROM ARCHIVE_BizDocContent WHERE DocID IN ");
        // Finds one part of a document by its PartName.
        queries.put("bd.select.contentpart","SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex, StorageRef FROM BizDocContent WHERE DocID = ? AND PartName = ? ");
        // Finds one part by PartIndex instead of by name.
        queries.put("bd.select.contentpart.bypartindex","SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex, StorageRef FROM BizDocContent WHERE DocID = ? AND PartIndex = ? ");
        // EntryType = 0 limits the activity log to one entry type for the document.
        queries.put("bd.select.event","SELECT EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser, EntryTimestamp,RelatedInstanceID FROM ActivityLog WHERE RelatedDocID = ? AND EntryType = 0 ");
        // List form: the EntryType test comes before 'IN ' so the caller's list can be appended at
        // the end.
        queries.put("bd.select.event.list","SELECT EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser, EntryTimestamp,RelatedInstanceID FROM ActivityLog WHERE EntryType = 0 AND RelatedDocID IN ");
        // Archive form of the single-document event read.
        queries.put("bd.select.archiveevent","SELECT EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser, EntryTimestamp,RelatedInstanceID FROM ARCHIVE_ActivityLog WHERE RelatedDocID = ? AND EntryType = 0 ");
        // Archive event list, ending in 'IN '.
        queries.put("bd.select.archiveevent.list","SELECT EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser, EntryTimestamp,RelatedInstanceID FROM ARCHIVE_ActivityLog WHERE EntryType = 0 AND RelatedDocID IN ");
        // Same statement as bd.exists under another key.
        queries.put("bd.unique.webm","SELECT DocID FROM BizDoc WHERE DocID = ? ");
        // The bd.unique.nat counts test whether a NativeID is already in use, by NativeID alone
        // here and below with sender, with sender and receiver, or with sender and document type.
        // COUNT(*) always yields one row, and zero means no earlier document matches.
        queries.put("bd.unique.nat","SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? ");
        // Markers: NativeID, SenderID.
        queries.put("bd.unique.natsnd","SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND SenderID = ? ");
        // Markers: NativeID, SenderID, ReceiverID.
        queries.put("bd.unique.natsndrcv","SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND SenderID = ? AND ReceiverID = ? ");
        // Markers: NativeID, SenderID, DocTypeID.
        queries.put("bd.unique.natsndtyp","SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND SenderID = ? AND DocTypeID = ? ");
        // Adds one user status value to the FX_UserStatus list read by bd.unique.userstatus.
        queries.put("bd.insert.unique.userstatus","INSERT INTO FX_UserStatus (UserStatus) VALUES (?) ");
        // Returns the known user status values in ascending order.
        queries.put("bd.unique.userstatus","SELECT UserStatus FROM FX_UserStatus ORDER BY UserStatus ASC ");
        // Adds one routing status value to the FX_RoutingStatus list.
        queries.put("bd.insert.unique.routingstatus","INSERT INTO FX_RoutingStatus (RoutingStatus) VALUES (?) ");
        // Returns the known routing status values in ascending order.
        queries.put("bd.unique.routestatus","SELECT RoutingStatus FROM FX_RoutingStatus ORDER BY RoutingStatus ASC ");
        // Eighteen markers in the column order written, with Date_Dim_ID and Time_Dim_ID last.
        queries.put("bd.insert","INSERT INTO BizDoc (DocID,DocTimestamp,DocTypeID,SenderID,ReceiverID, NativeID,GroupID,ConversationID, RoutingStatus,UserStatus,LastModified,ReceiveSvc, OrigSenderID,OrigReceiverID,Comments,RepeatNum, Date_Dim_ID, Time_Dim_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
        // Marker order is DocID, PartName, MimeType, ContentLength, Content, StorageType,
        // StorageRef, PartIndex, which differs from the column order the select entries return.
        queries.put("bd.insert.content","INSERT INTO BizDocContent (DocID,PartName, MimeType, ContentLength, Content, StorageType, StorageRef, PartIndex) VALUES (?,?,?,?,?,?,?,?) ");
        // DocID and PartName select the part and are bound last; the part name itself cannot be
        // changed by this statement.
        queries.put("bd.replace.content","UPDATE BizDocContent SET MimeType = ?, ContentLength =?, Content =?, StorageType =?, StorageRef =?, PartIndex =? WHERE DocID=? AND PartName=? ");
        // Sets only RoutingStatus, stamping LastModified with the bound value.
        queries.put("bd.status.sysonly","UPDATE BizDoc SET RoutingStatus = ?, LastModified = ? WHERE DocID = ? ");
        // Sets only UserStatus, also stamping LastModified.
        queries.put("bd.status.usronly","UPDATE BizDoc SET UserStatus = ?, LastModified = ? WHERE DocID = ? ");
        // Archive form of the user-status change, for documents already moved to ARCHIVE_BizDoc.
        queries.put("bd.status.archiveusronly","UPDATE ARCHIVE_BizDoc SET UserStatus = ?, LastModified = ? WHERE DocID = ? ");
        // Sets both statuses and LastModified in one statement.
        queries.put("bd.status.both","UPDATE BizDoc SET RoutingStatus = ?, UserStatus = ?, LastModified = ? WHERE DocID = ? ");
        // Rewrites seven system attributes by DocID but leaves LastModified as it was, unlike the
        // status updates.
        queries.put("bd.update.sysattrs","UPDATE BizDoc SET SenderID=?, ReceiverID=?, NativeID=?, GroupID=?, ConversationID=?, RoutingStatus=?, UserStatus=? WHERE DocID=? ");
        // Sets RepeatNum to the bound value; the resubmit form below increments it instead.
        queries.put("bd.update.repeat","UPDATE BizDoc SET RepeatNum = ? WHERE DocID = ? ");
        // Increments RepeatNum on the document that the bound document resubmits: the subquery
        // finds the DocID of the relationship whose RelatedDocID is the bound id and whose text
        // contains 'RESUBMI'. With no such relationship nothing changes; the scalar subquery must
        // yield at most one row, or the database rejects the statement.
        queries.put("bd.update.repeat.resubmit","UPDATE BizDoc SET RepeatNum=RepeatNum+1 WHERE DocID = " +
                "(SELECT BDR.DocID FROM BizDocRelationship BDR WHERE BDR.RelatedDocID = ? AND BDR.Relationship like " +
                "'%RESUBMI%') ");
        // Reads every document stamped at or before the bound time, with its key and both
        // timestamps.
        queries.put("bd.get.prior.documents","SELECT DocID, DocTimestamp, LastModified from BizDoc WHERE DocTimestamp <= ? ");
        // Inclusive at both ends: a document stamped exactly at either bound is returned.
        queries.put("bd.get.inbetween.documents","SELECT DocID, DocTimestamp, LastModified from BizDoc WHERE DocTimestamp >= ? AND DocTimestamp <= ? ");
        // Pairs with the two reads above: each selected document is rewritten by DocID with new
        // DocTimestamp and LastModified values.
        queries.put("bd.update.BizDoc.documents","Update BizDoc Set DocTimestamp=?, LastModified=? Where DocID=? ");

        // Each get and update pair from here on reads rows whose time column falls in an inclusive
        // range and rewrites that column by key: EDITracking, BizDocTypeDef, ActivityLog,
        // BizDocAttributeDef and both EDIStatus time columns. Each update writes only the one
        // column named.
        queries.put("bd.get.editracking.documents","select DOCID, DOCTIMESTAMP, DocTypeID from EDITracking where DOCTIMESTAMP >= ? and DOCTIMESTAMP <= ? ");
        // Rewrites DOCTIMESTAMP for one EDITracking row by DocID.
        queries.put("bd.update.editracking.documents","Update EDITracking set DOCTIMESTAMP=? Where DocID=? ");

        // Reads document types whose LastModified falls in the inclusive range.
        queries.put("bd.get.bizdoctypedef","select typeID, typeName, LastModified from Bizdoctypedef where LASTMODIFIED >= ? and LASTMODIFIED <= ? ");
        // Rewrites LastModified for one type by typeID.
        queries.put("bd.update.bizdoctypedef","Update Bizdoctypedef Set LASTMODIFIED=? Where typeID=? ");

        // Reads activity entries in the inclusive EntryTimeStamp range, keyed by ActivityLogID.
        queries.put("bd.get.activityLog.Entries","select ActivityLogID, EntryType, EntryTimeStamp from ActivityLog where EntryTimeStamp >= ? and EntryTimeStamp <= ? ");
        // Rewrites EntryTimeStamp for one activity entry.
        queries.put("bd.update.activityLog.Entries","Update ActivityLog Set EntryTimeStamp=? Where ActivityLogID=? ");

        // Reads attribute definitions whose LastModified falls in the inclusive range.
        queries.put("bd.get.bizdocattributedef.Entries","select AttributeID, AttributeName, LastModified from bizdocattributedef where LastModified >= ? and LastModified <= ? ");
        // Rewrites LastModified for one attribute definition by AttributeID.
        queries.put("bd.update.bizdocattributedef.Entries","Update bizdocattributedef Set LastModified=? Where AttributeID=? ");

        // Reads EDIStatus rows by TimeCreated; this pair needs that column to exist, which the
        // column check below can test first.
        queries.put("bd.get.edistatus.Entries.TimeCreated","select TNDocID, EDICtrlID, TimeCreated from EDIStatus where TimeCreated >= ? and TimeCreated <= ? ");
        // Rewrites TimeCreated by TNDocID; the update is keyed by TNDocID alone, so all rows
        // sharing that id receive the same value.
        queries.put("bd.update.edistatus.Entries.TimeCreated","Update EDIStatus Set TimeCreated=? Where TNDocID=? ");

        // Same range read over the TimeStamp column.
        queries.put("bd.get.edistatus.Entries.TimeStamp","select TNDocID, EDICtrlID, TimeStamp from EDIStatus where TimeStamp >= ? and TimeStamp <= ? ");
        // Rewrites TimeStamp by TNDocID.
        queries.put("bd.update.edistatus.Entries.TimeStamp","Update EDIStatus Set TimeStamp=? Where TNDocID=? ");

        //Checks whether the EDIStatus table has the TimeCreated column (Oracle).
        queries.put("bd.edistatus.column.check","Select 1 from dual where exists " +
                "(select 1 from user_tab_columns where table_name = 'EDIStatus' and column_name = 'TimeCreated') ");

        // Same statement as bd.update.BizDoc.documents, written with different keyword case.
        queries.put("bd.update.bizDocTS","UPDATE BizDoc SET DocTimestamp = ?, LastModified = ? WHERE DocID = ? ");
        // Counts a document's parts stored with the bound StorageType; one row always comes back.
        queries.put("bd.count.largeparts","SELECT Count(*) FROM BizDocContent WHERE DocID = ? and StorageType = ? ");
        // Oracle accepts SELECT UNIQUE as DISTINCT, so each document with at least one 'tspace'
        // part is listed once; the text ends in 'IN ' for the caller's id list.
        queries.put("bd.count.largeparts.list","SELECT UNIQUE DocID FROM BizDocContent WHERE StorageType = 'tspace' AND DocID IN ");
        // Archive form of the per-document storage count.
        queries.put("bd.count.archivelargeparts","SELECT Count(*) FROM ARCHIVE_BizDocContent WHERE DocID = ? and StorageType = ? ");
        // Archive list form, again ending in 'IN '.
        queries.put("bd.count.archivelargeparts.list","SELECT UNIQUE DocID FROM ARCHIVE_BizDocContent WHERE StorageType = 'tspace' AND DocID IN ");
        // Changes only the ConversationID of one document.
        queries.put("bd.update.convId","UPDATE BizDoc SET ConversationID = ? WHERE DocID = ? ");
        // Overwrites the Comments column; the history read by bd.select.comments lives in
        // ActivityLog and is not touched here.
        queries.put("bd.update.comments","UPDATE BizDoc SET Comments = ? WHERE DocID = ? ");
        // Archive form of the comment update.
        queries.put("bd.update.archivecomments","UPDATE ARCHIVE_BizDoc SET Comments = ? WHERE DocID = ? ");

        // Records one unique key against a document; the archive statements move and delete these
        // rows by DocID.
        queries.put("bdunique.insert","INSERT INTO BizDocUniqueKeys (DocID, UniqueKey) VALUES(?,?) ");
        // Thirteen markers in the listed order; ActivityLogID is the eleventh, not the first, so
        // binders must follow this list rather than the table layout.
        queries.put("event.insert","INSERT INTO ActivityLog (EntryTimestamp,EntryType,EntryClass, BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,RelatedInstanceID,RelatedStepID,B2BUser,ActivityLogID,RelatedDocTypeID,RelatedProcRuleID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) ");
        // Uses the same column list and marker order as event.insert, so one binding routine
        // serves both tables.
        queries.put("event.archiveinsert","INSERT INTO ARCHIVE_ActivityLog (EntryTimestamp,EntryType,EntryClass, BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,RelatedInstanceID,RelatedStepID,B2BUser,ActivityLogID,RelatedDocTypeID,RelatedProcRuleID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) ");

        //NewProfileOps
        queries.put("pro.select.corp","SELECT PartnerID, CorporationName, OrgUnitName, Deleted, Type, Status, Self, TNVersion, B2BcomMember, PreferredLocale, RoutingOff, Substatus FROM Partner WHERE PartnerID=? ");
        // Uses OrgUnitName IS NULL instead of a marker because a comparison with NULL is never
        // true in SQL; the .orgunitname variant below handles partners that do have an org unit.
        queries.put("pro.id.select.corpname","SELECT PartnerID FROM Partner WHERE CorporationName=? AND OrgUnitName IS NULL ");
        // Matches a partner by both corporation and org unit name.
        queries.put("pro.id.select.corpname.orgunitname","SELECT PartnerID FROM Partner WHERE CorporationName=? AND OrgUnitName=? ");
        // Reads a partner's delivery settings; a partner without a Remote row gives an empty
        // result, which pro.count.remote can test.
        queries.put("pro.select.remote","SELECT RemoteStatus, PreferredProtocol, PollingFrequency, Certificate, CACertificate, PrivateKey, DeliveryMaxRetries, DeliveryRetryWait, PollingProtocol, RetryFactor, DeliveryQueue FROM Remote WHERE PartnerID=? ");
        // COUNT(*) gives one row, zero or one for an existing key.
        queries.put("pro.count.corp","SELECT COUNT(*) FROM Partner WHERE PartnerID=? ");
        // Shows whether the partner has a Remote row, which decides between pro.updt.remote and
        // pro.insert.remote.
        queries.put("pro.count.remote","SELECT COUNT(*) FROM Remote WHERE PartnerID=? ");
        // ContactID IS NULL separates a partner's own addresses from its contacts' addresses,
        // which live in the same table; rows come back by SequenceNumber.
        queries.put("pro.select.corpaddr","SELECT AddressID, AddressLine1, AddressLine2, AddressLine3, City, State_Province, Zip_PostalCode, Country, PartnerID, SequenceNumber FROM Address WHERE PartnerID=? AND ContactID IS NULL ORDER BY SequenceNumber ASC ");
        // Reads one address by id; PartnerID is not selected.
        queries.put("pro.select.corpaddr.byID","SELECT AddressID, AddressLine1, AddressLine2, AddressLine3, City, State_Province, Zip_PostalCode, Country,SequenceNumber FROM Address WHERE AddressID=? ");
        // Counts only partner-level addresses, by the same ContactID IS NULL test.
        queries.put("pro.count.corpaddr","SELECT COUNT(*) FROM Address WHERE PartnerID=? AND ContactID IS NULL ");
        // Lists a partner's contacts in SequenceNumber order.
        queries.put("pro.select.contacts","SELECT ContactID, PartnerID, Surname, GivenName, RoleDescription, SequenceNumber, EmailAddress, TelNumber, TelExtension, FaxNumber, PagerNumber, Type FROM Contact WHERE PartnerID=? ORDER BY SequenceNumber ASC ");
        // Reads one contact by ContactID alone.
        queries.put("pro.select.contact","SELECT ContactID, PartnerID, Surname, GivenName, RoleDescription, SequenceNumber, EmailAddress, TelNumber, TelExtension, FaxNumber, PagerNumber, Type FROM Contact WHERE ContactID=? ");
        // Requires both ids to match, so a contact id under another partner counts as zero.
        queries.put("pro.count.contact","SELECT COUNT(*) FROM Contact WHERE PartnerID=? AND ContactID=? ");
        // Checks that a contact type code exists before it is used.
        queries.put("pro.count.contact.type","SELECT COUNT(*) FROM ContactType WHERE Type=? ");
        // Checks that an external ID type code exists.
        queries.put("pro.count.id.type","SELECT COUNT(*) FROM IDType WHERE Type=? ");
        // Counts a partner's external ids of one type.
        queries.put("pro.count.id.type.partner","SELECT COUNT(*) FROM PartnerID WHERE InternalID=? AND IDType=? ");
        // Checks that a binary type code exists.
        queries.put("pro.count.binary.type","SELECT COUNT(*) FROM BinaryType WHERE Type=? ");
        // Addresses of one contact, in SequenceNumber order.
        queries.put("pro.select.contactaddr","SELECT AddressID, ContactID, AddressLine1, AddressLine2, AddressLine3, City, State_Province, Zip_PostalCode, Country, SequenceNumber FROM Address WHERE ContactID=? ORDER BY SequenceNumber ASC ");
        // Counts a contact's addresses.
        queries.put("pro.count.contaddr","SELECT COUNT(*) FROM Address WHERE ContactID=? ");
        // Counts by AddressID to show whether an address row exists.
        queries.put("pro.count.addr","SELECT COUNT(*) FROM Address WHERE AddressID=? ");
        // Returns all destinations of a partner, including the stored Password column.
        queries.put("pro.select.destinations","SELECT PartnerID, Protocol, PrimaryAddr, Host, Port, Location, UserName, Password, CustomData, DestinationID FROM Destination WHERE PartnerID=? ");
        // Returns only the destination key and password, for code that handles passwords on their
        // own.
        queries.put("pro.select.pwhandle.destinations","SELECT DestinationID, Password FROM Destination WHERE PartnerID=? ");
        // Matches a destination by partner, protocol and primary address together.
        queries.put("pro.count.destination","SELECT COUNT(*) FROM Destination WHERE PartnerID=? AND Protocol=? AND PrimaryAddr=? ");
        // Counts destinations across all partners using a protocol.
        queries.put("pro.count.destination.protocol","SELECT COUNT(*) FROM Destination WHERE Protocol=? ");
        // Shows whether a destination id exists.
        queries.put("pro.count.destination.id","SELECT COUNT(*) FROM Destination WHERE DestinationID=? ");
        // Destinations of one partner restricted to one protocol.
        queries.put("pro.select.protocol.destinations","SELECT PartnerID, Protocol, PrimaryAddr, Host, Port, Location, UserName, Password, CustomData, DestinationID FROM Destination WHERE PartnerID=? AND Protocol=? ");
        // Sorted by SequenceNumber, with PartnerIDID as a second key so rows with equal sequence
        // numbers still come back in a fixed order.
        queries.put("pro.select.ids","SELECT ExternalID, IDType, InternalID, PartnerIDID, SequenceNumber FROM PartnerID WHERE InternalID=? ORDER BY SequenceNumber ASC, PartnerIDID ASC ");
        // Same ordering, limited to one ID type.
        queries.put("pro.select.id","SELECT ExternalID, IDType, InternalID, PartnerIDID, SequenceNumber FROM PartnerID WHERE InternalID=? AND IDType=? ORDER BY SequenceNumber ASC, PartnerIDID ASC ");
        // Lists partner ids by the bound Deleted flag.
        queries.put("pro.select.pIds.by.delstatus","SELECT PartnerID FROM Partner WHERE Deleted=? ");
        // Counts the same set as pro.select.pIds.by.delstatus.
        queries.put("pro.count.pIds.by.delstatus","SELECT count(*) FROM Partner WHERE Deleted=? ");
        // Maps every external id of one type to its internal partner id.
        queries.put("pro.select.id.map","SELECT ExternalID, InternalID FROM PartnerID WHERE IDType=? ");
        // Counts uses of an external id and type across all partners.
        queries.put("pro.count.id","SELECT COUNT(*) FROM PartnerID WHERE ExternalID=? AND IDType=? ");
        // InternalID<>? excludes the partner being saved, so a nonzero count means another partner
        // already holds that external id and type. Example: partner A owns ('123', type 1);
        // checking that pair for A gives 0, for B gives 1.
        queries.put("pro.count.id.partners","SELECT COUNT(*) FROM PartnerID WHERE ExternalID=? AND IDType=? AND InternalID<>? ");
        // Counts all external ids of a partner, of any type.
        queries.put("pro.count.any.id","SELECT COUNT(*) FROM PartnerID WHERE InternalID=? ");
        // PartnerIDID != ? excludes only the single id row being edited, so other rows of the same
        // partner are counted too, unlike the InternalID test above.
        queries.put("pro.count.id.allPartnersInclSelf","SELECT COUNT(*) FROM PartnerID WHERE ExternalID=? AND IDType=? AND PartnerIDID!=? ");
        // Counts field definitions in a group.
        queries.put("pro.count.fields","SELECT COUNT(*) FROM ProfileField WHERE GroupID=? ");
        // Shows whether a field definition id exists.
        queries.put("pro.count.field","SELECT COUNT(*) FROM ProfileField WHERE ProfileFieldID=? ");
        // {oj ...} is the JDBC outer-join escape, which the driver rewrites into its own syntax.
        // The LEFT OUTER JOIN keeps partners without a Remote row, giving null remote columns. The
        // Deleted flag is bound and 'Pending' partners are left out; sorted by corporation and org
        // unit.
        queries.put("pro.select.summaries","SELECT p.PartnerID, CorporationName, OrgUnitName, Type, Self, Status, RemoteStatus, PreferredProtocol, PollingProtocol, TNVersion, Deleted, DeliveryRetryWait, DeliveryMaxRetries, RetryFactor, RoutingOff, Substatus FROM {oj Partner p LEFT OUTER JOIN Remote r ON (p.PartnerID = r.PartnerID)} WHERE Deleted=? AND Status <> 'Pending' ORDER BY CorporationName, OrgUnitName ");
        // No filter at all: every partner, deleted or pending, with Status and Substatus qualified
        // as p columns.
        queries.put("pro.select.all.summaries","SELECT p.PartnerID, CorporationName, OrgUnitName, Type, Self, p.Status, RemoteStatus, PreferredProtocol, PollingProtocol, TNVersion, Deleted, DeliveryRetryWait, DeliveryMaxRetries, RetryFactor, RoutingOff, p.Substatus FROM {oj Partner p LEFT OUTER JOIN Remote r ON (p.PartnerID = r.PartnerID)} ORDER BY CorporationName, OrgUnitName ");
        // Every non-pending partner regardless of the Deleted flag.
        queries.put("pro.select.all.active.summaries","SELECT p.PartnerID, CorporationName, OrgUnitName, Type, Self, p.Status, RemoteStatus, PreferredProtocol, PollingProtocol, TNVersion, Deleted, DeliveryRetryWait, DeliveryMaxRetries, RetryFactor, RoutingOff, p.Substatus FROM {oj Partner p LEFT OUTER JOIN Remote r ON (p.PartnerID = r.PartnerID)} WHERE p.Status <> 'Pending' ORDER BY CorporationName, OrgUnitName ");
        // One partner's summary, keyed by PartnerID.
        queries.put("pro.select.summary","SELECT p.PartnerID, CorporationName, OrgUnitName, Type, Self, p.Status, RemoteStatus, PreferredProtocol, PollingProtocol, TNVersion, Deleted, DeliveryRetryWait, DeliveryMaxRetries, RetryFactor, RoutingOff, p.Substatus FROM {oj Partner p LEFT OUTER JOIN Remote r ON (p.PartnerID = r.PartnerID)} WHERE p.PartnerID=? ");
        // Reads the Deleted flag of a named partner with a given org unit.
        queries.put("deleted.corpName.corpUnit","SELECT Deleted FROM Partner WHERE CorporationName=? and OrgUnitName=? ");
        // Null-org-unit form, for the same reason as pro.id.select.corpname.
        queries.put("deleted.corpName.corpUnitIsNull","SELECT Deleted FROM Partner WHERE CorporationName=? and OrgUnitName IS NULL ");
        // The LEFT joins to PartnerID repeat a partner once per external id row, sorted by
        // ExternalID. WHERE keeps the host partner (Self = ?) whatever its flags, plus non-pending
        // partners with the bound Deleted flag whose id row has the bound type or no id row at
        // all. Markers: Self, Deleted, IDType.
        queries.put("pro.select.summaries.extid","SELECT p.PartnerID, CorporationName, OrgUnitName, Type, Self, Status, RemoteStatus, PreferredProtocol, PollingProtocol, TNVersion, Deleted, DeliveryRetryWait, DeliveryMaxRetries, RetryFactor, ExternalID, RoutingOff FROM {oj Partner p LEFT OUTER JOIN Remote r ON (p.PartnerID = r.PartnerID) LEFT OUTER JOIN PartnerID ON (p.PartnerID = InternalID) } WHERE Self=? OR (Deleted=? AND (IDType=? OR IDType IS NULL) AND Status <> 'Pending') ORDER BY ExternalID ");
        // Same columns, markers and filter as the entry above; only the nesting of the two outer
        // joins inside the escape differs, with the PartnerID join placed inside the Remote join.
        queries.put("pro.select.summaries.extid.ora","SELECT p.PartnerID, CorporationName, OrgUnitName, Type, Self, Status, RemoteStatus, PreferredProtocol, PollingProtocol, TNVersion, Deleted, DeliveryRetryWait, DeliveryMaxRetries, RetryFactor, ExternalID, RoutingOff FROM {oj Partner p LEFT OUTER JOIN Remote r LEFT OUTER JOIN PartnerID ON (p.PartnerID = InternalID) ON (p.PartnerID = r.PartnerID) } WHERE Self=? OR (Deleted=? AND (IDType=? OR IDType IS NULL) AND Status <> 'Pending') ORDER BY ExternalID ");
        // Resolves an external id and type to the internal partner id, skipping partners whose
        // Deleted value differs from the third marker.
        queries.put("pro.select.intid","SELECT pi.InternalID FROM PartnerID pi, Partner p WHERE pi.ExternalID=? AND pi.IDType=? AND pi.InternalID=p.PartnerID AND p.Deleted=? ");
        // Reverse of the entry above: internal id and type to the external id.
        queries.put("pro.select.extid","SELECT ExternalID FROM PartnerID WHERE InternalID=? AND IDType=? ");
        // Finds the partner whose Self column equals the bound value.
        queries.put("pro.select.hostid","SELECT PartnerID FROM Partner WHERE Self=? ");
        // Maps a PartnerID row key to the owning partner.
        queries.put("pro.select.intidByIdKey","SELECT InternalID FROM PartnerID WHERE PartnerIDID=? ");
        // Maps a destination key to the owning partner.
        queries.put("pro.select.intidByDestKey","SELECT PartnerID FROM Destination WHERE DestinationID=? ");
        // Reads the ID type stored on one PartnerID row.
        queries.put("pro.select.idTypeByIdKey","SELECT IDType FROM PartnerID WHERE PartnerIDID=? ");
        // The contact type is resolved from its description by a scalar subquery; if two
        // ContactType rows shared a description the subquery would yield two rows and the database
        // would reject the statement.
        queries.put("pro.select.typeofcontact","SELECT ContactID, PartnerID, Surname, GivenName, RoleDescription, SequenceNumber, EmailAddress, TelNumber, TelExtension, FaxNumber, PagerNumber, Type FROM Contact WHERE PartnerID=? AND Type=(SELECT Type FROM ContactType WHERE Description=?) ORDER BY SequenceNumber ");
        // Reads only the Substatus column of one partner.
        queries.put("onboarding.substatus.select","SELECT Substatus FROM Partner WHERE PartnerID=? ");
        queries.put("pro.select.extflds.NOTUSED","SELECT pf.ProfileFieldID, pf.Name, pf.ProfileTbl, pf.ProfileCol, pf.Registration, pf.Required, pf.MaxLength, pf.GroupID, pf.DataType, pf.Description, pf.Display, pf.ValidValues, pf.DefaultValue, pf.Deleted, x.ValueBinary, x.ValueString FROM {oj ProfileField pf LEFT OUTER JOIN (select * from PartnerProfileField where PartnerID=?) x ON pf.ProfileFieldID=x.ProfileFieldID } WHERE pf.GroupID=? AND Deleted=? AND ProfileTbl IS NULL ");
        // Lists the definitions of every field the partner holds a value for, without the values
        // themselves and without a ProfileTbl filter.
        queries.put("select.all.extflds.for.partner","SELECT pf.ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField pf, PartnerProfileField ppf WHERE pf.ProfileFieldID=ppf.ProfileFieldID AND ppf.PartnerID=? ");
        // Lists every extended field definition, deleted or not.
        queries.put("select.all.extflds","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField pf WHERE ProfileTBL is NULL ");
        // A row matches when Name equals either of the first two bound values; the third marker is
        // PartnerID.
        queries.put("pro.select.extfld","SELECT pf.ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted, ValueBinary, ValueString FROM ProfileField pf, PartnerProfileField ppf WHERE (pf.Name=? OR pf.Name=?) AND pf.ProfileFieldID=ppf.ProfileFieldID AND ppf.PartnerID=? ");
        // Same columns keyed by field id instead of name; markers are ProfileFieldID, then
        // PartnerID.
        queries.put("pro.select.extfld.id","SELECT pf.ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted, ValueBinary, ValueString FROM ProfileField pf, PartnerProfileField ppf WHERE pf.ProfileFieldID=? AND pf.ProfileFieldID=ppf.ProfileFieldID AND ppf.PartnerID=? ");
        // Returns only the stored value columns, with the same two-name match as
        // pro.select.extfld.
        queries.put("pro.select.extfld.val","SELECT ValueBinary, ValueString FROM PartnerProfileField ppf, ProfileField pf WHERE (pf.Name=? OR pf.Name=?) AND pf.ProfileFieldID=ppf.ProfileFieldID AND ppf.PartnerID=? ");
        // ProfileTbl IS NOT NULL keeps to standard fields, the ones mapped onto a profile table
        // column.
        queries.put("pro.select.stdflds","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display FROM ProfileField WHERE GroupID=? AND ProfileTbl IS NOT NULL ");
        // Extended field definitions of a group with the bound Deleted flag.
        queries.put("pro.select.extflddefs","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField WHERE GroupID=? AND Deleted=? AND ProfileTbl IS NULL ");
        // Looks a definition up by name within one group.
        queries.put("pro.select.extfielddef","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField WHERE Name=? AND GroupId=? ");
        // Matches a definition whose Name equals either bound value, across all groups.
        queries.put("pro.select.extflddef","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField WHERE Name=? OR Name=? ");
        // Reads one definition by id.
        queries.put("pro.select.extflddef.id","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField WHERE ProfileFieldID=? ");
        // Checks for a standard definition by name, table and column together.
        queries.put("pro.stdflddef.exists","SELECT count(*) FROM ProfileField WHERE Name=? AND ProfileTbl = ? AND ProfileCol = ? ");
        // Counts definitions matching either bound name.
        queries.put("pro.extflddef.exists","SELECT count(*) FROM ProfileField WHERE Name=? OR Name=? ");
        // Standard field definitions of a group with the bound Deleted flag.
        queries.put("pro.select.stdflddefs","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField WHERE GroupID=? AND Deleted=? AND ProfileTbl IS NOT NULL ");
        // Looks a standard definition up by table, column and group.
        queries.put("pro.select.stdflddef","SELECT ProfileFieldID, Name, ProfileTbl, ProfileCol, Registration, Required, MaxLength, GroupID, DataType, Description, Display, ValidValues, DefaultValue, Deleted FROM ProfileField WHERE ProfileTbl=? AND ProfileCol=? AND GroupID=? ");
        // Maps a binary type description to its code.
        queries.put("pro.select.bintype","SELECT Type FROM BinaryType WHERE Description=? ");
        // Maps an ID type code to its description.
        queries.put("pro.select.idtype.desc","SELECT Description FROM IDType WHERE Type=? ");
        // Returns the binary value of one type for every partner holding one.
        queries.put("pro.select.binaries","SELECT PartnerID, Value FROM PartnerBinary WHERE Type=? ");
        // Same statement text as pro.select.storedQueries.
        queries.put("pro.select.binary","SELECT Value FROM PartnerBinary WHERE PartnerID=? AND Type=? ");
        // Polling frequency of every partner that has a Remote row.
        queries.put("pro.select.pollfreqs","SELECT PartnerID, PollingFrequency FROM Remote ");
        // Lists every field group as description and id.
        queries.put("pro.select.groups","SELECT Description, ID FROM FieldGroup ");
        // Lists every contact type as description and code.
        queries.put("pro.select.contacttypes","SELECT Description, Type FROM ContactType ");
        // Lists every binary type.
        queries.put("pro.select.binarytypes","SELECT Description, Type FROM BinaryType ");
        // Lists every ID type.
        queries.put("pro.select.idtypes","SELECT Description, Type FROM IDType ");
        // Shows whether a partner holds a binary of one type, choosing between pro.updt.binary and
        // pro.insert.binary.
        queries.put("pro.count.binary","SELECT COUNT(*) FROM PartnerBinary WHERE PartnerID=? AND Type=? ");
        // Shows whether a field group id exists.
        queries.put("pro.count.group","SELECT COUNT(*) FROM FieldGroup WHERE ID=? ");
        // MAX over an empty table returns one row holding NULL rather than no rows, so the caller
        // must handle a null result; the same holds for the three MAX queries below.
        queries.put("pro.max.groups","SELECT MAX(ID) FROM FieldGroup ");
        // Largest ID type code in use.
        queries.put("pro.max.idtypes","SELECT MAX(Type) FROM IDType ");
        // Largest contact type code in use.
        queries.put("pro.max.contacttypes","SELECT MAX(Type) FROM ContactType ");
        // Largest binary type code in use.
        queries.put("pro.max.binarytypes","SELECT MAX(Type) FROM BinaryType ");
        // Twelve markers with PartnerID last; Substatus sits between Status and Self here, while
        // pro.select.corp returns it last.
        queries.put("pro.updt.corp","UPDATE Partner SET CorporationName=?, OrgUnitName=?, Deleted=?, Type=?, Status=?, Substatus=?,Self=?, TNVersion=?, B2BcomMember=?, PreferredLocale=?, RoutingOff=? WHERE PartnerID=? ");
        // Twelve markers with PartnerID last; the order starts with the certificates, unlike the
        // select's column order.
        queries.put("pro.updt.remote","UPDATE Remote SET Certificate=?, CACertificate=?, RemoteStatus=?, PreferredProtocol=?, PollingFrequency=?, DeliveryMaxRetries=?, DeliveryRetryWait=?, PollingProtocol=?, PrivateKey=?, RetryFactor=?, DeliveryQueue=? WHERE PartnerID=? ");
        // Both PartnerID and ContactID sit in WHERE, so a contact id under a different partner
        // updates nothing.
        queries.put("pro.updt.contact","UPDATE Contact SET Surname=?, GivenName=?, RoleDescription=?, SequenceNumber=?, EmailAddress=?, TelNumber=?, TelExtension=?, FaxNumber=?, PagerNumber=?, Type=? WHERE PartnerID=? AND ContactID=? ");
        // PartnerID and ContactID are both written, so this can move an address between a partner
        // and a contact.
        queries.put("pro.updt.address","UPDATE Address SET PartnerID=?, ContactID=?, AddressLine1=?, AddressLine2=?, AddressLine3=?, City=?, State_Province=?, Zip_PostalCode=?, Country=?, SequenceNumber=? WHERE AddressID=? ");
        // PartnerID is not written, so a destination always stays with the partner it was inserted
        // for.
        queries.put("pro.updt.destination","UPDATE Destination SET Host=?, Port=?, Location=?, UserName=?, Password=?, Protocol=?, PrimaryAddr=?, CustomData=? WHERE DestinationID=? ");
        // Can change the owning partner through InternalID; keyed by PartnerIDID.
        queries.put("pro.updt.id","UPDATE PartnerID SET ExternalID=?, IDType=?, InternalID=?, SequenceNumber=? WHERE PartnerIDID=? ");
        // Changes only the Deleted flag of a partner.
        queries.put("pro.updt.deleted","UPDATE Partner SET Deleted=? WHERE PartnerID=? ");
        // Writes the string value alone, leaving ValueBinary as it was.
        queries.put("pro.updt.extfld.string","UPDATE PartnerProfileField SET ValueString=? WHERE ProfileFieldID=? AND PartnerID=? ");
        // Writes the binary value alone, leaving ValueString as it was.
        queries.put("pro.updt.extfld.binary","UPDATE PartnerProfileField SET ValueBinary=? WHERE ProfileFieldID=? AND PartnerID=? ");
        // Changes only Status, leaving Substatus as it was.
        queries.put("pro.updt.status","UPDATE Partner SET Status=? WHERE PartnerID=? ");
        // Changes only Substatus.
        queries.put("pro.updt.substatus","UPDATE Partner SET Substatus=? WHERE PartnerID=? ");
        // Changes only the RemoteStatus column of a partner's Remote row.
        queries.put("pro.updt.remotestatus","UPDATE Remote SET RemoteStatus=? WHERE PartnerID=? ");
        // Thirteen markers with ProfileFieldID last; Display is set by pro.insert.flddef but not
        // written here.
        queries.put("pro.updt.flddef","UPDATE ProfileField SET Name=?, Registration=?, Required=?, DataType=?, ValidValues=?, DefaultValue=?, ProfileTbl=?, ProfileCol=?, Deleted=?, GroupID=?, MaxLength=?, Description=? WHERE ProfileFieldID=? ");
        // Replaces a partner's binary of one type.
        queries.put("pro.updt.binary","UPDATE PartnerBinary SET Value=? WHERE PartnerID=? AND Type=? ");
        // Renames a field group.
        queries.put("pro.updt.group","UPDATE FieldGroup SET Description=? WHERE ID=? ");
        // Renames a contact type.
        queries.put("pro.updt.contacttype","UPDATE ContactType SET Description=? WHERE Type=? ");
        // Renames an ID type.
        queries.put("pro.updt.idtype","UPDATE IDType SET Description=? WHERE Type=? ");
        // Renames a binary type.
        queries.put("pro.updt.binarytype","UPDATE BinaryType SET Description=? WHERE Type=? ");
        // Twelve markers in the listed column order, which matches pro.updt.corp except that
        // PartnerID comes first instead of last.
        queries.put("pro.insert.corp","INSERT INTO Partner (PartnerID, CorporationName, OrgUnitName, Deleted, Type, Status, Substatus, Self, TNVersion, B2BcomMember, PreferredLocale, RoutingOff) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ");
        // Twelve markers with PartnerID first.
        queries.put("pro.insert.remote","INSERT INTO Remote (PartnerID, Certificate, CACertificate, RemoteStatus, PreferredProtocol,PollingFrequency, DeliveryMaxRetries, DeliveryRetryWait, PollingProtocol, PrivateKey, RetryFactor, DeliveryQueue) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ");
        // Eleven markers. For a partner address bind ContactID as null, and for a contact address
        // bind PartnerID as null; the select and delete entries tell the two kinds apart that way.
        queries.put("pro.insert.addr","INSERT INTO Address (AddressID, PartnerID, ContactID, AddressLine1, AddressLine2, AddressLine3, City, State_Province, Zip_PostalCode, Country, SequenceNumber ) VALUES (?,?,?,?,?,?,?,?,?,?,?) ");
        // Twelve markers; ContactID is supplied by the caller.
        queries.put("pro.insert.contact","INSERT INTO Contact (ContactID, PartnerID, Surname, GivenName, RoleDescription, SequenceNumber, EmailAddress, TelNumber, TelExtension, FaxNumber, PagerNumber, Type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ");
        // DestinationID is the last marker here although it is the key.
        queries.put("pro.insert.destination","INSERT INTO Destination (PartnerID, Protocol, PrimaryAddr, Host, Port, Location, UserName, Password, CustomData, DestinationID) VALUES (?,?,?,?,?,?,?,?,?,?) ");
        // Five markers: ExternalID, IDType, InternalID, PartnerIDID, SequenceNumber.
        queries.put("pro.insert.id","INSERT INTO PartnerID (ExternalID, IDType, InternalID, PartnerIDID, SequenceNumber) VALUES (?,?,?,?,?) ");
        // Stores the field name with the value as well, bound fifth.
        queries.put("pro.insert.extfld","INSERT INTO PartnerProfileField (ProfileFieldID, PartnerID, ValueString, ValueBinary, ProfileFieldName) VALUES (?, ?, ?, ?, ?) ");
        // Fourteen markers, Display last.
        queries.put("pro.insert.flddef","INSERT INTO ProfileField (ProfileFieldID, Name, Registration, Required, DataType, ValidValues, DefaultValue, ProfileTbl, ProfileCol, Deleted, GroupID, MaxLength, Description, Display) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
        // Three markers: PartnerID, Type, Value.
        queries.put("pro.insert.binary","INSERT INTO PartnerBinary (PartnerID, Type, Value) VALUES (?, ?, ?) ");
        // The group id is supplied by the caller.
        queries.put("pro.insert.group","INSERT INTO FieldGroup (ID, Description) VALUES (?, ?) ");
        // Type code then description.
        queries.put("pro.insert.contacttype","INSERT INTO ContactType (Type,Description) VALUES (?,?) ");
        // Type code then description.
        queries.put("pro.insert.idtype","INSERT INTO IDType (Type,Description) VALUES (?,?) ");
        // Type code then description.
        queries.put("pro.insert.binarytype","INSERT INTO BinaryType (Type,Description) VALUES (?,?) ");
        // Removes a partner's extended values by group; markers are GroupID, then PartnerID.
        queries.put("pro.del.extflds","DELETE FROM PartnerProfileField WHERE GroupID=? AND PartnerID=? ");
        // Removes one extended value of a partner.
        queries.put("pro.del.extfld","DELETE FROM PartnerProfileField WHERE ProfileFieldID=? AND PartnerID=? ");
        // Removes a definition; partner values for it are removed by their own entries.
        queries.put("pro.del.flddef","DELETE FROM ProfileField WHERE ProfileFieldID=? ");
        // Removes a partner's Remote row.
        queries.put("pro.del.remote","DELETE FROM Remote WHERE PartnerID=? ");
        // Removes a contact by id; its addresses are removed separately.
        queries.put("pro.del.contact","DELETE FROM Contact WHERE ContactID=? ");
        // Removes one address by id.
        queries.put("pro.del.address","DELETE FROM Address WHERE AddressID=? ");
        // Removes one destination by id.
        queries.put("pro.del.destination","DELETE FROM Destination WHERE DestinationID=? ");
        // Removes one external id row by its key.
        queries.put("pro.del.id","DELETE FROM PartnerID WHERE PartnerIDID=? ");
        // Removes only partner-level addresses, keeping contact addresses.
        queries.put("pro.del.corpaddr","DELETE FROM Address WHERE PartnerID=? AND ContactID IS NULL ");
        // Removes a contact's addresses, limited to rows whose PartnerID is null.
        queries.put("pro.del.contactaddr","DELETE FROM Address WHERE ContactID=? AND PartnerID IS NULL ");
        // Removes both partner-level and contact addresses of one partner; bind the same PartnerID
        // to both markers. The subquery reads Contact, so this must run before
        // pro.del.partner.contacts, or the contact addresses no longer match.
        queries.put("pro.del.partner.addrs","DELETE FROM Address WHERE ContactID in (SELECT ContactID from Contact WHERE PartnerID=?) OR PartnerID=? ");
        // Removes every contact of a partner in one statement.
        queries.put("pro.del.partner.contacts","DELETE FROM Contact WHERE PartnerID=? ");
        // Removes every destination of a partner.
        queries.put("pro.del.partner.destinations","DELETE FROM Destination WHERE PartnerID=? ");
        // Removes every external id of a partner.
        queries.put("pro.del.partner.ids","DELETE FROM PartnerID WHERE InternalID=? ");
        // Removes every stored binary of a partner.
        queries.put("pro.del.partner.binaries","DELETE FROM PartnerBinary WHERE PartnerID=? ");
        // Removes every extended field value of a partner.
        queries.put("pro.del.partner.extflds","DELETE FROM PartnerProfileField WHERE PartnerID=? ");
        // Removes one binary type of one partner.
        queries.put("pro.del.binary","DELETE FROM PartnerBinary WHERE PartnerID=? AND Type=? ");
        // Removes a field group by id.
        queries.put("pro.del.group","DELETE FROM FieldGroup WHERE ID=? ");
        // Removes an ID type by code.
        queries.put("pro.del.idtype","DELETE FROM IDType WHERE Type=? ");
        // Removes a contact type by code.
        queries.put("pro.del.contacttype","DELETE FROM ContactType WHERE Type=? ");
        // Removes a binary type by code.
        queries.put("pro.del.binarytype","DELETE FROM BinaryType WHERE Type=? ");


        //DeliveryOps
        queries.put("deliver.svc.select","SELECT ServiceName,B2BInterface,B2BService, Scheduled, RemoteLocation,RemoteUser,RemotePassword FROM DeliveryService ");
        // Seven markers in the listed order, ServiceName first.
        queries.put("deliver.svc.insert","INSERT INTO DeliveryService ( ServiceName,B2BInterface,B2BService,Scheduled, RemoteLocation,RemoteUser,RemotePassword ) VALUES (?,?,?,?,?,?,?) ");
        // ServiceName is the key and is bound last.
        queries.put("deliver.svc.update","UPDATE DeliveryService SET B2BInterface = ?, B2BService = ?, Scheduled = ?, RemoteLocation = ?, RemoteUser = ?, RemotePassword = ? WHERE ServiceName = ? ");
        // Removes one delivery service by name.
        queries.put("deliver.svc.delete","DELETE FROM DeliveryService WHERE ServiceName = ? ");
        // Removes one delivery job by id.
        queries.put("deliver.job.delete","DELETE FROM DeliveryJob WHERE JobID = ? ");
        // Archive form of the job delete.
        queries.put("deliver.archivejob.delete","DELETE FROM ARCHIVE_DeliveryJob WHERE JobID = ? ");
        queries.put("deliver.job.select","SELECT JobID,TimeCreated,TimeUpdated,DocID,JobStatus, TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus, TransportStatusMessage,TransportTime,OutputData,ServiceName,TypeData, QueueName FROM DeliveryJob WHERE ServerID = ? --AND ( ");
        // Jobs assigned to one server that are NEW or PENDING; the column order starts with
        // TypeData.
        queries.put("deliver.job.select.active","SELECT TypeData, JobID,TimeCreated,TimeUpdated,DocID,JobStatus, TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus, TransportStatusMessage,TransportTime,ServiceName,OutputData, QueueName, UserName FROM DeliveryJob WHERE ServerID = ? AND (JobStatus = 'NEW' OR JobStatus = 'PENDING') ");
        // Lists every job of one document.
        queries.put("delivery.jobid.select.docid","SELECT JobID FROM DeliveryJob WHERE DocID = ? ");
        // Jobs on a queue that are QUEUED or DELIVERING.
        queries.put("deliver.jobid.select.queued","SELECT JobID FROM DeliveryJob WHERE QueueName=? AND (JobStatus = 'QUEUED' OR JobStatus = 'DELIVERING') ");
        // The queue name is bound twice, once for the outer filter and once for the MIN subquery;
        // jobs tying on the oldest TimeUpdated are all returned.
        queries.put("deliver.job.oldest.queued","SELECT TypeData,JobID,TimeCreated,TimeUpdated,DocID,JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus,TransportStatusMessage,TransportTime,ServiceName,OutputData,QueueName FROM DeliveryJob WHERE QueueName=? AND JobStatus='QUEUED' AND TimeUpdated = (SELECT MIN(TimeUpdated) FROM DeliveryJob WHERE QueueName=? AND JobStatus='QUEUED') ");
        // Reads one QUEUED job of a queue by JobID; a job in any other state gives no row.
        queries.put("deliver.job.taskid.queued","SELECT TypeData,JobID,TimeCreated,TimeUpdated,DocID,JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus,TransportStatusMessage,TransportTime,ServiceName,OutputData,QueueName FROM DeliveryJob WHERE QueueName=? AND JobStatus='QUEUED' AND JobID=?");
        // Oracle: rank() numbers the HELD jobs of the queue by TimeUpdated and ranking <= ? keeps
        // the oldest N, but tied TimeUpdated values share a rank, so more than N rows can come
        // back. The joins to BizDoc and Partner skip jobs whose receiver has RoutingOff = 1.
        // Markers: queue name, N.
        queries.put("deliveryjob.get.held.jobs.bulk.ora",
                "Select TypeData,JobID,TimeCreated,TimeUpdated,DocID,JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus,TransportStatusMessage,TransportTime,ServiceName,OutputData,QueueName" +
                        " from (select dj.*,rank() over(Order By TimeUpdated) as ranking "
                        + "FROM DeliveryJob dj,BizDoc bd,Partner pr WHERE dj.DocID = bd.DocID AND bd.ReceiverID = pr.PartnerID AND dj.QueueName = ? AND dj.JobStatus = 'HELD' AND pr.RoutingOff <> 1 ) where ranking <= ?");

        // Oracle: the ordering sits in its own subquery, so ROWNUM <= ? counts rows after sorting
        // and keeps the N oldest QUEUED jobs. Markers: ServerID, queue name, N. Example: N = 50
        // moves the 50 oldest queued jobs of that queue to HELD under the bound server.
        queries.put("deliver.job.update.held.bulk.ora",
                "UPDATE DeliveryJob SET JobStatus='HELD', ServerID=? where JobID in (select JobID from (select JobID from DeliveryJob where jobstatus='QUEUED' and QueueName=? order by timeupdated) where rownum <= ? ) "); //Bulk HELD for Oracle
        // SQL Server form: TOP takes its count from the <%LIMIT%> mark, which must be replaced
        // with a number in the text before preparing; only ServerID and the queue name are '?'
        // markers.
        queries.put("deliver.job.update.held.bulk.mssql",
                "UPDATE DeliveryJob SET JobStatus='HELD', ServerID=?  where JobID in (select TOP (<%LIMIT%>) JobID from DeliveryJob where JobStatus='QUEUED' and QueueName=? order by TimeUpdated)"); //Bulk HELD for SQL server
        // DB2 form: FETCH FIRST <%LIMIT%> ROWS ONLY takes the same text substitution, with
        // ServerID and queue name bound.
        queries.put("deliver.job.update.held.bulk.db2",
                "UPDATE DeliveryJob SET JobStatus='HELD', ServerID=? where JobID in (select JobID from (select JobID from DeliveryJob where jobstatus='QUEUED' and QueueName=? order by timeupdated) FETCH FIRST <%LIMIT%> ROWS ONLY)"); //Bulk HELD for DB2

        // Oracle: the same ranking selection as the bulk read above, but the chosen HELD jobs are
        // set to DELIVERING under the bound server. Markers: ServerID, queue name, N.
        queries.put("deliveryjob.update.held.to.delivering.bulk.ora",
                "UPDATE DeliveryJob SET JobStatus='DELIVERING', ServerID=? where JobID in (Select TAB.JobID from (Select dj.JobID,rank() over(order by dj.TimeUpdated) as ranking FROM DeliveryJob dj,BizDoc bd,Partner pr where dj.DocID = bd.DocID AND bd.ReceiverID = pr.PartnerID AND dj.QueueName = ? AND dj.JobStatus = 'HELD' AND pr.RoutingOff <> 1 ) TAB where ranking <= ?)");   //Bulk DELIVERING FOR ORACLE
        // SQL Server form: TOP (<%LIMIT%>) with ORDER BY delj.TimeUpdated picks the oldest held
        // jobs whose receiver is not routing-off.
        queries.put("deliveryjob.update.held.to.delivering.bulk.mssql",
                "UPDATE DeliveryJob SET JobStatus='DELIVERING', ServerID=? where JobID in (Select TOP (<%LIMIT%>) JobID from DeliveryJob delj,BizDoc bd,Partner pr where delj.DocID = bd.DocID AND bd.ReceiverID = pr.PartnerID AND delj.QueueName = ? AND delj.JobStatus = 'HELD' AND pr.RoutingOff <> 1 Order By delj.TimeUpdated)");   //Bulk DELIVERING FOR MSSQL
        // DB2 form of the same move from HELD to DELIVERING, limited by FETCH FIRST.
        queries.put("deliveryjob.update.held.to.delivering.bulk.db2",
                "UPDATE DeliveryJob SET JobStatus='DELIVERING', ServerID=? where JobID in (Select JobID from DeliveryJob delj,BizDoc bd,Partner pr where delj.DocID = bd.DocID AND bd.ReceiverID = pr.PartnerID AND delj.QueueName = ? AND delj.JobStatus = 'HELD' AND pr.RoutingOff <> 1 Order By delj.TimeUpdated FETCH FIRST <%LIMIT%> ROWS ONLY)");   //Bulk DELIVERING FOR DB2
        // Returns every HELD job of the queue to QUEUED under the bound server, with no count
        // limit and no RoutingOff check.
        queries.put("deliveryjob.update.held.to.queued.bulk","UPDATE DeliveryJob SET JobStatus='QUEUED', ServerID=? where jobstatus='HELD' and QueueName=? ");   //Bulk HELD back to QUEUED

        // The JobStatus = 'QUEUED' guard makes this a claim: when two servers race for one job,
        // only the first update changes a row and the other sees a count of zero.
        queries.put("deliver.job.update.delivering","UPDATE DeliveryJob SET JobStatus='DELIVERING', ServerID=? WHERE JobID=? AND JobStatus = 'QUEUED' ");
        // Moves a server's DELIVERING jobs back to QUEUED, regardless of queue.
        queries.put("deliver.job.reset.queued","UPDATE DeliveryJob SET JobStatus='QUEUED' WHERE JobStatus='DELIVERING' AND ServerID=? ");
        // Markers: new ServerID, old ServerID, one excluded status; jobs in that status stay with
        // the old server.
        queries.put("deliver.job.reassign.server1","UPDATE DeliveryJob SET ServerID=? WHERE ServerID=? AND JobStatus<>? ");
        // Same move with two excluded statuses.
        queries.put("deliver.job.reassign.server2","UPDATE DeliveryJob SET ServerID=? WHERE ServerID=? AND JobStatus<>? AND JobStatus<>? ");
        // Reads any job by id; JobID itself is not selected.
        queries.put("deliver.job.select.any","SELECT TypeData, TimeCreated, TimeUpdated, DocID,JobStatus,TimeToWait,Retries, RetryLimit,RetryFactor,TransportStatus, TransportStatusMessage,TransportTime, ServiceName, ServerID, OutputData, QueueName, UserName FROM DeliveryJob WHERE JobID = ? ");
        // Archive form of the job read.
        queries.put("deliver.job.archive.select.any","SELECT TypeData, TimeCreated, TimeUpdated, DocID,JobStatus,TimeToWait,Retries, RetryLimit,RetryFactor,TransportStatus, TransportStatusMessage,TransportTime, ServiceName, ServerID, OutputData, QueueName, UserName FROM ARCHIVE_DeliveryJob WHERE JobID = ? ");
        // Job ids of one server in ascending order.
        queries.put("deliver.job.select.id","SELECT JobID FROM DeliveryJob WHERE ServerID = ? ORDER BY JobID ");
        // Every job not assigned to the bound server.
        queries.put("deliver.job.select.other","SELECT TypeData, JobID,TimeCreated,TimeUpdated,DocID,JobStatus, TimeToWait,Retries,RetryLimit,RetryFactor,TransportStatus, TransportStatusMessage, TransportTime,OutputData,ServiceName, ServerID, QueueName, UserName FROM DeliveryJob WHERE ServerID <> ? ");
        // Nineteen markers in the listed column order.
        queries.put("deliver.job.insert","INSERT INTO DeliveryJob ( JobID,ServerID,TimeCreated,TimeUpdated,DocID, JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor, TransportStatus,TransportStatusMessage,TransportTime, OutputData,ServiceName,TypeData,JobType, QueueName, UserName ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
        // Eleven new values, then JobID last; TimeCreated and DocID are never rewritten.
        queries.put("deliver.job.update","UPDATE DeliveryJob SET TimeUpdated = ?, JobStatus = ?, Retries = ?, TransportStatus = ?, TransportStatusMessage = ?, TransportTime = ?, OutputData = ?, ServerID = ?, TypeData = ?, QueueName = ?, UserName = ? WHERE JobID = ? ");
        // Update archive job table
        queries.put("deliver.job.archiveupdate","UPDATE ARCHIVE_DeliveryJob SET TimeUpdated = ?, JobStatus = ?, Retries = ?, TransportStatus = ?, TransportStatusMessage = ?, TransportTime = ?, OutputData = ?, ServerID = ?, TypeData = ?, QueueName = ?, UserName = ? WHERE JobID = ? ");
        // Moves only QUEUED jobs; jobs in other states keep the old queue name.
        queries.put("deliver.job.reassign.queue","UPDATE DeliveryJob SET QueueName = ? WHERE QueueName = ? AND JobStatus = 'QUEUED' ");


        //DQServiceOps
        queries.put("queue.insert","INSERT INTO DeliveryQueue(QueueName, QueueType, QueueState, Schedule) VALUES(?,?,?,?) ");
        // Lists queues of one type.
        queries.put("queue.select.type","SELECT QueueName, QueueType, QueueState, Schedule FROM DeliveryQueue WHERE QueueType=? ");
        // Reads one queue by name.
        queries.put("queue.select.name","SELECT QueueName, QueueType, QueueState, Schedule FROM DeliveryQueue WHERE QueueName=? ORDER BY QueueName ");
        // Ends with 'AND ' after the public-queue test, so the caller must append a condition.
        queries.put("queue.query.name","SELECT QueueName, QueueType, QueueState, Schedule FROM DeliveryQueue WHERE QueueType = 'public' AND ");
        // Lists every queue sorted by name.
        queries.put("queue.select.all","SELECT QueueName, QueueType, QueueState, Schedule FROM DeliveryQueue ORDER BY QueueName ");
        // QueueName is the key and is bound last.
        queries.put("queue.update","UPDATE DeliveryQueue SET QueueType=?, QueueState=?, Schedule=? WHERE QueueName=? ");
        // Removes a queue row; jobs naming it are not touched here.
        queries.put("queue.delete","DELETE FROM DeliveryQueue WHERE QueueName=? ");


        //VersionOps
        queries.put("version.select","SELECT MajorVersion,MinorVersion FROM TNModelVersion ");
        // Stores one version pair.
        queries.put("version.insert","INSERT INTO TNModelVersion (MajorVersion,MinorVersion) VALUES (?,?) ");
        // Has no WHERE clause and empties the table, so replacing the stored version means this
        // delete followed by version.insert.
        queries.put("version.delete","DELETE FROM TNModelVersion ");


        // CertOps
        queries.put("cert.swap.priority","UPDATE CertificateData SET Priority = CASE Priority WHEN # THEN # WHEN # THEN # ELSE Priority END WHERE OwnerID=? AND PartnerID =? AND usage=?");
        // The four '#' marks are not JDBC markers; they must be replaced with numbers in the text
        // before preparing. Filled as a, b, b, a, the CASE gives rows at priority a the value b
        // and rows at b the value a, leaving others unchanged: 0,1,1,0 swaps the first two. This
        // form matches rows with no PartnerID, while cert.swap.priority matches a given partner.
        queries.put("cert.swap.priority.default","UPDATE CertificateData SET Priority = CASE Priority WHEN # THEN # WHEN # THEN # ELSE Priority END WHERE OwnerID=? AND PartnerID IS NULL AND usage=?");
        // Nine markers; Priority is bound last.
        queries.put("cert.insert","INSERT INTO CertificateData (CertID, OwnerID, PartnerID, usage, CertificateData, ExpirationDate, KeyStoreAlias, KeyAlias, Priority) VALUES (?,?,?,?,?,?,?,?,?) ");
        // Priority is not written, so reordering goes only through the swap and priority-update
        // entries.
        queries.put("cert.update","UPDATE CertificateData SET OwnerID=?, PartnerID=?, usage=?, CertificateData=?, ExpirationDate=?, KeyStoreAlias=?, KeyAlias=? WHERE CertID=? ");
        // Removes one certificate; the priority gap it leaves is closed by
        // cert.update.priority.default or cert.update.priority.
        queries.put("cert.delete","DELETE FROM CertificateData WHERE CertID=? ");
        // ExpirationDate>=? drops certificates already expired at the bound time, and ascending
        // Priority puts priority 0 first. Markers: OwnerID, usage, time.
        queries.put("cert.select.default","SELECT CertID, CertificateData, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE OwnerID=? AND usage=? AND PartnerID IS NULL AND ExpirationDate>=? ORDER BY Priority ASC");
        // Marker order differs from the default form: OwnerID, PartnerID, usage, then the time.
        queries.put("cert.select","SELECT CertID, CertificateData, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE OwnerID=? AND PartnerID =? AND usage=? AND ExpirationDate>=? ORDER BY Priority ASC");
        // Reads the partnerless certificate at one exact priority.
        queries.put("cert.select.priority.default","SELECT CertID, CertificateData, KeyStoreAlias, KeyAlias FROM CertificateData WHERE OwnerID=? AND usage=? AND PartnerID IS NULL AND Priority=?");
        // Reads a partner's certificate at one exact priority.
        queries.put("cert.select.priority","SELECT CertID, CertificateData, KeyStoreAlias, KeyAlias FROM CertificateData WHERE OwnerID=? AND usage=? AND PartnerID=? AND Priority=?");
        // Lists all partnerless certificates by priority, expired ones included.
        queries.put("cert.select.all.default","SELECT CertID, CertificateData, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE OwnerID=? AND usage=? AND PartnerID IS NULL order by Priority");
        // Lists all of a partner's certificates by priority, expired ones included.
        queries.put("cert.select.all","SELECT CertID, CertificateData, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE OwnerID=? AND PartnerID =? AND usage=? order by Priority");
        // Closes the gap after a removal: bind the removed priority p first, and every higher
        // priority moves down by one. Example: 0,1,2,3 with 1 removed leaves 0,2,3, which becomes
        // 0,1,2.
        queries.put("cert.update.priority.default","UPDATE CertificateData SET Priority=Priority-1 WHERE Priority>? AND OwnerID=? AND PartnerID IS NULL AND usage=?");
        // Partner form of the same shift; markers are priority, OwnerID, PartnerID, usage.
        queries.put("cert.update.priority","UPDATE CertificateData SET Priority=Priority-1 WHERE Priority>? AND OwnerID=? AND PartnerID=? AND usage=?");
        // Reads everything stored for one certificate id.
        queries.put("cert.select.certId","SELECT OwnerID, PartnerID, usage, CertificateData, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE CertID=? ");
        // Reads only the owner of a certificate.
        queries.put("cert.selectOwnerId.certId","SELECT OwnerID FROM CertificateData WHERE CertID=? ");


        // Keeps only Priority = 0 rows, sorted by PartnerID descending, then usage.
        queries.put("cert.select.forOwner","SELECT CertID, PartnerID, usage, CertificateData, KeyStoreAlias, KeyAlias FROM CertificateData WHERE OwnerID=? AND Priority=0 ORDER BY PartnerID DESC, usage ASC ");
        // All priorities for an owner, in the same sort order.
        queries.put("cert.select.all.forOwner","SELECT CertID, PartnerID, usage, CertificateData, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE OwnerID=? ORDER BY PartnerID DESC, usage ASC ");
        // Matches an exact ExpirationDate value, not a range, among priority-0 rows.
        queries.put("cert.select.forUpdt","SELECT CertID, PartnerID, usage, CertificateData, KeyStoreAlias, KeyAlias FROM CertificateData WHERE OwnerID=? AND ExpirationDate=? AND Priority=0");
        // Priority-0 certificates for one partner and usage.
        queries.put("cert.select.ptnrNusg","SELECT CertID, OwnerID, CertificateData, KeyStoreAlias, KeyAlias FROM CertificateData WHERE PartnerID=? AND usage=? AND Priority=0");
        // Reads every certificate row with no filter.
        queries.put("cert.select.mig","SELECT CertID, OwnerID, PartnerID, usage, CertificateData, ExpirationDate FROM CertificateData ");
        // Every certificate stored under one key store alias.
        queries.put("cert.select.all.by.keystorealias","SELECT CertID, OwnerID, PartnerID, usage, KeyStoreAlias, KeyAlias, Priority FROM CertificateData WHERE KeyStoreAlias =? ");


        //QueueJobOps
        queries.put("queue.select.jobs","SELECT JobID FROM DeliveryJob WHERE QueueName=? AND (JobStatus='QUEUED' OR JobStatus='DELIVERING') ");
        // Partners whose Remote row names the queue, filtered by the bound Deleted flag.
        queries.put("queue.select.profiles","SELECT p.PartnerID FROM Remote r, Partner p WHERE r.DeliveryQueue=? AND r.PartnerID=p.PartnerID AND p.Deleted=? ");


        //TpaOps
        queries.put("tpa.insert","INSERT INTO TPA (TpaID,SenderID,ReceiverID,AgreementID,TimeCreated,LastModified,ControlNumber,Status,ExportService,InitService,DataSchema,DataStatus,TpaData,Version,Description,ValidationSvc) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
        // Most tpa entries key on the sender, receiver and agreement triple, bound in that order.
        queries.put("tpa.retrieve","SELECT TpaID,SenderID,ReceiverID,AgreementID,TimeCreated,LastModified,ControlNumber,Status,ExportService,InitService,DataSchema,DataStatus,TpaData,Version,Description,ValidationSvc FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Reads only the control number for the triple.
        queries.put("tpa.getControlNumber","SELECT ControlNumber FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Reads LastModified with the control number.
        queries.put("tpa.getControlNumberAndLastModified","SELECT LastModified,ControlNumber FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Adds TpaData to the two columns above.
        queries.put("tpa.getConNumAndTPAData","SELECT LastModified,ControlNumber,TpaData FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Removes the agreement for the triple.
        queries.put("tpa.delete","DELETE FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Removes an agreement by its id.
        queries.put("tpa.deleteByID","DELETE FROM TPA WHERE TpaID = ? ");
        // Reads an agreement by its id.
        queries.put("tpa.retrieveByID","SELECT TpaID,SenderID,ReceiverID,AgreementID,TimeCreated,LastModified,ControlNumber,Status,ExportService,InitService,DataSchema,DataStatus,TpaData,Version,Description,ValidationSvc FROM TPA WHERE TpaID = ? ");
        // Lists every agreement sorted by AgreementID.
        queries.put("tpa.getAllTPAs","SELECT TpaID,SenderID,ReceiverID,AgreementID,TimeCreated,LastModified,ControlNumber,Status,ExportService,InitService,DataSchema,DataStatus,TpaData,Version,Description,ValidationSvc FROM TPA ORDER BY AgreementID ");
        // Both sender and receiver must belong to non-pending partners for an agreement to be
        // listed.
        queries.put("tpa.active.getAllTPAs","SELECT TpaID,SenderID,ReceiverID,AgreementID,TimeCreated,LastModified,ControlNumber,Status,ExportService,InitService,DataSchema,DataStatus,TpaData,Version,Description,ValidationSvc FROM TPA WHERE (SenderID IN (select PartnerID from Partner where Status <> 'Pending') AND ReceiverID IN (select PartnerID from Partner where Status <> 'Pending')) ORDER BY AgreementID ");
        // Applies the same non-pending test through inner joins and returns only the columns an
        // export uses.
        queries.put("tpa.active.getAllTPAs.for.export","SELECT T.TpaID, T.SenderID, T.ReceiverID, T.AgreementID, T.ExportService, T.InitService, T.DataSchema FROM TPA T INNER JOIN Partner P1 ON P1.PartnerID = T.SenderID INNER JOIN Partner P2 ON P2.PartnerID = T.ReceiverID WHERE P1.Status <> 'Pending' AND P2.Status <> 'Pending' ORDER BY T.AgreementID");
        // Returns the TpaID when the triple exists.
        queries.put("tpa.isExist","SELECT TpaID FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Returns the id and both status columns for the triple.
        queries.put("tpa.isLockRequired","SELECT TpaID, Status, DataStatus FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Same status read by id.
        queries.put("tpa.isLockRequiredByID","SELECT TpaID, Status, DataStatus FROM TPA WHERE TpaID = ? ");
        // Each single-column update below binds the new value first, then sender, receiver and
        // agreement.
        queries.put("tpa.updateLastModified","UPDATE TPA SET LastModified = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets the control number for the triple.
        queries.put("tpa.updateControlNumber","UPDATE TPA SET ControlNumber = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets TpaData for the triple.
        queries.put("tpa.updateTPAData","UPDATE TPA SET TpaData = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets Status only; LastModified is left as it was.
        queries.put("tpa.updateStatus","UPDATE TPA SET Status = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets both Status and LastModified, keyed by id.
        queries.put("tpa.updateStatusByID","UPDATE TPA SET Status = ?, LastModified = ? WHERE TpaID = ? ");
        // Sets ExportService for the triple.
        queries.put("tpa.updateExportService","UPDATE TPA SET ExportService = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets InitService for the triple.
        queries.put("tpa.updateInitService","UPDATE TPA SET InitService = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets ValidationSvc for the triple.
        queries.put("tpa.updateValidationService","UPDATE TPA SET ValidationSvc = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets DataSchema for the triple.
        queries.put("tpa.updateDataSchema","UPDATE TPA SET DataSchema = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets DataStatus for the triple.
        queries.put("tpa.updateDataStatus","UPDATE TPA SET DataStatus = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");
        // Sets Description for the triple.
        queries.put("tpa.updateDescription","UPDATE TPA SET Description = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ? ");


        //TPALocking DBOPS
        queries.put("dblock.insert","INSERT INTO TPALock (LockID,TimeExpired,Description) VALUES (?,?,?) ");
        // Removes one lock row by LockID.
        queries.put("dblock.delete","DELETE FROM TPALock WHERE LockID = ? ");
        // Strictly less than: a lock expiring exactly at the bound time is kept.
        queries.put("dblock.deleteExpired","DELETE FROM TPALock WHERE TimeExpired < ? ");


        //TNStatisticsOps
        queries.put("queue.partner","SELECT DeliveryQueue FROM Remote WHERE PartnerID=? ");
        // Reads the stored data for one server and statistics type.
        queries.put("stat.select","SELECT StatisticsData FROM TNStatistics WHERE ServerID=? AND StatisticsType=? ");
        // New data first, then ServerID and type.
        queries.put("stat.update","UPDATE TNStatistics SET StatisticsData=? WHERE ServerID=? AND StatisticsType=? ");
        // Has no column list, so the three values must be bound in the table's own column order.
        queries.put("stat.insert","INSERT INTO TNStatistics VALUES(?, ?, ?) ");


        // Archive Prepare
        queries.put("archive.bd","INSERT INTO ARCHIVE_BizDoc (DocID,DocTimestamp,DocTypeID,SenderID,ReceiverID,NativeID, GroupID,ConversationID,RoutingStatus,UserStatus,ReceiveSvc, OrigSenderID,OrigReceiverID,LastModified,Comments,RepeatNum,Date_Dim_ID, Time_Dim_ID) SELECT DocID,DocTimestamp,DocTypeID,SenderID,ReceiverID,NativeID, GroupID,ConversationID,RoutingStatus,UserStatus,ReceiveSvc, OrigSenderID,OrigReceiverID,LastModified,Comments,RepeatNum,Date_Dim_ID, Time_Dim_ID FROM BizDoc WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Each archive copy statement reads the live table for the DocIDs in ARCHIVE_WorkTable, so
        // it must run after the work table is filled and before the matching archive.del statement
        // removes those rows.
        queries.put("archive.bdcontent","INSERT INTO ARCHIVE_BizDocContent (DocID,PartName,MimeType,ContentLength,Content, StorageType,StorageRef,PartIndex) SELECT DocID,PartName,MimeType,ContentLength,Content, StorageType,StorageRef,PartIndex FROM BizDocContent WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Copies scalar attributes of the work-table documents.
        queries.put("archive.bdattr","INSERT INTO ARCHIVE_BizDocAttribute (DocID,AttributeID,StringValue,NumberValue,DateValue) SELECT DocID,AttributeID,StringValue,NumberValue,DateValue FROM BizDocAttribute WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Copies array attributes, keeping SeqNumber.
        queries.put("archive.bdaryattr","INSERT INTO ARCHIVE_BizDocArrayAttribute (DocID,AttributeID,SeqNumber,StringValue,NumberValue,DateValue) SELECT DocID,AttributeID,SeqNumber,StringValue,NumberValue,DateValue FROM BizDocArrayAttribute WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // A UNION of the relationships where a work-table document sits on either side; UNION
        // drops duplicates, so a relationship between two documents both in the work table is
        // copied once, not twice.
        queries.put("archive.bdrel","INSERT INTO ARCHIVE_BizDocRelationship (DocID,RelatedDocID,Relationship) SELECT BDR.DocID, BDR.RelatedDocID, BDR.Relationship FROM BizDocRelationship BDR " +
                " INNER JOIN   (SELECT DocID FROM ARCHIVE_WorkTable) VAR1 ON (BDR.DocID = VAR1.DocID) UNION SELECT BDR.DocID, BDR.RelatedDocID, BDR.Relationship FROM BizDocRelationship BDR " +
                "INNER JOIN (SELECT DocID FROM ARCHIVE_WorkTable) VAR2 ON (BDR.RelatedDocID = VAR2.DocID) ");
        // Copies unique keys of the work-table documents.
        queries.put("archive.bdunique","INSERT INTO ARCHIVE_BizDocUniqueKeys (DocID, UniqueKey) SELECT DocID, UniqueKey FROM BizDocUniqueKeys WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Copies activity entries tied to work-table documents through RelatedDocID.
        queries.put("archive.events","INSERT INTO ARCHIVE_ActivityLog (ActivityLogID,EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser,RelatedStepID, EntryTimestamp,RelatedInstanceID,RelatedDocTypeID,RelatedProcRuleID) SELECT ActivityLogID,EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser,RelatedStepID, EntryTimestamp,RelatedInstanceID,RelatedDocTypeID,RelatedProcRuleID FROM ActivityLog WHERE RelatedDocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Copies entries with no related document stamped at or before the bound time; using the
        // same time as the delete below makes the copied rows the deleted ones.
        queries.put("archive.events.relateddocid.is.null","INSERT INTO ARCHIVE_ActivityLog (ActivityLogID,EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser,RelatedStepID, EntryTimestamp,RelatedInstanceID,RelatedDocTypeID,RelatedProcRuleID) SELECT ActivityLogID,EntryType,EntryClass,BriefMessage,FullMessage, RelatedDocID,RelatedPartnerID,B2BUser,RelatedStepID, EntryTimestamp,RelatedInstanceID,RelatedDocTypeID,RelatedProcRuleID FROM ActivityLog WHERE (RelatedDocID IS NULL AND EntryTimestamp <= ?) ");
        // Deletes the same set the entry above copies when both receive the same time.
        queries.put("archive.del.allevents.before.this.time","DELETE FROM ActivityLog WHERE EntryTimestamp <= ? AND RelatedDocID IS NULL ");
        // Copies delivery jobs of the work-table documents with all nineteen columns.
        queries.put("archive.dj","INSERT INTO ARCHIVE_DeliveryJob (JobID,ServerID,TimeCreated,TimeUpdated,DocID, JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor, TransportStatus,TransportStatusMessage,TransportTime, OutputData,ServiceName,TypeData,JobType,QueueName,UserName) SELECT JobID,ServerID,TimeCreated,TimeUpdated,DocID, JobStatus,TimeToWait,Retries,RetryLimit,RetryFactor, TransportStatus,TransportStatusMessage,TransportTime, OutputData,ServiceName,TypeData,JobType,QueueName,UserName FROM DeliveryJob WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Copies EDI tracking rows of the work-table documents.
        queries.put("archive.editrack","INSERT INTO ARCHIVE_EDITracking (DocID,DocTypeID,SenderID,ReceiverID,EnvelopeID,GroupID, TransactionSetID,GroupType,GroupVersion,DocTimestamp, FATimestamp,FAStatus) SELECT DocID,DocTypeID,SenderID,ReceiverID,EnvelopeID,GroupID, TransactionSetID,GroupType,GroupVersion,DocTimestamp, FATimestamp,FAStatus FROM EDITracking WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");

        // Archive Delete
        queries.put("archive.del.content","DELETE FROM BizDocContent WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes delivery jobs of the work-table documents.
        queries.put("archive.del.deliv","DELETE FROM DeliveryJob WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes activity entries tied to one processing rule, independent of the work table.
        queries.put("events.del.routingRuleEvent","DELETE FROM ActivityLog WHERE RelatedProcRuleID = ? ");
        // Removes activity entries tied to work-table documents.
        queries.put("archive.del.event","DELETE FROM ActivityLog WHERE RelatedDocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes document-less entries in an inclusive time range.
        queries.put("archive.del.allevents","DELETE FROM ActivityLog WHERE RelatedDocID IS NULL AND (EntryTimestamp >= ? AND EntryTimestamp <= ?) ");
        // Relationships are removed by two statements because a work-table document can sit on
        // either side; this one matches DocID.
        queries.put("archive.del.rel1","DELETE FROM BizDocRelationship WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Matches RelatedDocID, the other side.
        queries.put("archive.del.rel2","DELETE FROM BizDocRelationship WHERE RelatedDocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes scalar attributes of the work-table documents.
        queries.put("archive.del.attribs","DELETE FROM BizDocAttribute WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes array attributes of the work-table documents.
        queries.put("archive.del.aryattribs","DELETE FROM BizDocArrayAttribute WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes unique keys of the work-table documents.
        queries.put("archive.del.bdunique","DELETE FROM BizDocUniqueKeys WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes EDI tracking rows of the work-table documents.
        queries.put("archive.del.editrack","DELETE FROM EDITracking WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes the document rows themselves; every other archive.del statement also finds its
        // rows through the work table, so the table must stay filled until all of them have run.
        queries.put("archive.del.bd","DELETE FROM BizDoc WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");

        // The ARCHIVE_ deletes from here mirror the live ones but act on the archive tables, with
        // the work table naming the documents.
        queries.put("archive.del.bdarch","DELETE FROM ARCHIVE_BizDoc WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes archived content.
        queries.put("archive.del.contentarch","DELETE FROM ARCHIVE_BizDocContent WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes archived delivery jobs.
        queries.put("archive.del.djarch","DELETE FROM ARCHIVE_DeliveryJob WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes archived entries tied to work-table documents.
        queries.put("archive.del.eventarch","DELETE FROM ARCHIVE_ActivityLog WHERE RelatedDocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Removes archived document-less entries at or before the bound time.
        queries.put("archive.del.alleventsarch","DELETE FROM ARCHIVE_ActivityLog WHERE (RelatedDocID IS NULL AND EntryTimestamp <= ?) ");
        // Archived relationships by DocID.
        queries.put("archive.del.docid.relarch","DELETE FROM ARCHIVE_BizDocRelationship WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Archived relationships by RelatedDocID.
        queries.put("archive.del.relateddocid.relarch","DELETE FROM ARCHIVE_BizDocRelationship WHERE RelatedDocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Archived scalar attributes.
        queries.put("archive.del.attribarch","DELETE FROM ARCHIVE_BizDocAttribute WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Archived array attributes.
        queries.put("archive.del.aryattribarch","DELETE FROM ARCHIVE_BizDocArrayAttribute WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Archived unique keys.
        queries.put("archive.del.uniquearch","DELETE FROM ARCHIVE_BizDocUniqueKeys WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Archived EDI tracking rows.
        queries.put("archive.del.editrackarch","DELETE FROM ARCHIVE_EDITracking WHERE DocID IN (SELECT DocID FROM ARCHIVE_WorkTable) ");
        // Archive Work Table Operations
        queries.put("archive.sel.for.worktable","SELECT DocID FROM BizDoc WHERE DocTimestamp < ? ");
        // Strictly older than the bound time, matching archive.sel.for.worktable but over
        // ARCHIVE_BizDoc.
        queries.put("archive.sel.arch.for.worktable","SELECT DocID FROM ARCHIVE_BizDoc WHERE DocTimestamp < ? ");
        // Each work-table row records the service name with the DocID.
        queries.put("archive.ins.worktable","INSERT INTO ARCHIVE_WorkTable (DocID, ServiceName) Values(?,?) ");
        // The distinct service names currently in the work table.
        queries.put("archive.select.svcName","SELECT DISTINCT (ServiceName) FROM ARCHIVE_WorkTable ");
        // Has no WHERE clause and empties the work table, so it belongs after every statement that
        // reads it.
        queries.put("archive.del.worktable","DELETE FROM ARCHIVE_WorkTable ");


        //User Defined Groups
        queries.put("insert.profgroup","INSERT INTO ProfileGroup (GroupID, GroupName) VALUES (?,?) ");
        // Same insert with a description column.
        queries.put("insert.profgroup.withDescription","INSERT INTO ProfileGroup (GroupID, GroupName,Description) VALUES (?,?,?) ");
        // Renames a group by id.
        queries.put("update.profgroup","UPDATE ProfileGroup SET GroupName = ? WHERE GroupID = ? ");
        // Changes only the description.
        queries.put("update.profgroup.descr","UPDATE ProfileGroup SET Description = ? WHERE GroupID = ? ");
        // Removes the group row; partner memberships are removed by the ptnrprofgrp entries.
        queries.put("delete.profgroup","DELETE FROM ProfileGroup WHERE GroupID = ? ");
        // Groups sorted by name.
        queries.put("select.all.profgroup","SELECT GroupName, GroupID FROM ProfileGroup ORDER BY GroupName ");
        // Every group with its description.
        queries.put("select.all.profgroups.withDesc","SELECT GroupID, GroupName, Description FROM ProfileGroup ");
        // One group with its description.
        queries.put("select.profgroup.withDesc","SELECT GroupID, GroupName, Description FROM ProfileGroup WHERE GroupID=? ");
        // Member partners of one group, with their names.
        queries.put("select.profgroup.partner.byID","SELECT ppg.PartnerID, p.CorporationName, p.OrgUnitName FROM PartnerProfileGroup ppg, ProfileGroup pg, Partner p WHERE pg.GroupID =? and pg.GroupID = ppg.GroupID and ppg.PartnerID=p.PartnerID ");
        // Adds a partner to a group.
        queries.put("insert.ptnrprofgrp","INSERT INTO PartnerProfileGroup (PartnerID, GroupID) VALUES (?,?) ");
        // Removes one membership.
        queries.put("delete.ptnrprofgrp","DELETE FROM PartnerProfileGroup WHERE PartnerID = ? AND GroupID = ? ");
        // Removes every membership of a partner.
        queries.put("delete.ptnrprofgrp.pid","DELETE FROM PartnerProfileGroup WHERE PartnerID = ? ");
        // A returned row shows the group still has members.
        queries.put("select.groupid.inUse","SELECT GroupID FROM PartnerProfileGroup WHERE GroupID = ? ");
        // Groups a partner belongs to.
        queries.put("select.groupids.forPartner","SELECT GroupID FROM PartnerProfileGroup WHERE PartnerID = ? ");
        // Member partner ids of one group.
        queries.put("select.pIDs.by.group","SELECT PartnerID FROM PartnerProfileGroup p, ProfileGroup g WHERE g.GroupID = ? AND g.GroupID = p.GroupID ");
        // Every membership, sorted by PartnerID.
        queries.put("select.partner.prof.groups","SELECT PartnerID, GroupID FROM PartnerProfileGroup ORDER BY PartnerID ASC ");

        // Partner User
        queries.put("pro.insert.user","INSERT INTO PartnerUser (PartnerID, UserName,TNCreated,DateCreated) VALUES (?,?,?,?) ");
        // Returns the name when the user is linked to the partner.
        queries.put("pro.check.userPartner","SELECT UserName FROM PartnerUser WHERE PartnerID=? AND UserName=? ");
        // Returns TNCreated users of partner P, the third marker, who are not also TNCreated users
        // of another partner: the innermost query lists P's users, the middle one keeps those also
        // TNCreated under a partner other than the second marker, and NOT IN removes them. Bind P
        // to all three markers. Example: a user linked TNCreated to P and Q is left out, one
        // linked only to P is returned.
        queries.put("pro.check.user.TNCreated.solomapping","SELECT UserName FROM PartnerUser WHERE UserName NOT IN ( SELECT UserName FROM PartnerUser WHERE UserName IN ( SELECT UserName FROM PartnerUser WHERE PartnerID=? ) AND PartnerID !=? AND TNCreated=1 ) AND PartnerID=? AND TNCreated=1 ");
        // Removes every user link of a partner.
        queries.put("pro.del.usersForPartner","DELETE FROM PartnerUser WHERE PartnerID=? ");
        // Removes one user link of a partner.
        queries.put("pro.del.userForPartner","DELETE FROM PartnerUser WHERE PartnerID=? AND UserName=? ");
        // Users of a partner, oldest link first.
        queries.put("pro.select.UsersByIntID","SELECT UserName FROM PartnerUser WHERE PartnerID=? ORDER BY DateCreated ");
        // Partners of a user, oldest link first.
        queries.put("pro.select.intIDsByUser","SELECT PartnerID FROM PartnerUser WHERE UserName = ? ORDER BY DateCreated ");
        // Checks one user and partner pair.
        queries.put("pro.select.intIDsByUserAndPartner","SELECT PartnerID FROM PartnerUser WHERE UserName=? AND PartnerID=? ORDER BY DateCreated ");
        // UPPER on both sides makes the name match case-insensitive.
        queries.put("pro.select.intIDsByUserIgnoreCase","SELECT PartnerID FROM PartnerUser WHERE UPPER(UserName) = UPPER(?) ORDER BY DateCreated ");
        // Case-insensitive form restricted to one partner.
        queries.put("pro.select.intIDsByUserIgnoreCaseAndPartner","SELECT PartnerID FROM PartnerUser WHERE UPPER(UserName) = UPPER(?) AND PartnerID=? ORDER BY DateCreated ");
        // Counts a user's links marked TNCreated.
        queries.put("pro.check.userTNCreated","SELECT count(*) FROM PartnerUser WHERE UserName=? AND TNCreated=1 ");


        // Each optional filter pairs a column test with 'NULL' = ?: binding the string 'NULL' to
        // the pair's second marker makes the pair true for every row. Example: binding 'x' then
        // 'NULL' ignores CertID, while 'x' then 'x' keeps only CertID 'x'. usage uses LIKE, so its
        // value may carry wildcards. The ExpirationDate range always applies. Partner is joined
        // twice, as owner and target, with outer joins so unmatched ids still return rows.
        queries.put("cert.select.any","Select CertID, OwnerID, fromPartner.CorporationName fromPartnerCorporationName, fromPartner.OrgUnitName fromPartnerOrgUnitName, CertificateData.PartnerID toPartnerID, toPartner.CorporationName toPartnerCorporationName, toPartner.OrgUnitName toPartnerOrgUnitName, usage, CertificateData, ExpirationDate,KeyStoreAlias,KeyAlias From CertificateData Left Outer Join Partner fromPartner On (fromPartner.PartnerID = CertificateData.OwnerID) Left Outer Join Partner toPartner On (toPartner.PartnerID = CertificateData.PartnerID) Where (CertID = ? Or 'NULL' = ?) And (OwnerID = ? Or 'NULL' = ?) And (CertificateData.PartnerID = ? Or 'NULL' = ?) And (usage Like ? Or 'NULL' = ?) And (ExpirationDate >= ?) And (ExpirationDate <= ?) ");


        // Sets the RoutingOff flag of a partner, which the bulk delivery queries test.
        queries.put("pro.routing.update","UPDATE Partner SET RoutingOff=? WHERE PartnerID=? ");


        // Holds a receiver's jobs: QUEUED or PENDING jobs of its documents become HELD.
        queries.put("deliver.job.update.held","UPDATE DeliveryJob SET DeliveryJob.JobStatus='HELD' WHERE DeliveryJob.JobID IN ( SELECT DJ.JobID FROM DeliveryJob DJ,BizDoc BZ WHERE BZ.ReceiverID=? AND DJ.DocID=BZ.DocID AND (DJ.JobStatus='QUEUED' OR DJ.JobStatus='PENDING')) ");
        // HELD jobs without a queue go to PENDING; the queuing entry below handles the held jobs
        // that have one, so together they release all held jobs of a receiver.
        queries.put("deliver.job.update.pending","UPDATE DeliveryJob SET DeliveryJob.JobStatus='PENDING' WHERE DeliveryJob.JobID IN ( SELECT DJ.JobID FROM DeliveryJob DJ,BizDoc BZ WHERE BZ.ReceiverID=? AND DJ.DocID=BZ.DocID AND DJ.JobStatus='HELD' AND DJ.QueueName IS NULL) ");
        // Servers other than the bound one that own pending queue-less jobs for the receiver; the
        // tab characters are plain whitespace.
        queries.put("deliver.job.get.pending.serverid","SELECT DJ.ServerID FROM DeliveryJob DJ,BizDoc BZ WHERE BZ.ReceiverID=? AND DJ.DocID=BZ.DocID " +
                "\t \t AND DJ.JobStatus='PENDING' AND DJ.QueueName IS NULL AND ServerID <> ? " +
                "\t \t ");
        // HELD jobs with a queue name go back to QUEUED.
        queries.put("deliver.job.update.queuing","UPDATE DeliveryJob SET DeliveryJob.JobStatus='QUEUED' WHERE DeliveryJob.JobID IN ( SELECT DJ.JobID FROM DeliveryJob DJ,BizDoc BZ WHERE BZ.ReceiverID=? AND DJ.DocID=BZ.DocID AND DJ.JobStatus='HELD' AND DJ.QueueName IS NOT NULL) ");

        //RBA

        queries.put("dls.queryRuleRole","SELECT DLSRule.DLSRuleID, DLSRule.Name, DLSRule.AllowAny, DLSRule.AllowSelf, DLSRule.AllowAllTransactions, DLSRule.AllowAllProcRules, DLSRule.PartnerCriteria, DLSRule.DocTypeCriteria, DLSRule.ProcRuleCriteria, DLSRuleRole.RoleName, DLSRuleRole.DLSRuleRoleID FROM DLSRule LEFT OUTER JOIN DLSRuleRole ON (DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID) ");
        // Permissions granted to one rule role.
        queries.put("dls.queryPermissions.forRole","SELECT DLSPermission.Permission FROM DLSPermission WHERE DLSPermission.DLSRuleRoleID = ? ");
        // DISTINCT merges permissions repeated across several roles of the same rule.
        queries.put("dls.queryPermissions.forRule","SELECT DISTINCT DLSPermission.Permission FROM DLSPermission, DLSRule, DLSRuleRole WHERE DLSPermission.DLSRuleRoleID = DLSRuleRole.DLSRuleRoleID AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRule.DLSRuleID = ? ");
        // Reads a rule by name.
        queries.put("dls.queryRule","SELECT DLSRuleID, Name, AllowAny, AllowSelf, AllowAllTransactions, AllowAllProcRules, PartnerCriteria, DocTypeCriteria, ProcRuleCriteria FROM DLSRule WHERE Name=? ");
        // Partners listed in a rule's partner criteria.
        queries.put("dls.queryPartners","SELECT Partner.PartnerID, Partner.CorporationName, Partner.OrgUnitName FROM Partner, DLSPartnerCriteria WHERE DLSPartnerCriteria.DLSRuleID = ? and DLSPartnerCriteria.PartnerID = Partner.PartnerID ");
        // Document types listed in a rule's type criteria.
        queries.put("dls.queryBizDocTypeDefs","SELECT BizDocTypeDef.TypeID, BizDocTypeDef.TypeName FROM BizDocTypeDef, DLSBizDocTypeDefCriteria WHERE DLSBizDocTypeDefCriteria.DLSRuleID = ? and BizDocTypeDef.TypeID = DLSBizDocTypeDefCriteria.TypeID ");
        // Processing rules listed in a rule's rule criteria.
        queries.put("dls.queryProcessingRules","SELECT ProcessingRule.RuleID, ProcessingRule.RuleName FROM ProcessingRule, DLSProcessingRuleCriteria WHERE DLSProcessingRuleCriteria.DLSRuleID = ? and ProcessingRule.RuleID = DLSProcessingRuleCriteria.RuleID ");


        // Ten markers with Description last.
        queries.put("dls.insert.rule","INSERT INTO DLSRule (DLSRuleID,Name,AllowAny,AllowSelf,AllowAllTransactions,AllowAllProcRules,PartnerCriteria,DocTypeCriteria,ProcRuleCriteria, Description) VALUES (?,?,?,?,?,?,?,?,?,?) ");
        // Role id, rule id, role name.
        queries.put("dls.insert.role","INSERT INTO DLSRuleRole (DLSRuleRoleID,DLSRuleID,RoleName) VALUES (?,?,?) ");
        // Criteria row id, rule id, partner id.
        queries.put("dls.insert.partner","INSERT INTO DLSPartnerCriteria(DLSPartnerCriteriaID,DLSRuleID,PartnerID) VALUES (?,?,?) ");
        // Criteria row id, rule id, type id.
        queries.put("dls.insert.bizDocTypeDef","INSERT INTO DLSBizDocTypeDefCriteria(DLSBizDocTypeDefCriteriaID,DLSRuleID,TypeID) VALUES (?,?,?) ");
        // Criteria row id, rule id, rule id of the processing rule.
        queries.put("dls.insert.processingRule","INSERT INTO DLSProcessingRuleCriteria(DLSProcRuleCriteriaID,DLSRuleID,RuleID) VALUES (?,?,?) ");
        // Permission row id, role id, permission text.
        queries.put("dls.insert.permission","INSERT INTO DLSPermission (DLSPermissionID,DLSRuleRoleID,Permission) VALUES (?,?,?) ");
        // Works by role id, so removing a whole rule needs the role ids from dls.find.RolesForRule
        // before dls.delete.role.forRule drops the roles; afterwards nothing is left to look them
        // up by.
        queries.put("dls.delete.permission","DELETE FROM DLSPermission WHERE DLSRuleRoleID=? ");
        queries.put("dls.delete.role.forRule","DELETE FROM DLSRuleRole WHERE DLSRuleID=? ");   //Delete using a rule id
        queries.put("dls.delete.role","DELETE FROM DLSRuleRole WHERE DLSRuleRoleID=? ");        //Delete using rule role id
        queries.put("dls.delete.partner","DELETE FROM DLSPartnerCriteria WHERE DLSRuleID=? ");        //Delete using a rule id
        queries.put("dls.delete.bizDocTypeDefs","DELETE FROM DLSBizDocTypeDefCriteria WHERE DLSRuleID=? ");        //Delete using a rule id
        queries.put("dls.delete.processingrules","DELETE FROM DLSProcessingRuleCriteria WHERE DLSRuleID=? ");        //Delete using a rule id
        queries.put("dls.delete.rule","DELETE FROM DLSRule WHERE DLSRuleID=? ");        //Delete using a rule id

        // Role ids of one rule.
        queries.put("dls.find.RolesForRule","SELECT DLSRuleRoleID FROM DLSRuleRole WHERE DLSRuleID=? ");
        // DLSRuleID != ? leaves out the rule being edited, so a rename to its own name counts
        // zero.
        queries.put("dls.check.ruleNameExists","SELECT count(*) from DLSRule WHERE Name = ? and DLSRuleID != ? ");
        // Shows whether a rule id exists.
        queries.put("dls.check.ruleIDExists","SELECT count(*) from DLSRule WHERE DLSRuleID = ? ");
        // Maps a rule name to its id.
        queries.put("dls.get.ruleID","SELECT DLSRuleID from DLSRule WHERE Name = ? ");
        // Maps a profile group name to its id.
        queries.put("dls.get.groupID","SELECT GroupID from ProfileGroup WHERE GroupName = ? ");
        // Maps a document type name to its id.
        queries.put("dls.get.bizDocTypeDefID","SELECT TypeID from BizDocTypeDef WHERE TypeName = ? ");
        // Maps a processing rule name to its id.
        queries.put("dls.get.processingRuleID","SELECT RuleID from ProcessingRule WHERE RuleName = ? ");
        // Finds a role by name within one rule.
        queries.put("dls.get.ruleRoleID","SELECT DLSRuleRoleID from DLSRuleRole WHERE RoleName = ? and DLSRuleID = ? ");
        // Both names must match.
        queries.put("dls.get.partnerID","SELECT PartnerID from Partner WHERE CorporationName = ? and OrgUnitName = ? ");
        // Either name may match, so several partners can come back.
        queries.put("dls.fetch.partnerID","SELECT PartnerID from Partner WHERE CorporationName = ? or OrgUnitName = ? ");
        // Same self-exclusion as dls.check.ruleNameExists, applied to roles.
        queries.put("dls.check.roleNameExists","SELECT count(*) from DLSRuleRole WHERE RoleName = ? and DLSRuleRoleID != ? ");


        // Ten markers with DLSRuleID last.
        queries.put("dls.modify.rule","UPDATE DLSRule set Name = ?, AllowAny = ?, AllowSelf = ?, AllowAllTransactions = ?, AllowAllProcRules = ?, " +
                "PartnerCriteria = ?, DocTypeCriteria = ?, ProcRuleCriteria = ?, Description = ? where DLSRuleID = ? ");
        // Removes one partner from a rule's criteria.
        queries.put("dls.delete.partnerAssociaton","DELETE FROM DLSPartnerCriteria WHERE DLSRuleID=? and PartnerID=? ");
        // Removes one document type from a rule's criteria.
        queries.put("dls.delete.bizDocTypeDefAssociaton","DELETE FROM DLSBizDocTypeDefCriteria WHERE DLSRuleID=? and TypeID=? ");
        // Removes one processing rule from a rule's criteria.
        queries.put("dls.delete.processingRuleAssociaton","DELETE FROM DLSProcessingRuleCriteria WHERE DLSRuleID=? and RuleID=? ");
        //Remove all rule criteria that refer to a given partner, document type or processing rule.
        queries.put("dls.delete.partnerTableAssociation","DELETE FROM DLSPartnerCriteria WHERE PartnerID=? ");
        // Removes a document type from every rule's criteria.
        queries.put("dls.delete.bizDocTypeDefTableAssociaton","DELETE FROM DLSBizDocTypeDefCriteria WHERE TypeID=? ");
        // Removes a processing rule from every rule's criteria.
        queries.put("dls.delete.processingRuleTableAssociaton","DELETE FROM DLSProcessingRuleCriteria WHERE RuleID=? ");

        // Renames a role.
        queries.put("dls.modify.role","UPDATE DLSRuleRole set RoleName = ? where DLSRuleRoleID = ? ");
        // Removes one permission from one role.
        queries.put("dls.delete.permissionAssociation","DELETE FROM DLSPermission WHERE DLSRuleRoleID=? and Permission=? ");


        // Markers: permission, then the AllowAny value to match.
        queries.put("dls.testPermission.allowAny","SELECT DLSRule.DLSRuleID FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? AND DLSRule.AllowAny = ? ");
        // PartnerUser is joined with no link to the rule tables, so it only gates the result: rule
        // ids come back only when the user and partner pair exists. Markers: permission, user
        // name, partner, AllowSelf value.
        queries.put("dls.testPermission.allowSelf","SELECT DLSRule.DLSRuleID FROM DLSRule, DLSRuleRole, DLSPermission, PartnerUser WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? AND PartnerUser.UserName = ? AND PartnerUser.PartnerID = ? AND DLSRule.AllowSelf=? ");
        // Include mode: PartnerCriteria = 0 means a rule covers the partners it lists, so a row
        // comes back when the bound partner is listed on such a rule granting the permission.
        queries.put("dls.testPermission.partner","SELECT DLSPartnerCriteria.PartnerID FROM DLSRule, DLSRuleRole, DLSPermission, DLSPartnerCriteria WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.PartnerCriteria = 0 AND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID AND DLSPermission.Permission = ? AND DLSPartnerCriteria.PartnerID = ? ");
        // Exclude mode: PartnerCriteria = 1, and a rule applies when the partner is not listed.
        // Example: a rule listing only partner A gives no row for A and one row for B.
        queries.put("dls.testPermission.excludePartner","SELECT 1 FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.PartnerCriteria = 1 AND DLSPermission.Permission = ? AND NOT EXISTS ( SELECT 1 FROM DLSPartnerCriteria WHERE DLSPartnerCriteria.PartnerID = ? AND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID ) ");
        // Include mode for document types, mirroring the partner form.
        queries.put("dls.testPermission.docType","SELECT DLSBizDocTypeDefCriteria.TypeID FROM DLSRule, DLSRuleRole, DLSPermission, DLSBizDocTypeDefCriteria WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.DocTypeCriteria =0 AND DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID AND DLSPermission.Permission = ? AND DLSBizDocTypeDefCriteria.TypeID = ? ");
        // Exclude mode for document types: a row comes back when the type is not listed on a rule
        // granting the permission.
        queries.put("dls.testPermission.excludeDocType","SELECT 1 FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.DocTypeCriteria =1 AND DLSPermission.Permission = ? AND NOT EXISTS ( SELECT 1 FROM DLSBizDocTypeDefCriteria WHERE \tDLSBizDocTypeDefCriteria.TypeID = ? \tAND \tDLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID ) ");


        // Every functional privilege row.
        queries.put("fp.query","SELECT FunctionalPrivilegeID, Permission, RoleName FROM RBAFunctionalPrivileges ");
        // Permission and role of one privilege id.
        queries.put("fp.query.withFunctionalID","SELECT Permission, RoleName FROM RBAFunctionalPrivileges where FunctionalPrivilegeID = ? ");
        // Privilege ids granting a permission.
        queries.put("fp.testPermission","SELECT FunctionalPrivilegeID FROM RBAFunctionalPrivileges WHERE Permission = ? ");
        // Three markers: id, permission, role.
        queries.put("fp.insert.functionalPrivilege","INSERT INTO RBAFunctionalPrivileges(FunctionalPrivilegeID, Permission, RoleName) VALUES (?,?,?) ");
        // Checks whether a permission is already tied to a role.
        queries.put("fp.insert.checkPermRoleAssociation","SELECT FunctionalPrivilegeID FROM RBAFunctionalPrivileges WHERE Permission = ? AND RoleName = ? ");
        // Removes one privilege by id.
        queries.put("fp.delete.functionalPrivilege","DELETE FROM RBAFunctionalPrivileges WHERE FunctionalPrivilegeID=? ");
        // Removes a permission and role pairing.
        queries.put("fp.delete.FPRelToRole","DELETE FROM RBAFunctionalPrivileges WHERE Permission = ? AND RoleName = ? ");





        //List Permission Operations
        queries.put("dls.listProfilePermission.allowAny","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.AllowAny = ? ");
        // Has no permission marker: it lists every permission of AllowSelf rules, gated on the
        // user and partner pair existing.
        queries.put("dls.listProfilePermission.allowSelf","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission, PartnerUser WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND PartnerUser.UserName = ? AND PartnerUser.PartnerID = ? AND DLSRule.AllowSelf=? ");
        // Combines include and exclude mode into one list; bind the PartnerID to both markers.
        queries.put("dls.listProfilePermission.partner","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND ( \t(DLSRule.PartnerCriteria = 0 AND \t\tEXISTS ( \t\tSELECT 1 FROM \t\tDLSPartnerCriteria WHERE \t\tDLSPartnerCriteria.PartnerID = ? \t\tAND DLSPartnerCriteria.DLSRuleID = DLSRule.DLSRuleID \t\t) \t)OR \t(DLSRule.PartnerCriteria = 1 AND \t\t\tNOT EXISTS ( \t\t\tSELECT 1 FROM \t\t\tDLSPartnerCriteria WHERE \t\t\tDLSPartnerCriteria.PartnerID = ? \t\t\tAND DLSPartnerCriteria.DLSRuleID =DLSRule.DLSRuleID \t\t\t) \t) ) ");
        // Rules with AllowAllTransactions = 1 that grant the permission.
        queries.put("dls.listBizDocType.AllowAllTransactions","SELECT DLSRule.DLSRuleID FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.AllowAllTransactions = 1 AND DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? ");
        // Matches every rule with a role granting the permission, whatever its flags.
        queries.put("dls.testPermission.ta.AllowAllTransactions","SELECT DLSRule.DLSRuleID FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? ");
        // For each type, EXISTS asks whether any rule granting the permission covers it: through
        // AllowAllTransactions = 1, by listing it in include mode, or by not listing it in exclude
        // mode. Example: an exclude-mode rule listing only T1 covers T2 but not T1.
        queries.put("bdt.select.typesWithDls","SELECT BizDocTypeDef.TypeID FROM BizDocTypeDef WHERE EXISTS ( SELECT 1 FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? AND ( \tDLSRule.AllowAllTransactions = 1 \tOR \t(DLSRule.DocTypeCriteria = 0 AND \t\tEXISTS ( \t\tSELECT 1 FROM \t\tDLSBizDocTypeDefCriteria WHERE \t\tDLSBizDocTypeDefCriteria.TypeID = BizDocTypeDef.TypeID \t\tAND DLSBizDocTypeDefCriteria.DLSRuleID = DLSRule.DLSRuleID \t\t) \t)OR \t(DLSRule.DocTypeCriteria = 1 AND \t\t\tNOT EXISTS ( \t\t\tSELECT 1 FROM \t\t\tDLSBizDocTypeDefCriteria WHERE \t\t\tDLSBizDocTypeDefCriteria.TypeID = BizDocTypeDef.TypeID \t\t\tAND DLSBizDocTypeDefCriteria.DLSRuleID =DLSRule.DLSRuleID \t\t\t) \t) ) ");
        // The same test without the AllowAllTransactions branch.
        queries.put("dls.list.docTypes.AllowViewTransactions","SELECT DISTINCT BizDocTypeDef.TypeID FROM BizDocTypeDef WHERE EXISTS ( SELECT 1 FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? AND ( \t(DLSRule.DocTypeCriteria = 0 AND \t\tEXISTS ( \t\tSELECT 1 FROM \t\tDLSBizDocTypeDefCriteria WHERE \t\tDLSBizDocTypeDefCriteria.TypeID = BizDocTypeDef.TypeID \t\tAND DLSBizDocTypeDefCriteria.DLSRuleID = DLSRule.DLSRuleID \t\t) \t)OR \t(DLSRule.DocTypeCriteria = 1 AND \t\t\tNOT EXISTS ( \t\t\tSELECT 1 FROM \t\t\tDLSBizDocTypeDefCriteria WHERE \t\t\tDLSBizDocTypeDefCriteria.TypeID = BizDocTypeDef.TypeID \t\t\tAND DLSBizDocTypeDefCriteria.DLSRuleID =DLSRule.DLSRuleID \t\t\t) \t) ) ");
        // Markers: TypeID, then the AllowAllTransactions value.
        queries.put("dls.listTAPermission.allowAllTransactions","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission, DLSBizDocTypeDefCriteria WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID AND DLSBizDocTypeDefCriteria.TypeID = ? AND DLSRule.AllowAllTransactions = ? ");
        // Permissions of rules with the bound AllowAllTransactions value.
        queries.put("dls.listDTPermission.AllowAllTransactions","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.AllowAllTransactions = ? ");
        // Include and exclude forms for one type; bind the TypeID to both markers.
        queries.put("dls.listTAPermission.allowTypeID","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND ( \t(DLSRule.DocTypeCriteria = 0 AND \t\tEXISTS ( \t\tSELECT 1 FROM \t\tDLSBizDocTypeDefCriteria WHERE \t\tDLSBizDocTypeDefCriteria.TypeID = ? \t\tAND DLSBizDocTypeDefCriteria.DLSRuleID = DLSRule.DLSRuleID \t\t) \t)OR \t(DLSRule.DocTypeCriteria = 1 AND \t\t\tNOT EXISTS ( \t\t\tSELECT 1 FROM \t\t\tDLSBizDocTypeDefCriteria WHERE \t\t\tDLSBizDocTypeDefCriteria.TypeID = ? \t\t\tAND DLSBizDocTypeDefCriteria.DLSRuleID =DLSRule.DLSRuleID \t\t\t) \t) ) ");
        // Goes from the job through its document to the document type listed in the rule criteria.
        queries.put("dls.listTAPermission.allowJobID","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission, DLSBizDocTypeDefCriteria, DeliveryJob, BizDoc WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID AND BizDoc.DocID = DeliveryJob.DocID AND BizDoc.DocTypeID = DLSBizDocTypeDefCriteria.TypeID AND DeliveryJob.JobID = ? ");
        // Every distinct functional permission.
        queries.put("dls.listFunctionalPrivileges","SELECT DISTINCT Permission FROM RBAFunctionalPrivileges ");
        // Functional permissions of one role.
        queries.put("dls.listFunctionalPrivileges.withConstraints","SELECT Permission FROM RBAFunctionalPrivileges WHERE RoleName = ? ");
        // Goes from the type through its documents to their activity entries; a type with no
        // logged entries gives no rows.
        queries.put("dls.listActivityLogPermission.allowTypeID","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission, DLSBizDocTypeDefCriteria, BizDoc, ActivityLog WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.DLSRuleID = DLSBizDocTypeDefCriteria.DLSRuleID AND DLSBizDocTypeDefCriteria.TypeID = BizDoc.DocTypeID AND BizDoc.DocID = ActivityLog.RelatedDocID AND DLSBizDocTypeDefCriteria.TypeID = ? ");



        //Testing TA History
        queries.put("dls.testTransaction","SELECT d.DocID FROM BizDoc d WHERE d.DocID = ? ");
        // Archive form of the transaction check.
        queries.put("dls.testArchiveTransaction","SELECT d.DocID FROM ARCHIVE_BizDoc d WHERE d.DocID = ? ");
        // The job counts only when its document is still in BizDoc.
        queries.put("dls.testDeliveryJob","SELECT dj.JobID FROM DeliveryJob dj, BizDoc d WHERE dj.JobID = ? AND dj.DocID = d.DocID ");
        // Archive form requiring both job and document in the archive.
        queries.put("dls.testArchiveDeliveryJob","SELECT dj.JobID FROM ARCHIVE_DeliveryJob dj, ARCHIVE_BizDoc d WHERE dj.JobID = ? AND dj.DocID = d.DocID ");
        // Shows whether an activity entry exists.
        queries.put("dls.testActivityLog","SELECT e.ActivityLogID FROM ActivityLog e WHERE e.ActivityLogID = ? ");
        // Archive form of the entry check.
        queries.put("dls.testArchiveActivityLog","SELECT e.ActivityLogID FROM ARCHIVE_ActivityLog e WHERE e.ActivityLogID = ? ");
        // Requires the entry to point at a live document.
        queries.put("dls.testActivityLog.withDocID","SELECT DISTINCT e.ActivityLogID FROM ActivityLog e, BizDoc d WHERE e.ActivityLogID = ? AND e.RelatedDocID IS NOT NULL AND e.RelatedDocID = d.DocID ") ;
        // Archive form requiring an archived document.
        queries.put("dls.testArchiveActivityLog.withDocID","SELECT DISTINCT e.ActivityLogID FROM ARCHIVE_ActivityLog e, ARCHIVE_BizDoc d WHERE e.ActivityLogID = ? AND e.RelatedDocID IS NOT NULL AND e.RelatedDocID = d.DocID ");

        // Rows from this or the next entry show a role is still referenced by functional
        // privileges or data-level rules.
        queries.put("fp.checkRoleAssociation", "SELECT FunctionalPrivilegeID FROM RBAFunctionalPrivileges WHERE RoleName = ? ");
        // Rule roles that use the role name.
        queries.put("dls.checkRoleAssociation", "SELECT DLSRuleRoleID FROM DLSRuleRole WHERE RoleName = ? ");

        // Role names of one rule.
        queries.put("dls.getRolesForRuleID", "SELECT DISTINCT RoleName FROM DLSRuleRole WHERE DLSRuleID=? ") ;
        // Role name of one rule role.
        queries.put("dls.getRolesForRuleRoleID", "SELECT DISTINCT RoleName FROM DLSRuleRole WHERE DLSRuleRoleID=? ") ;
        // Rule name that owns a rule role.
        queries.put("dls.getRuleNameForRuleRoleID", "SELECT DISTINCT Name FROM DLSRuleRole, DLSRule WHERE DLSRuleRole.DLSRuleRoleID=? AND DLSRule.DLSRuleID=DLSRuleRole.DLSRuleID ");
        // Shows whether a partner is listed on a given rule.
        queries.put("dls.queryPartnerAssociation","SELECT count (*) FROM DLSRule, DLSPartnerCriteria WHERE DLSRule.DLSRuleID=DLSPartnerCriteria.DLSRuleID AND DLSPartnerCriteria.PartnerID=? AND DLSRule.DLSRuleID=? ");


        // Counts the rules granting the permission that cover the partner in either mode; bind the
        // PartnerID to the second and third markers.
        queries.put("dls.queryPartnerPermission","SELECT COUNT(*) FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? AND ( \t(DLSRule.PartnerCriteria = 0 AND \t\tEXISTS ( \t\tSELECT 1 FROM \t\tDLSPartnerCriteria WHERE \t\tDLSPartnerCriteria.PartnerID = ? \t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \t\t) \t)OR \t(DLSRule.PartnerCriteria = 1 AND \t\t\tNOT EXISTS ( \t\t\tSELECT 1 FROM \t\t\tDLSPartnerCriteria WHERE \t\t\tDLSPartnerCriteria.PartnerID = ? \t\t\tAND DLSRule.DLSRuleID = DLSPartnerCriteria.DLSRuleID \t\t\t) \t) ) ");


        // Counts role grants of a permission across all rules.
        queries.put("dls.queryPermissionForRoles","SELECT count(*) FROM DLSRuleRole, DLSPermission WHERE DLSRuleRole.DLSRuleRoleID=DLSPermission.DLSRuleRoleID AND DLSPermission.Permission=? ");
        // Rules granting the permission whose AllowAny differs from the bound value.
        queries.put("dls.getRulesForProfileCreation","SELECT DISTINCT DLSRule.DLSRuleID, DLSRule.Name FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID=DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? AND DLSRule.AllowAny != ? ");
        // Include-mode type rules granting the permission whose AllowAllTransactions differs from
        // the bound value.
        queries.put("dls.getRulesForDocTypeCreation","SELECT DISTINCT DLSRule.DLSRuleID, DLSRule.Name FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID=DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.DocTypeCriteria=0 AND DLSPermission.Permission = ? AND DLSRule.AllowAllTransactions != ? ");
        // Shows whether a role already holds a permission.
        queries.put("dls.checPermissionAssociated","SELECT COUNT(*) FROM DLSPermission WHERE DLSRuleRoleID = ? AND Permission = ? ");
        // Name of one rule.
        queries.put("dls.listRuleName","SELECT Name FROM DLSRule WHERE DLSRuleID=? ");

        // Sixteen columns for one service by name.
        queries.put("archivalsvc.select.name","SELECT ServiceName, ServiceDescription, ServiceState, ServiceAction, SenderID, ReceiverID, DocTypeID, ProcessingStatus, UserStatus, AfterDays, BatchSize, BackOffTime, MaxRows, Options, Schedule, DeletionType FROM ArchiveService WHERE ServiceName = ? ");
        // Seventeen markers; Created sits between Schedule and DeletionType.
        queries.put("archivalsvc.insert","INSERT INTO ArchiveService (ServiceName, ServiceDescription, ServiceState, ServiceAction, SenderID, ReceiverID, DocTypeID, ProcessingStatus, UserStatus, AfterDays, BatchSize, BackOffTime, MaxRows, Options, Schedule, Created, DeletionType) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
        // ServiceName is bound last; LastModified is written and Created is left as it was.
        queries.put("archivalsvc.update","UPDATE ArchiveService SET ServiceDescription = ?, ServiceState = ?, ServiceAction = ?, SenderID = ?, ReceiverID = ?, DocTypeID = ?, ProcessingStatus = ?, UserStatus = ?, AfterDays = ?, BatchSize = ?, BackOffTime = ?, MaxRows = ?, Options = ?, Schedule = ?, LastModified = ?, DeletionType = ? WHERE ServiceName = ? ");
        // Removes one service by name.
        queries.put("archivalsvc.delete","DELETE FROM ArchiveService WHERE ServiceName=? ");
        // Ends at 'WHERE ', so the caller appends the condition.
        queries.put("archivalsvc.query.name","SELECT ServiceName, ServiceDescription, ServiceState, ServiceAction, SenderID, ReceiverID, DocTypeID, ProcessingStatus, UserStatus, AfterDays, BatchSize, BackOffTime, MaxRows, Options, Schedule, DeletionType FROM ArchiveService WHERE ");
        // Every service sorted by name.
        queries.put("archivalsvc.select.all","SELECT ServiceName, ServiceDescription, ServiceState, ServiceAction, SenderID, ReceiverID, DocTypeID, ProcessingStatus, UserStatus, AfterDays, BatchSize, BackOffTime, MaxRows, Options, Schedule, DeletionType FROM ArchiveService ORDER BY ServiceName ");

        // Newest DocTimestamp among the work-table documents still in BizDoc; MAX gives NULL when
        // none match.
        queries.put("archive.delete.livemaxtimestamp","SELECT MAX(BizDoc.DocTimestamp) FROM Archive_WorkTable, BizDoc WHERE Archive_WorkTable.DocID = BizDoc.DocID ");

        // Same for documents in the archive table.
        queries.put("archive.delete.archivemaxtimestamp","SELECT MAX(Archive_BizDoc.DocTimestamp) FROM Archive_WorkTable, Archive_BizDoc WHERE Archive_WorkTable.DocID = Archive_BizDoc.DocID ");

        // An anonymous PL/SQL block calling DBMS_STATS.gather_table_stats with owner and table
        // name; it needs a statement type that accepts a PL/SQL block and runs only on Oracle.
        queries.put("archival.deleteOracle","BEGIN DBMS_STATS.gather_table_stats(?, ?); END; ");


        // Each asset.depend entry takes one object twice, as id and as name, matches rows where
        // either equals, and returns two columns.
        queries.put("asset.depend.fldGrp.prflFld","SELECT PF.ProfileFieldID, PF.Name FROM ProfileField PF, FieldGroup FG WHERE ( PF.GroupID =? OR FG.Description =? ) AND PF.GroupID = FG.ID ");
        // Document types using an attribute given by id or name.
        queries.put("asset.depend.attr.type","SELECT BDADEF.AttributeID,BDADEF.AttributeName FROM BizDocTypeAttribute BDTA, BizDocAttributeDef BDADEF, BizDocTypeDef DBTDEF WHERE (BDADEF.AttributeID =? OR BDADEF.AttributeName = ?) AND BDADEF.AttributeID = BDTA.AttributeID AND DBTDEF.TypeID = BDTA.TypeID ");
        // Partners holding a value for a field given by id or name.
        queries.put("asset.depend.prflFld.prfl","SELECT P.PartnerID,P.CorporationName FROM Partner P, ProfileField PF, PartnerProfileField PPF WHERE (PF.ProfileFieldID=? OR PF.Name=?) AND P.PartnerID=PPF.PartnerID AND PF.ProfileFieldID= PPF.ProfileFieldID ");
        // Member partners of a profile group given by id or name.
        queries.put("asset.depend.prflGrp.prfl","SELECT P.PartnerID,P.CorporationName FROM Partner P, PartnerProfileGroup PPG, ProfileGroup PG WHERE (PG.GroupID=? OR PG.GroupName=?) AND PG.GroupID=PPG.GroupID AND PPG.PartnerID=P.PartnerID ");
        // Partners holding external ids of a type given by code or description.
        queries.put("asset.depend.extIdTyps.prfl","SELECT P.PartnerID,P.CorporationName FROM Partner P,PartnerID PID, IDType IDT WHERE (IDT.Type=? OR IDT.Description=?) AND IDT.Type = PID.IDType AND P.PartnerID = PID.InternalID ");
        // Partners with contacts of a type given by code or description.
        queries.put("asset.depend.cntctTyps.prfl","SELECT P.PartnerID,P.CorporationName FROM Partner P,PartnerID PID,Contact C, ContactType CTYPE WHERE (CTYPE.Type=? OR CTYPE.Description=?) AND CTYPE.Type= C.Type AND C.PartnerID=PID.InternalID AND PID.InternalID =P.PartnerID ");
        // TpaID is selected twice to keep the two-column shape; an agreement matches when its
        // AgreementID equals the type name.
        queries.put("asset.depend.docType.tpa","SELECT T.TpaID, T.TpaID FROM BizDocTypeDef BDT, TPA T WHERE (BDT.TypeID=? OR BDT.TypeName =?) AND BDT.TypeName = T.AgreementID ");
        // Agreements where the partner is sender or receiver.
        queries.put("asset.depend.prtnr.tpa","SELECT T.TpaID, T.TpaID FROM TPA T, Partner P WHERE (P.PartnerID =? OR P.CorporationName=?) AND (P.PartnerID=T.SenderID OR P.PartnerID=T.ReceiverID) ");
        // Rules listing a document type in their criteria.
        queries.put("asset.depend.docType.dls","SELECT DR.DLSRuleID, DR.Name FROM DLSRule DR, DLSBizDocTypeDefCriteria DBTDC, BizDocTypeDef BTD WHERE (BTD.TypeID=? OR BTD.TypeName =?) AND BTD.TypeID =DBTDC.TypeID AND DBTDC.DLSRuleID =DR.DLSRuleID ");
        // Rules listing a partner in their criteria.
        queries.put("asset.depend.partner.dls","SELECT DR.DLSRuleID, DR.Name FROM DLSRule DR, DLSPartnerCriteria DPC, Partner P WHERE (P.PartnerID=? OR P.CorporationName=?) AND P.PartnerID = DPC.PartnerID AND DPC.DLSRuleID =DR.DLSRuleID ");
        // Rules with a role granting the permission.
        queries.put("dls.testPermission","SELECT DLSRule.DLSRuleID FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? ");
        // Every distinct permission granted to any role.
        queries.put("dls.listPermissions","SELECT distinct Permission FROM DLSRuleRole, DLSPermission WHERE DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID ");

        // Rules allowing all processing rules that grant the permission.
        queries.put("dls.procRules.testAllowAllProcRules","SELECT DLSRule.DLSRuleID FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.AllowAllProcRules = 1 AND DLSPermission.Permission = ? ");
        // Processing rules listed on rules whose ProcRuleCriteria equals the bound value; markers
        // are criteria value, then permission.
        queries.put("dls.procRules.listAllowedProcRules","SELECT DISTINCT ProcessingRule.RuleID FROM DLSRule, DLSRuleRole, DLSPermission, DLSProcessingRuleCriteria, ProcessingRule WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.DLSRuleID = DLSProcessingRuleCriteria.DLSRuleID AND DLSProcessingRuleCriteria.RuleID = ProcessingRule.RuleID AND DLSRule.ProcRuleCriteria = ? AND DLSPermission.Permission = ? AND DLSRule.AllowAllProcRules = 0 ");
        // The same with include mode fixed at 0.
        queries.put("dls.listProcessingRule.AllowAllProcRules","SELECT DISTINCT ProcessingRule.RuleID FROM DLSRule, DLSRuleRole, DLSPermission, DLSProcessingRuleCriteria, ProcessingRule WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.DLSRuleID = DLSProcessingRuleCriteria.DLSRuleID AND DLSProcessingRuleCriteria.RuleID = ProcessingRule.RuleID AND DLSRule.ProcRuleCriteria = 0 AND DLSPermission.Permission = ? AND DLSRule.AllowAllProcRules = 0 ");
        // Include mode: the bound processing rule is listed on a rule granting the permission.
        queries.put("dls.testPermission.includeProcessingRule","SELECT DLSProcessingRuleCriteria.RuleID FROM DLSRule, DLSRuleRole, DLSPermission, DLSProcessingRuleCriteria WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.ProcRuleCriteria = 0 AND DLSRule.DLSRuleID = DLSProcessingRuleCriteria.DLSRuleID AND \tDLSRule.AllowAllProcRules = 0 AND DLSPermission.Permission = ? AND DLSProcessingRuleCriteria.RuleID = ? ");
        // Exclude mode: a row comes back when the processing rule is not listed.
        queries.put("dls.testPermission.excludeProcessingRule","SELECT 1 FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.ProcRuleCriteria = 1 AND DLSPermission.Permission = ? AND NOT EXISTS ( \tSELECT 1 FROM \t\tDLSProcessingRuleCriteria \tWHERE \t\t\tDLSProcessingRuleCriteria.RuleID = ? \t\tAND \t\t\tDLSRule.DLSRuleID = DLSProcessingRuleCriteria.DLSRuleID ) ");

        // Returns the permission itself when any role grants it.
        queries.put("dls.createProcessingRule.Permission","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSPermission.Permission = ? ");
        // Include-mode rules granting the permission whose AllowAllProcRules differs from the
        // bound value.
        queries.put("dls.getRulesForProcRuleCreation","SELECT DISTINCT DLSRule.DLSRuleID, DLSRule.Name FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID=DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND \tDLSRule.ProcRuleCriteria=0 AND DLSPermission.Permission = ? AND DLSRule.AllowAllProcRules != ? ");
        // Permissions of rules with the bound AllowAllProcRules value.
        queries.put("dls.listPRPermission.AllowAllProcRules","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND DLSRule.AllowAllProcRules = ? ");
        // Include and exclude forms for one processing rule; bind the RuleID to both markers.
        queries.put("dls.listPRPermission.allowRuleID","SELECT DISTINCT DLSPermission.Permission FROM DLSRule, DLSRuleRole, DLSPermission WHERE DLSRule.DLSRuleID = DLSRuleRole.DLSRuleID AND DLSRuleRole.DLSRuleRoleID = DLSPermission.DLSRuleRoleID AND ( \t(DLSRule.ProcRuleCriteria = 0 AND \t\tEXISTS ( \t\tSELECT 1 FROM \t\tDLSProcessingRuleCriteria WHERE \t\tDLSProcessingRuleCriteria.RuleID = ? \t\tAND DLSProcessingRuleCriteria.DLSRuleID = DLSRule.DLSRuleID \t\t) \t)OR \t(DLSRule.ProcRuleCriteria = 1 AND \t\t\tNOT EXISTS ( \t\t\tSELECT 1 FROM \t\t\tDLSProcessingRuleCriteria WHERE \t\t\tDLSProcessingRuleCriteria.RuleID = ? \t\t\tAND DLSProcessingRuleCriteria.DLSRuleID =DLSRule.DLSRuleID \t\t\t) \t) ) ");

        // Sixteen columns of one invite by id.
        queries.put("onboarding.invite.select","SELECT InviteName , Description , EmailFrom , Subject , InviteText , Status , SendDate , ExpiryDate , AlertDate , ScheduleData , LastSent , " +
                "TimeCreated , LastModified, CreatedUser,InvitationSent , ReminderSet FROM OnboardingInvite WHERE InviteID = ? ");
        // Maps an invite name to its id.
        queries.put("onboarding.invite.selectbyname","SELECT InviteID FROM OnboardingInvite WHERE InviteName = ? ");
        // Invites linked to a partner.
        queries.put("onboarding.invite.selectbypartner","SELECT InviteName , Description , EmailFrom , Subject , InviteText , Status , SendDate , ExpiryDate , AlertDate , ScheduleData , LastSent , " +
                        "TimeCreated , LastModified, CreatedUser,InvitationSent , ReminderSet FROM OnboardingInvite, OnboardingInvitePartner WHERE OnboardingInvitePartner.PartnerID = ? " +
                        "AND OnboardingInvite.InviteID = OnboardingInvitePartner.InviteID ");
        // Seventeen markers with InviteID first.
        queries.put("onboarding.invite.insert","INSERT INTO OnboardingInvite ( InviteID , InviteName , Description , EmailFrom , Subject , InviteText , Status , SendDate , ExpiryDate , AlertDate , " +
                "ScheduleData , LastSent , TimeCreated , LastModified , CreatedUser , InvitationSent , ReminderSet ) VALUES ( ? , ? , ? , ? ,? , ? , ? , ? , ? ,? , ? , ? , ? , ? , ? , ? , ? ) ");
        // InviteID is bound last; LastSent, TimeCreated and CreatedUser are not written. The tab
        // characters are plain whitespace.
        queries.put("onboarding.invite.update","UPDATE OnboardingInvite SET InviteName = ?, " +
                "\tDescription = ?, " +
                "\tEmailFrom = ?, " +
                "\tSubject = ?, " +
                "\tInviteText = ?, " +
                "\tStatus = ?, " +
                "\tSendDate = ?, " +
                "\tExpiryDate = ?, " +
                "\tAlertDate = ?, " +
                "\tScheduleData = ?, " +
                "\tLastModified = ?, " +
                "\tInvitationSent = ?, " +
                "\tReminderSet = ? " +
                "WHERE InviteID = ? ");
        // Removes the invite row; partner and template links have their own deletes.
        queries.put("onboarding.invite.delete","DELETE FROM OnboardingInvite WHERE InviteID = ? ");
        // Partners of an invite, with corporation names.
        queries.put("onboarding.invite.partner.select","SELECT Invite.PartnerID, CorporationName FROM OnboardingInvitePartner Invite, Partner WHERE InviteID = ? AND" +
                " Invite.PartnerID = Partner.PartnerID ");
        // Links a partner to an invite.
        queries.put("onboarding.invite.partner.insert","INSERT INTO OnboardingInvitePartner (InviteID,PartnerID) VALUES(?, ?) ");
        // Removes every partner link of an invite.
        queries.put("onboarding.invite.partner.delete","DELETE FROM OnboardingInvitePartner WHERE InviteID = ? ");
        // Templates of an invite, with names.
        queries.put("onboarding.invite.template.select","SELECT Invite.TemplateID, TemplateName FROM OnboardingInviteTemplate Invite, Template WHERE InviteID = ? AND" +
                " Invite.TemplateID = Template.TemplateID ");
        // Links a template to an invite.
        queries.put("onboarding.invite.template.insert","INSERT INTO OnboardingInviteTemplate (InviteID,TemplateID) VALUES (?, ?) ");
        // Removes every template link of an invite.
        queries.put("onboarding.invite.template.delete","DELETE FROM OnboardingInviteTemplate WHERE InviteID = ? ");
        // Every template id and name.
        queries.put("onboarding.template.selectall","SELECT TemplateID, TemplateName FROM Template ");
        // Thirteen markers with Display last.
        queries.put("onboarding.template.field.insert","INSERT INTO TemplateFieldDefs (TemplateFieldID, Name, Required, Standard, Registration, ValidValues, " +
                "DefaultValue, DataType, Deleted, TemplateGroupID, Description, MaxLength, Display) VALUES (? , ? , ? , ? ,? , ? , ? , ? , ? ,? , ? , ? , ? ) ");
        // TemplateFieldID is bound last.
        queries.put("onboarding.template.field.update","UPDATE TemplateFieldDefs SET Name = ?, " +
                "\tRequired = ?, " +
                "\tStandard = ?, " +
                "\tRegistration = ?, " +
                "\tValidValues = ?, " +
                "\tDefaultValue = ?, " +
                "\tDataType = ?, " +
                "\tDeleted = ?, " +
                "\tTemplateGroupID = ?, " +
                "\tDescription = ?, " +
                "\tMaxLength = ?, " +
                "\tDisplay = ? " +
                "WHERE TemplateFieldID = ? ");
        // One field definition by id.
        queries.put("onboarding.template.field.view","SELECT Name , Required , Standard , Registration , ValidValues , DefaultValue , DataType , Deleted , Description , MaxLength , Display , " +
                        "TemplateGroupID FROM TemplateFieldDefs WHERE TemplateFieldID = ? ");
        // Field by name within a group.
        queries.put("onboarding.template.field.selectbyname","SELECT TemplateFieldID FROM TemplateFieldDefs WHERE Name = ? AND TemplateGroupID = ? ");
        // Sets only the InvitationSent flag.
        queries.put("onboarding.invite.invitationsent.update","UPDATE OnboardingInvite SET InvitationSent = ? WHERE InviteID = ? ");
        // Ends at 'WHERE ' for an appended condition; the tab is plain whitespace.
        queries.put("template.select.name","SELECT TemplateID,TemplateName, TemplateDescription, CustomService, Enabled FROM Template\t WHERE ");
        // Every template.
        queries.put("template.select.all","SELECT TemplateID,TemplateName, TemplateDescription, CustomService, Enabled FROM Template ");
        // One field group by name.
        queries.put("template.group.select.byName","SELECT TemplateGroupID,Name,Description FROM TemplateFieldGroupDefs WHERE Name = ? ");
        // One field group by id.
        queries.put("template.group.select.byID","SELECT TemplateGroupID,Name,Description FROM TemplateFieldGroupDefs WHERE TemplateGroupID = ? ");
        // Name and description, then the id.
        queries.put("template.group.update.byID","UPDATE TemplateFieldGroupDefs SET Name = ?, \tDescription =? WHERE TemplateGroupID = ? ");
        // Three markers: id, name, description.
        queries.put("onboarding.group.insert","INSERT INTO TemplateFieldGroupDefs ( TemplateGroupID,Name,Description ) VALUES ( ? , ? , ? ) ");
        // Maps a group name to its id.
        queries.put("onboarding.group.selectbyname","SELECT TemplateGroupID FROM TemplateFieldGroupDefs WHERE Name = ? ");
        // Every field group.
        queries.put("group.select.all","SELECT TemplateGroupID,Name,Description FROM TemplateFieldGroupDefs ");

        // Five markers in the listed order.
        queries.put("insert.template.data","INSERT INTO Template (TemplateID,TemplateName,TemplateDescription,CustomService,Enabled) VALUES (?,?,?,?,?) ");
        // FieldOrder records the field's position in the template.
        queries.put("insert.template.field","INSERT INTO TemplateField (TemplateID,TemplateFieldID,FieldOrder) VALUES (?,?,?) ");
        // Shows whether a field definition exists.
        queries.put("template.count.field","SELECT COUNT(*) FROM TemplateFieldDefs WHERE TemplateFieldID=? ");
        // One template by id.
        queries.put("template.select.ById","SELECT TemplateID,TemplateName, TemplateDescription, CustomService, Enabled FROM Template WHERE TemplateID=? ");
        // One template by name.
        queries.put("template.select.ByName","SELECT TemplateID,TemplateName, TemplateDescription, CustomService, Enabled FROM Template WHERE TemplateName=? ");
        // DISTINCT is needed because many fields of one template share a group.
        queries.put("template.select.groups","SELECT DISTINCT tfgd.TemplateGroupID, tfgd.Name, tfgd.Description FROM TemplateField tf , TemplateFieldDefs tfd, TemplateFieldGroupDefs tfgd WHERE tf.TemplateID=? AND tf.TemplateFieldID = tfd.TemplateFieldID AND tfd.TemplateGroupID = tfgd.TemplateGroupID ");
        // Markers: TemplateGroupID, then TemplateID; FieldOrder comes back but the rows are not
        // sorted by it.
        queries.put("template.select.group.fields","SELECT tfd.TemplateFieldID, tfd.Name, tfd.Required, tfd.Standard, tfd.Registration, tfd.ValidValues, tfd.DefaultValue, " +
                "tfd.DataType, tfd.Deleted, tfd.Description, tfd.MaxLength, tfd.Display, tf.FieldOrder FROM TemplateFieldDefs tfd, TemplateField tf WHERE tfd.TemplateGroupID=? AND " +
                "tfd.TemplateFieldID = tf.TemplateFieldID AND tf.TemplateID=? ");
        // Every field definition of a group by id.
        queries.put("onb.template.select.fields.bygroupid","SELECT tfd.TemplateFieldID, tfd.Name, tfd.Required, tfd.Standard, tfd.Registration, tfd.ValidValues, tfd.DefaultValue, " +
                "tfd.DataType, tfd.Deleted, tfd.TemplateGroupID, tfd.Description, tfd.MaxLength, tfd.Display FROM TemplateFieldDefs tfd WHERE tfd.TemplateGroupID=? ");
        // Every field definition of a group found by name.
        queries.put("onb.template.select.fields.bygroupname","SELECT tfd.TemplateFieldID, tfd.Name, tfd.Required, tfd.Standard, tfd.Registration, tfd.ValidValues, tfd.DefaultValue, " +
                "tfd.DataType, tfd.Deleted, tfd.TemplateGroupID, tfd.Description, tfd.MaxLength, tfd.Display FROM TemplateFieldDefs tfd, TemplateFieldGroupDefs tgd WHERE tgd.Name=? AND tgd.TemplateGroupID = tfd.TemplateGroupID ");
        // TemplateID is bound last.
        queries.put("update.template.data","UPDATE Template SET TemplateName=?, TemplateDescription=?, CustomService=?, Enabled=? WHERE TemplateID=? ");
        // Maps a template name to its id.
        queries.put("onboarding.template.selectbyname","SELECT TemplateID FROM Template WHERE TemplateName = ? ");
        // Removes every field link of a template, so the set can be rebuilt with
        // insert.template.field.
        queries.put("delete.template.fields","DELETE FROM TemplateField WHERE TemplateID=? ");
        // Templates and partners the user reaches through invites.
        queries.put("onboarding.questionnares.selectByUserName","SELECT DISTINCT oit.TemplateID, oip.PartnerID FROM OnboardingInviteTemplate oit, OnboardingInvitePartner oip WHERE " +
                "oip.InviteID = oit.InviteID AND oip.PartnerID IN (SELECT PartnerID FROM PartnerUser WHERE UserName = ?) ");
        // Status and receipt date for one template and partner.
        queries.put("onboarding.questionnare.status.selectByPartnerIdAndTemplateId","SELECT Status, DateReceived FROM OnboardingQuestionnaireData WHERE TemplateID = ? AND PartnerID = ? ");
        // Every template and partner pairing across invites.
        queries.put("onboarding.questionnares.selectAll","SELECT oit.TemplateID, oip.PartnerID FROM OnboardingInviteTemplate oit, OnboardingInvitePartner oip WHERE oit.InviteID = oip.InviteID ");
        // Five markers in the listed order.
        queries.put("onboarding.questionnaire.partner.insert","INSERT INTO OnboardingQuestionnaireData (TemplateID,PartnerID,QuestionnaireData,Status,DateReceived) VALUES (?,?,?,?,?) ");
        // Keys bound last: TemplateID, PartnerID.
        queries.put("onboarding.questionnaire.partner.update","UPDATE OnboardingQuestionnaireData SET QuestionnaireData=?, Status=?, DateReceived=? WHERE TemplateID=? AND PartnerID=? ");
        // Shows whether data exists, choosing between insert and update.
        queries.put("onboarding.questionnaire.partner.count","SELECT Count(*) FROM OnboardingQuestionnaireData WHERE TemplateID=? AND PartnerID=? ");
        // Stored data for one template and partner.
        queries.put("onboarding.questionnaire.select.partner","SELECT QuestionnaireData FROM OnboardingQuestionnaireData WHERE TemplateID=? AND PartnerID=? ");
        // The same pairings as selectAll, with template and partner names.
        queries.put("query.onboarding.questionnares","SELECT oit.TemplateID, tmp.TemplateName, oip.PartnerID, ptr.CorporationName FROM OnboardingInviteTemplate oit, OnboardingInvitePartner oip, Template tmp, Partner ptr " +
                "WHERE oit.InviteID = oip.InviteID AND ptr.PartnerID = oip.PartnerID AND tmp.TemplateID = oit.TemplateID ");
        // Invites that use a template.
        queries.put("onboarding.invite.select.byTemplateId","SELECT InviteID FROM OnboardingInviteTemplate WHERE TemplateID =? ");
        // Sets only Status.
        queries.put("onboarding.questionnaire.status.update","UPDATE OnboardingQuestionnaireData SET Status=? WHERE TemplateID=? AND PartnerID=? ");
        // Each references entry lists rows that still point to an object, so a nonempty result
        // shows it is in use.
        queries.put("contacttype.references.partner","SELECT PartnerID FROM Contact WHERE Type=? ");
        // Types using an attribute.
        queries.put("docattr.references.doctype","SELECT TypeID FROM BizDocTypeAttribute WHERE AttributeID=? ");
        // Rules listing a type.
        queries.put("doctype.references.dls","SELECT DLSRuleID FROM DLSBizDocTypeDefCriteria WHERE TypeID=? ");
        // Archive services filtering on a type.
        queries.put("doctype.references.archiveschedule","SELECT ServiceName FROM ArchiveService WHERE DocTypeID=? ");
        // Partners holding ids of a type.
        queries.put("idtype.references.partner","SELECT InternalID FROM PartnerID WHERE IDType=? ");
        // Partners holding a value for a field.
        queries.put("fielddefinition.references.partner","SELECT PartnerID FROM PartnerProfileField WHERE ProfileFieldID=? ");
        // Definitions in a field group.
        queries.put("fieldgroup.references.fielddefinition","SELECT pf.ProfileFieldID, pf.Name, fg.Description FROM ProfileField pf, FieldGroup fg WHERE pf.GroupID=? AND pf.GroupID=fg.ID ");
        // Members of a profile group.
        queries.put("profilegroup.references.partner","SELECT PartnerID FROM PartnerProfileGroup WHERE GroupID=? ");
        // Bind the partner to both markers.
        queries.put("partner.references.tpa","SELECT TpaID, AgreementID FROM TPA WHERE SenderID=? OR ReceiverID=? ");
        // Rules listing a partner.
        queries.put("partner.references.DLS","SELECT DLSRuleID FROM DLSPartnerCriteria WHERE PartnerID=? ");
        // Bind the partner to both markers.
        queries.put("partner.references.ArchiveSchedule","SELECT ServiceName FROM ArchiveService WHERE SenderID=? OR ReceiverID=? ");
        // Rules listing a processing rule.
        queries.put("procrule.references.dls","SELECT DLSRuleID FROM DLSProcessingRuleCriteria WHERE RuleID=? ");
        // Though written as LEFT OUTER JOIN, the WHERE tests on bda columns drop documents without
        // a matching attribute row, so only documents carrying that attribute with that string
        // come back, newest first. Markers: AttributeID, NativeID, StringValue.
        queries.put("edint.query1","SELECT d.DocID, d.UserStatus FROM BizDoc d LEFT OUTER JOIN BizdocAttribute bda " +
                "ON d.DocID = bda.DocID WHERE bda.AttributeID = ? AND d.NativeID = ? " +
                "AND bda.StringValue = ? ORDER BY d.DocTimestamp DESC ");
        // Every document with the NativeID, newest first.
        queries.put("edint.query2","SELECT d.DocID, d.UserStatus FROM BizDoc d WHERE d.NativeID = ? ORDER BY d.DocTimestamp DESC ");
    }


    /**
     * Returns the text under the key, or null for an unknown key; matching is exact and
     * case-sensitive.
     */
    public static String get(String queryKey){
        return queries.get(queryKey);
    }

    /**
     * Counts distinct keys; a repeated key counts once.
     */
    public static int size(){
        return queries.size();
    }
}
