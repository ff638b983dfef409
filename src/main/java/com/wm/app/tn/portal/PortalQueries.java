/*
 * Builds and runs database queries for portal-style services, driven by IData requests. getQuery
 * turns a request into one of eight Query subclasses, chosen by an integer code from 1 to 8, and
 * applies to it the paging values, date range, OR flag, field criteria, result columns and sort
 * order. setQueryFields walks each field's criteria, validates operators and values, and hands
 * them to the setter helper for that query type; sender and receiver partner criteria on document
 * queries are gathered first and applied at the end. performQuery takes the HashMap that getQuery
 * returns, runs the query through the store or operations class that matches its code, and returns
 * either paging details or the flattened result rows. getDocInfo separately fetches the column and
 * value pairs of a single document.
 */
package com.wm.app.tn.portal;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BDTypeAttributeOperations;
import com.wm.app.tn.db.BDTypeAttributeQuery;
import com.wm.app.tn.db.BDTypeOperations;
import com.wm.app.tn.db.BDTypeQuery;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.ComplexDocQuery;
import com.wm.app.tn.db.DeliveryJobQuery;
import com.wm.app.tn.db.DeliveryOperations;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.db.EventQuery;
import com.wm.app.tn.db.InviteQuery;
import com.wm.app.tn.db.OnboardingOps;
import com.wm.app.tn.db.ProfileQuery;
import com.wm.app.tn.db.Query;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.db.TPAOps;
import com.wm.app.tn.db.TPAQuery;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stateless holder of static methods; all state flows through the HashMap and IData arguments
 * passed between getQuery and performQuery.
 */
public class PortalQueries {

	// returns a HashMap with the "columns" and "values" String arrays of the given document;
	// both are null if nothing was found or no columns were requested
	public static HashMap getDocInfo(String docId, Vector retCols)
		throws ServiceException {

		// Both keys are put with null arrays before any check, so every early return still hands
		// back a map holding "columns" and "values".
		HashMap info = new HashMap(2);
		String[] columns = null;
		String[] values = null;
		info.put("columns", columns);
		info.put("values", values);

		if (docId == null) {
			return info;
		}

		if (retCols == null || retCols.size() == 0) {
			// don't bother making a call that will return nothing
			return info;
		}

		// The query is narrowed to the one document whose internal id is docId, and only the
		// requested columns are made visible.
		ComplexDocQuery q = new ComplexDocQuery();
		q.setInternalId(docId);
		// only retrieve the requested columns
		q = (ComplexDocQuery) PortalUtils.setVisibleColumns(q, retCols);

		Vector results = null;
		IData doc = null;
		IDataCursor docCur = null;
		IData data = null;
		IDataCursor dataCur = null;
		try {
			// returns data as IData object containing a Vector of IData results
			data = BizDocStore.queryDocuments(q, false, -1, 0, 0, -1, null);
			if (data == null) {
				return info;
			}
			dataCur = data.getCursor();
			if (dataCur.first("results")) {
				results = (Vector) dataCur.getValue();
			}
			if (results == null || results.size() == 0) {
				return info;
			}
			// Only the first result row is read. A null element raises an error naming docId,
			// which the catch below wraps again as a ServiceException carrying only its localized
			// message.
			doc = (IData) results.elementAt(0);
			if (doc == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2085, docId));
			}
			// Columns and values are filled in the row cursor's key order, so index i of both
			// arrays belongs to one entry. For example, a row {DocID:"a", UserStatus:"b"} gives
			// columns ["DocID","UserStatus"] and values ["a","b"]. Every value is cast to String.
			int size = ValuesEmulator.size(doc);
			if (size > 0) {
				columns = new String[size];
				values = new String[size];
				docCur = doc.getCursor();
				docCur.first();
				for (int i = 0; i < size; i++) {
					columns[i] = docCur.getKey();
					values[i] = (String) docCur.getValue();
					docCur.next();
				}
				info.put("columns", columns);
				info.put("values", values);
			}
		} catch (Exception e) {
			throw new ServiceException(e.getLocalizedMessage());
		} finally {
			if (dataCur != null) {
				dataCur.destroy();
			}
			if (docCur != null) {
				docCur.destroy();
			}
		}

		return info;
	}



	// same as the five-argument form with paging enabled
	public static HashMap getQuery(IData queryInput, int whichQuery, IData svcResponse,
			String svcName) throws ServiceException {
		// The four-argument form therefore requires "pageSize" handling and a non-empty "queryId"
		// in queryInput.
		return getQuery(queryInput, whichQuery, svcResponse, svcName, false);
	}

	// returns a HashMap containing the query object ("query") and the svcResponse IData ("svcResponse"),
	// plus the page size ("pageSize", Integer) and queryId ("queryId", String) unless ignorePaging is set
	public static HashMap getQuery(IData queryInput, int whichQuery, IData svcResponse,
			String svcName, boolean ignorePaging)
			throws ServiceException {
		Query q = null;
		IDataCursor inCur = null;
		IDataCursor criCur = null;
		IDataCursor dateCur = null;
		IDataCursor sortCur = null;
		HashMap qc = new HashMap();

		// The codes map as 1 ComplexDocQuery, 2 EventQuery, 3 DeliveryJobQuery, 4 ProfileQuery, 5
		// BDTypeQuery, 6 BDTypeAttributeQuery, 7 TPAQuery and 8 InviteQuery. performQuery
		// dispatches on the same codes through PortalUtils.getWhichQuery, so the two tables must
		// stay aligned. Any other code fails before the input is read.
		if (whichQuery == 1) {
			q = new ComplexDocQuery();
		} else if (whichQuery == 2) {
			q = new EventQuery();
		} else if (whichQuery == 3) {
			q = new DeliveryJobQuery();
		} else if (whichQuery == 4) {
			q = new ProfileQuery();
		} else if (whichQuery == 5) {
			q = new BDTypeQuery();
		} else if (whichQuery == 6) {
			q = new BDTypeAttributeQuery();
		} else if (whichQuery == 7) {
			q = new TPAQuery();
		} else if (whichQuery == 8) {
			q = new InviteQuery();
		} else {
			throw new ServiceException(SystemLog2.clientFormat(4, 2086, whichQuery));
		}

		try {
			// The check sits inside the try so that the finally block runs, although no cursor
			// exists yet at this point.
			if (queryInput == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2004, "queryInput"));
			}
			inCur = queryInput.getCursor();

			if (!ignorePaging) {
				// extract the page size; defaults to 100
				String ps = null;
				int pageSize = -1;
				if (inCur.first("pageSize")) {
					ps = (String) inCur.getValue();
				}
				// A missing or empty pageSize falls back to 100, and a notice about the default is
				// added to svcResponse.
				if (ps == null || ps.length() == 0) {
					pageSize = 100;
					// report the default page size
					PortalUtils.addToSvcResponse(svcResponse, 
							0, "###",
							SystemLog2.clientFormat(4, 2087, 100), null);
				} else {
					try {
						// Text that does not parse raises a parse error, and a value of zero or
						// below is rejected. For example, "25" gives 25, while "0" and "abc" both
						// end the call with a ServiceException.
						pageSize = I18NUtil.parseInt(ps, true);
					} catch (ParseException pe) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2088, ps));
					}
					if (pageSize <= 0) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2089, ps));
					}
				}
				// Stored as an Integer because performQuery unboxes this key whenever paging is
				// on.
				qc.put("pageSize", Integer.valueOf(pageSize));

				// extract the queryId - required!
				String queryId = null;
				if (inCur.first("queryId")) {
					queryId = (String) inCur.getValue();
				}
				// queryId is mandatory only when paging is processed; with ignorePaging neither
				// "pageSize" nor "queryId" is put in the result map.
				if (queryId == null || queryId.length() == 0) {
					throw new ServiceException(SystemLog2.clientFormat(4, 2004, "queryId"));
				}
				qc.put("queryId", queryId);
			}

			// extract the criteria IData object - optional
			// note that some queries may not care about the containing Criteria IData object at all
			// and just need the resultSetColumns field
			IData criteria = null;
			// Without a criteria entry the query keeps no time interval, no OR flag and no field
			// filters; only the result columns and sort order below can still change it.
			if (inCur.first("criteria")) {
				criteria = (IData) inCur.getValue();
			}
			if (criteria != null) {
				criCur = criteria.getCursor();

				// extract the DateRange IData object - optional
				IData dateRange = null;
				if (criCur.first("dateRange")) {
					dateRange = (IData) criCur.getValue();
				}
				// Each bound is converted with PortalUtils.getTimestampFromLong only when its
				// string is non-empty; a bound that is absent or empty stays null and is passed to
				// setTimeInterval as null.
				if (dateRange != null) {
					Timestamp startTime = null;
					Timestamp endTime = null;
					String startDate = null;
					String endDate = null;
					dateCur = dateRange.getCursor();
					// extract the startDate String if set
					if (dateCur.first("startDate")) {
						startDate = (String) dateCur.getValue();
						if (startDate != null && startDate.length() > 0) {
							startTime = PortalUtils.getTimestampFromLong(startDate);
						}
					}
					// extract the endDate String if set
					if (dateCur.first("endDate")) {
						endDate = (String) dateCur.getValue();
						if (endDate != null && endDate.length() > 0) {
							endTime = PortalUtils.getTimestampFromLong(endDate);
						}
					}
					// A reversed range is rejected only when both bounds are present. Equal start
					// and end times pass, because Timestamp.after is strict.
					if (startTime != null && endTime != null && startTime.after(endTime)) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2090, startDate, endDate));
					}
					q.setTimeInterval(startTime, endTime);
					dateCur.destroy();
				}

				// extract the boolean value of isOrQuery - optional, defaults to false
				String orStr = null;
				boolean globalOR = false;
				if (criCur.first("isOrQuery")) {
					orStr = (String) criCur.getValue();
				}
				// I18NUtil.equalsIgnoreCase returns 0 on a match, so any letter case of "true"
				// sets the query to OR; null or any other text leaves the query's default.
				if (I18NUtil.equalsIgnoreCase("true", orStr) == 0) { // only when true, is an OR query; default false
					q.setOR(true);
				}

				// boolean representing whether to copy the sender query or just set the receiver column to be the same;
				// defaults to false
				boolean copySenderQuery = false;
				// When true, a dynamic SenderID sub-query is also applied to the receiver, and a
				// dynamic ReceiverID sub-query of its own is not stored.
				if (criCur.first("receiverEqualsSender")) {
					String s = (String) criCur.getValue();
					if (I18NUtil.equalsIgnoreCase("true", s) == 0) {
						copySenderQuery = true;
					}
				}

				// extract the fields array - optional
				IData[] fields = null;
				if (criCur.first("fields")) {
					fields = (IData[]) criCur.getValue();
				}
				// setQueryFields may replace the query reference, so the returned object is the
				// one used from here on.
				if (fields != null && fields.length > 0) {
					q = setQueryFields(q, fields, svcName, copySenderQuery);
				}
			}

			// determine which columns need to be retrieved

			// extract the resultSetColumns String array - optional
			String[] returnCols = null;
			Vector retColVec = null;
			// PortalUtils.getCheckedReturnCols validates the names for this query code.
			// svcResponse is replaced by the one it returns, so any entries added there are
			// carried forward.
			if (inCur.first("resultSetColumns")) {
				returnCols = (String[]) inCur.getValue();
				HashMap hm = PortalUtils.getCheckedReturnCols(whichQuery, returnCols,
						svcResponse, "resultSetColumns", svcName);
				retColVec = (Vector) hm.get("checkedColVec");
				svcResponse = (IData) hm.get("svcResponse");

			}

			// extract the sortOrder IData array - optional
			IData[] sortCols = null;
			String[][] sortColumnOrder = (String[][]) null;
			if (inCur.first("sortOrder")) {
				sortCols = (IData[]) inCur.getValue();
			}
			// A null sortOrder entry aborts the whole request. An entry without columnName is
			// skipped silently, and an entry whose column fails validation is skipped with a
			// warning added to svcResponse; the remaining entries are still used.
			if (sortCols != null) {
				Vector sortV = new Vector();
				for (int i = 0; i < sortCols.length; i++) {
					if (sortCols[i] == null) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2091, i));
					}
					sortCur = sortCols[i].getCursor();
					String[] sort = new String[2];
					if (sortCur.first("columnName")) { // required - skip this field if not present
						String col = (String) sortCur.getValue();
						try {
							PortalUtils.checkQueryColumnName(col, whichQuery, svcName);
							// ensure the sort column is included in the retrieved columns
							if (retColVec != null && !retColVec.contains(col)) {
								retColVec.addElement(col);
							}
							sort[0] = col;
							sort[1] = "ASC"; // default
							// Only the text "false" in any case gives DESC; a missing isAscending
							// or any other value keeps ASC.
							if (sortCur.first("isAscending") && // optional - skip this if not present
								I18NUtil.isEqualIgnoreCase((String) sortCur.getValue(), "false")) {
								sort[1] = "DESC"; // only if isAscending is false
							}
							sortV.addElement(sort);
						} catch (ServiceException se) {
							// add a warning for the invalid sort column to svcResponse
							svcResponse = PortalUtils.addToSvcResponse(svcResponse,
									1, "2092",
									SystemLog2.clientFormat(4, 2092, svcName, i, col), null);
						}
					}
				}
				// Accepted pairs are copied in input order. For example, [{columnName:"A"},
				// {columnName:"B", isAscending:"false"}] becomes {{"A","ASC"},{"B","DESC"}}. If
				// every entry was skipped, an empty array is still set on the query.
				sortColumnOrder = new String[sortV.size()][2];
				int idx = 0;
				for (Enumeration en = sortV.elements(); en.hasMoreElements(); ) {
					String[] temp = (String[]) en.nextElement();
					sortColumnOrder[idx][0] = temp[0];
					sortColumnOrder[idx++][1] = temp[1];
				}
				q.setSortColumns(sortColumnOrder);
			}
			// now set the visible columns based on the resultSetColumns String Vector extracted earlier;
			// without it the query keeps its default columns
			if (retColVec != null)
				q = PortalUtils.setVisibleColumns(q, retColVec);
			// The caller passes this map unchanged to performQuery, which reads the keys "query",
			// "svcResponse", "pageSize" and "queryId".
			qc.put("query", q);
			qc.put("svcResponse", svcResponse);
		} finally {
			// All four cursors are released here on both normal and exceptional exit.
			if (inCur != null) {
				inCur.destroy();
			}
			if (criCur != null) {
				criCur.destroy();
			}
			if (dateCur != null) {
				dateCur.destroy();
			}
			if (sortCur != null) {
				sortCur.destroy();
			}
		}

		return qc;
	}



	/**
	 * Applies each field's criteria to the query, passing them to the setter helper for the
	 * query's type. On a ComplexDocQuery, SenderID and ReceiverID are not applied directly; their
	 * ids or dynamic profile sub-queries are gathered in senderCriteria and receiverCriteria and
	 * applied once all fields are processed.
	 */
	private static Query setQueryFields(Query query, IData[] fields, String svcName,
			boolean copySenderQuery) // true only if receiverEqualsSender input param = true
			throws ServiceException {
		IDataCursor fldCur = null;
		IDataCursor clCur = null;
		try {
			String fldName = null;
			HashMap ifqc = null;
			if (fields != null) {
				fldName = null;
				// Only the keys matter here; the map records which field names have already
				// appeared, for the duplicate check below.
				HashMap fldNames = new HashMap();
				// Each criteria object collects at most one "ids" entry and one "query" entry for
				// its partner side; the size checks after the loop enforce this.
				IData senderCriteria = IDataFactory.create();
				IDataCursor senderCursor = senderCriteria.getCursor();
				IData receiverCriteria = IDataFactory.create();
				IDataCursor receiverCursor = receiverCriteria.getCursor();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i] == null) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2093, i));
					}

					// extract the field name - required!
					fldCur = fields[i].getCursor();
					if (fldCur.first("fieldName")) {
						fldName = (String) fldCur.getValue();
						if (fldName == null || fldName.length() == 0) {
							throw new ServiceException(SystemLog2.clientFormat(4, 2094, i));
						}

						// a field name may not be repeated except for SenderID, ReceiverID,
						// ExtractedAttribute, Type and RelatedDocTypeID
						PortalUtils.checkQueryColumnName(fldName, query, svcName);
						// The check runs after the name is validated for the query. For example,
						// two "DocID" fields fail at the index of the second one, while two
						// "SenderID" fields pass here.
						if (fldNames.containsKey(fldName) &&
								!"SenderID".equals(fldName) &&
								!"ReceiverID".equals(fldName) &&
								!"ExtractedAttribute".equals(fldName) && 
								!"Type".equals(fldName) &&
								!"RelatedDocTypeID".equals(fldName)) {
							throw new ServiceException(SystemLog2.clientFormat(4, 2095, fldName, i));
						} else {
							fldNames.put(fldName, null);
						}
					}

					// extract the boolean for whether fields are ORed together
					boolean fieldORquery = false;
					if (fldCur.first("isOrQuery")) {
						String s = (String) fldCur.getValue();
						// An empty value, a missing value or "false" in any case gives false, and
						// "true" in any case gives true. Any other text, such as "yes", raises an
						// error.
						if (s == null || s.length() == 0 || I18NUtil.equalsIgnoreCase("false", s) == 0) {
							fieldORquery = false;
						} else if (I18NUtil.equalsIgnoreCase("true", s) != 0) {
							throw new ServiceException(SystemLog2.clientFormat(4, 2096, s));
						} else {
							fieldORquery = true;
						}
					}

					// get the BizDocAttribute's type if field is an attribute
					String dataType = "STRING"; // default
					// Only custom attributes on document queries get their declared type; every
					// other field is validated as STRING. The type also decides whether values are
					// converted as DATETIME below.
					if (query instanceof ComplexDocQuery && PortalUtils.isCustomAttribute(fldName)) {
						dataType = BizDocAttributeStore.get(fldName, true).getType();
					}

					// extract the array of criteria - required!
					IData[] criteriaList = null;
					if (fldCur.first("criteria")) {
						criteriaList = (IData[]) fldCur.getValue();
					}
					// Every field needs at least one criterion, even one that is later handled as
					// a dynamic sub-query.
					if (criteriaList == null || criteriaList.length == 0) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2097, i));
					}

					// special sub-query if query in Sender/ReceiverID field and set to "Dynamic"
					boolean isSenderCol = I18NUtil.isEqual(fldName, "SenderID");
					boolean isReceiverCol = I18NUtil.isEqual(fldName, "ReceiverID");
					boolean isSubQuery = false;
					// A dynamic sub-query is used only on a ComplexDocQuery, for a SenderID or
					// ReceiverID field with exactly one criterion whose operator is exactly
					// "Dynamic" (case-sensitive).
					if (query instanceof ComplexDocQuery) {
						if (criteriaList.length == 1) {
							if (isSenderCol || isReceiverCol) {
								clCur = criteriaList[0].getCursor();
								String thisOp = null;
								String thisVal = null;
								boolean pqGlobalOR = false;
								if (clCur.first("operator")) {
									thisOp = (String) clCur.getValue();
									if ("Dynamic".equals(thisOp)) {
										isSubQuery = true;
									}
								}
								if (clCur.first("value")) {
									thisVal = (String) clCur.getValue();
									// The value "DynamicGlobalOR" in any case makes the profile
									// sub-query OR its fields together; otherwise they are ANDed.
									if (I18NUtil.isEqualIgnoreCase(thisVal, "DynamicGlobalOR")) {
										pqGlobalOR = true; // set the dynamic sub-query as global OR (top)
									}
								}
								IData[] profileCriteriaList = null;
								if (clCur.first("dynamicCriteria")) {
									profileCriteriaList = (IData[]) clCur.getValue();
								}
								ProfileQuery pq = null;
								if (isSubQuery) {
									// A dynamic field without dynamicCriteria is skipped entirely,
									// so it adds neither ids nor a sub-query for its side.
									if (profileCriteriaList == null || profileCriteriaList.length == 0) {
										// skip a dynamic field without sub-criteria
										continue;
									}
									// formulate a ProfileQuery subquery
									pq = new ProfileQuery();
									// The sub-query is set up to return distinct internal ids
									// only, so it can act as a partner filter for the document
									// query.
									pq.setIndentSql(true);
									pq.setOR(pqGlobalOR);
									pq.setIncludeUnknown(true);
									pq.setIncludePending(false);
									pq.setIntIdOnly(true);
									pq.setDistinct(true);
									// extract the criteria of each profile field
									IDataCursor piCur = null;
									for (int pi = 0; pi < profileCriteriaList.length; pi++) {
										piCur = profileCriteriaList[pi].getCursor();
										String pFldName = null;
										boolean pFldOR = false;
										IData[] criteria = null;
										if (piCur.first("fieldName")) {
											pFldName = (String) piCur.getValue();
										}
										// like the profile search, the fieldName is allowed to be dot qualified
										PortalUtils.checkQueryColumnName(pFldName, 4, svcName);
										// Boolean.parseBoolean yields true only for "true" in any
										// case; other text, unlike the main fields, is not
										// rejected.
										if (piCur.first("isOrQuery")) {
											String s = (String) piCur.getValue();
											pFldOR = Boolean.parseBoolean(s);
										}
										if (piCur.first("simpleCriteria")) {
											criteria = (IData[]) piCur.getValue();
										}
										// A profile field without simpleCriteria contributes
										// nothing to the sub-query, although its name has already
										// been validated.
										if (criteria != null && criteria.length != 0) {
											// extract each field's criterion
											String[][] pOpVal = new String[criteria.length][2];
											IDataCursor c = null;
											for (int ci = 0; ci < criteria.length; ci++) {
												String posDesc = SystemLog2.clientFormat(4, 2098, i, ci);
												c = criteria[ci].getCursor();
												if (c.first("operator")) {
													pOpVal[ci][0] = (String) c.getValue();
												}
												// the type of all profile query fields is assumed to be a String
												if (!"ExternalIDs".equals(pFldName)) {
													PortalUtils.validateOperator(pOpVal[ci][0], posDesc,
															"STRING");
												}
												if (c.first("value")) {
													pOpVal[ci][1] = (String) c.getValue();
												}
												if (!"ExternalIDs".equals(pFldName) &&
														!"keywords".equals(pFldName)) {
													PortalUtils.validateOpValPair(pOpVal[ci][0], pOpVal[ci][1],
															posDesc, "STRING");
												}
												c.destroy();
											}
											// define the subquery
											pq = setProfileQuery(pq, pFldName, pOpVal, pFldOR);
										}
									}
									// Both branches end with continue, so dynamic partner fields
									// never reach the operator-value handling below.
									if (isSenderCol) {
										if (pq != null) {
											senderCursor.insertAfter("query", pq);
										}
										if (copySenderQuery) {
											receiverCursor.insertAfter("query", pq);
										}
										continue;
									} else if (isReceiverCol) {
										// With copySenderQuery the receiver already received the
										// sender's sub-query, so a ReceiverID sub-query is not
										// stored.
										if (!copySenderQuery && pq != null) {
											receiverCursor.insertAfter("query", pq);
										}
										continue;
									}
								}
							}
						}
					}

					// formulate the opValue array
					String[][] opValue = new String[criteriaList.length][2];
					String[] valList = new String[criteriaList.length];
					for (int j = 0; j < criteriaList.length; j++) {
						clCur = criteriaList[j].getCursor();
						String op = null;
						String val = null;
						String posDesc = SystemLog2.clientFormat(4, 2099);

						// extract the operator - required!
						if (clCur.first("operator")) {
							op = (String) clCur.getValue();
						}
						// Operator and value are checked against the field's data type before
						// anything is stored.
						if (op == null || op.length() == 0) {
							throw new ServiceException(SystemLog2.clientFormat(4, 2100,
									posDesc+"operator"));
						}
						PortalUtils.validateOperator(op, posDesc, dataType);

						// extract the value
						if (clCur.first("value")) {
							val = (String) clCur.getValue();
						}
						PortalUtils.validateOpValPair(op, val, posDesc, dataType);

						// only format opValue array for the main query if not in a dynamic subquery
						// (else it has already been set up)
						if (!"Dynamic".equals(op)) {
							opValue[j][0] = op;
							// DATETIME values are converted from the input string to a Timestamp
							// and then to a UTC string. An unparsable value is stored as null, and
							// valList is not filled for DATETIME fields.
							if (dataType.equals("DATETIME")) {
								// convert val to a UTC date String
								Timestamp ts = PortalUtils.getTimestampFromLong(val);
								if (ts != null) {
									opValue[j][1] = SQLWrappers.getTimestampAsUTCString(ts);
								} else {
									opValue[j][1] = null;
								}
							} else {
								opValue[j][1] = val;
								valList[j] = val;
							}
						}
						clCur.destroy();
					}
					// SenderID and ReceiverID values are added under "ids" with insertAfter, so
					// repeated fields of the same name add further "ids" entries, which the size
					// check after the loop rejects.
					if (query instanceof ComplexDocQuery) {
						if ("SenderID".equals(fldName)) {
							senderCursor.insertAfter("ids", valList);
						} else if ("ReceiverID".equals(fldName)) {
							receiverCursor.insertAfter("ids", valList);
						} else {
							query = setStaticDocQuery((ComplexDocQuery) query, fldName, opValue, fieldORquery);
						}
					} else if (query instanceof DeliveryJobQuery) {
						query = setTaskQuery((DeliveryJobQuery) query, fldName, opValue, fieldORquery);
					} else if (query instanceof EventQuery) {
						query = setEventQuery((EventQuery) query, fldName, opValue, fieldORquery);
					} else if (query instanceof ProfileQuery) {
						query = setProfileQuery((ProfileQuery) query, fldName, opValue, fieldORquery);
					} else if (query instanceof BDTypeQuery) {
						query = setBDTypeQuery((BDTypeQuery) query, fldName, opValue, fieldORquery);
					} else if (query instanceof BDTypeAttributeQuery) {
						query = setBDTypeAttributeQuery((BDTypeAttributeQuery) query, fldName, opValue, fieldORquery);
					} else if (query instanceof TPAQuery) {
						query = setTPAQuery((TPAQuery) query, fldName, opValue, fieldORquery);
					} else if (query instanceof InviteQuery) {
						query = setInviteQuery((InviteQuery) query, fldName, opValue, fieldORquery);
					} else {
						// Reached only for a Query subclass outside the eight handled types.
						throw new ServiceException(SystemLog2.clientFormat(4, 2001,
								query.getClass().getName()));
					}
				}
				// Each side may hold nothing, one entry, or exactly one "ids" plus one "query".
				// For example, two SenderID fields give two "ids" entries; the size is 2 but
				// first("query") fails, so an error names SenderID. Three entries always fail.
				if (query instanceof ComplexDocQuery) {
					// set the sender, receiver sub-queries
					if (ValuesEmulator.size(senderCriteria) > 2 || (ValuesEmulator.size(senderCriteria) == 2 &&
							!(senderCursor.first("ids") && senderCursor.first("query")))) { // more than one "ids" or "query" entry
						throw new ServiceException(SystemLog2.clientFormat(4, 2101, "SenderID"));
					}
					query = setDocQueryPartnerCriteria((ComplexDocQuery) query, "SenderID", senderCriteria);
					if (ValuesEmulator.size(receiverCriteria) > 2 || (ValuesEmulator.size(receiverCriteria) == 2 &&
							!(receiverCursor.first("ids") && receiverCursor.first("query")))) { // more than one "ids" or "query" entry
						throw new ServiceException(SystemLog2.clientFormat(4, 2101, "ReceiverID"));
					}
					query = setDocQueryPartnerCriteria((ComplexDocQuery) query, "ReceiverID", receiverCriteria);
				}
				senderCursor.destroy();
				receiverCursor.destroy();
			}
		} finally {
			// Whichever field and criterion cursors are current when the method leaves are
			// destroyed here.
			if (fldCur != null) {
				fldCur.destroy();
			}
			if (clCur != null) {
				clCur.destroy();
			}
		}
		return query;
	}



	/**
	 * Applies one side's gathered partner criteria to a document query; an empty or null criteria
	 * object leaves the query unchanged.
	 */
	private static ComplexDocQuery setDocQueryPartnerCriteria(Query query, String name,
			IData criteria) {
		ComplexDocQuery dq = (ComplexDocQuery) query;
		if (criteria == null || ValuesEmulator.size(criteria) == 0) {
			return dq;
		}
		IDataCursor cur = criteria.getCursor();
		boolean isSender = "SenderID".equals(name);
		// A size of 2 means one "ids" and one "query", as guaranteed by the check in
		// setQueryFields, so the whole IData is passed to the setter.
		if (ValuesEmulator.size(criteria) == 2) { // both ids and a sub-query are set
			if (isSender) {
				dq.setSender(criteria);
			} else { // receiver
				dq.setReceiver(criteria);
			}
			cur.destroy();
			return dq;
		}
		String[] ids = null;
		// With a single entry, either the ids array or the ProfileQuery sub-query is passed on its
		// own.
		if (cur.first("ids")) {
			ids = (String[]) cur.getValue();
			if (isSender) {
				dq.setSender(ids);
			} else { // receiver
				dq.setReceiver(ids);
			}
		} else if (cur.first("query")) {
			ProfileQuery pq = (ProfileQuery) cur.getValue();
			if (isSender) {
				dq.setSender(pq);
			} else { // receiver
				dq.setReceiver(pq);
			}
		}
		cur.destroy();
		return dq;
	}



	// fieldName is guaranteed not to be equal to "SenderID" or "ReceiverID"
	private static ComplexDocQuery setStaticDocQuery(ComplexDocQuery query, String fldName,
			String[][] opVal, boolean isOR) throws ServiceException {
		// Field names are matched with I18NUtil.isEqual; a name that matches none of them and is
		// not a custom attribute leaves the query unchanged.
		if (I18NUtil.isEqual(fldName, "DocID")) {
			query.setInternalId(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "NativeID")) {
			query.setDocumentId(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "GroupID")) {
			query.setGroupId(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "ConversationID")) {
			query.setConversationId(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "DocTypeID")) {
			query.setMessageType(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "RoutingStatus")) {
			query.setRoutingStatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "UserStatus")) {
			query.setUserStatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Comments")) {
			query.setComments(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "JobStatus")) {
			query.setTaskStatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "SenderProfileGroup")) {
			query.setSenderProfileGroup(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "ReceiverProfileGroup")) {
			query.setReceiverProfileGroup(opVal, isOR);
		} else if (PortalUtils.isCustomAttribute(fldName)) { 
			BizDocAttribute attribute = BizDocAttributeStore.get(fldName, true); 
			int attrIndex = 0;

			// append after any attribute queries already set on the query
			IDataCursor cur = query.getCursor();
			if (cur != null) {
				if (cur.first("AttribQueries")) {
					Vector queries = (Vector) cur.getValue();
					if (queries != null) {
						attrIndex = queries.size();
					}
				}
				cur.destroy();
			}

			// add one attribute query per operator/value pair
			for (int i = 0; i < opVal.length; i++) {
				// The OR flag is passed as the text "true" or "false" for each attribute query.
				query.setAttributeQuery(i + attrIndex, attribute, opVal[i][0],
						opVal[i][1], Boolean.toString(isOR));
			}
		}
		return query;
	}



	private static ProfileQuery setProfileQuery(ProfileQuery query, String fldName,
			String[][] opVal, boolean isOR) {
		// Maps profile field names to ProfileQuery setters. "keywords" passes only the values,
		// dropping the operators, and any name not listed is handled as a dot-qualified extended
		// field.
		if (I18NUtil.isEqual(fldName, "CorporationName")) {
			query.setCorporation(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "OrgUnitName")) {
			query.setUnit(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "ExternalIDs")) {
			query.setID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "GroupName")) {
			query.setGroup(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Status")) {
			query.setStatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "City")) {
			query.setCity(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "State_Province")) {
			query.setState(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Zip_PostalCode")) {
			query.setZip(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Country")) {
			query.setCountry(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Username")) {
			query.setUsername(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Substatus")) {
			query.setSubstatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "keywords")) {
			query.setKeywordQuery(PortalUtils.getValuesFromOpVal(opVal));
		} else { // assume a dot qualified extended field
			query.setExtFieldQuery(fldName, opVal, isOR);
		}
		return query;
	}



	private static DeliveryJobQuery setTaskQuery(DeliveryJobQuery query, String fldName,
			String[][] opVal, boolean isOR) throws ServiceException {
		// Maps delivery job field names to setters. dj.DocID, d.SenderID, dj.JobID and dj.ServerID
		// take a single value from PortalUtils.getFirstValueFromOpVal, and a null result raises an
		// error naming the field. Unknown names leave the query unchanged.
		if (I18NUtil.isEqual(fldName, "dj.DocID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "dj.DocID"));
			}
			query.setInternalDocId(id);
			return query;
		} else if (I18NUtil.isEqual(fldName, "dj.JobType")) {
			query.setJobType(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "d.ReceiverID")) {
			query.setPartnerId(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "d.SenderID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "d.SenderID"));
			}
			query.setSenderId(id);
		} else if (I18NUtil.isEqual(fldName, "dj.JobStatus")) {
			query.setJobStatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "dj.ServiceName")) {
			query.setServiceName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "dj.QueueName")) {
			query.setQueueName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "dj.JobID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "dj.JobID"));
			}
			query.setJobId(id);
		} else if (I18NUtil.isEqual(fldName, "dj.ServerID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "dj.ServerID"));
			}
			query.setServerId(id);
		}
		return query;
	}
    


	/**
	 * Returns true if any row's operator is exactly "IS NULL" or "IS NOT NULL", and false for a
	 * null array. For example, {{"=","p1"},{"IS NULL",null}} gives true.
	 */
	private static boolean checkForOperators(String[][] opVal) {
		if (opVal == null) {
			return false;
		}
		for (int i = 0; i < opVal.length; i++) {
			if ("IS NULL".equals(opVal[i][0]) || "IS NOT NULL".equals(opVal[i][0])) {
				return true;
			}
		}
		return false;
	}



	private static EventQuery setEventQuery(EventQuery query, String fldName,
			String[][] opVal, boolean isOR) throws ServiceException {
		// Maps event field names to setters. RelatedDocID and RelatedInstanceID take a single
		// value, and a null value raises an error. ActivityLogID passes only the values. Unknown
		// names leave the query unchanged.
		if (I18NUtil.isEqual(fldName, "RelatedDocID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "RelatedDocID"));
			}
			query.setRelatedDocID(id);
			return query;
		} else if (I18NUtil.isEqual(fldName, "ActivityLogID")) {
			query.setActivityLogID(PortalUtils.getValuesFromOpVal(opVal));
		} else if (I18NUtil.isEqual(fldName, "EntryType")) {
			query.setEventType(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "EntryClass")) {
			query.setEventClass(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "BriefMessage")) {
			query.setBriefMessage(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "FullMessage")) {
			query.setFullMessage(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "RelatedPartnerID")) {
			// IS NULL / IS NOT NULL operators need the operator/value form
			if (checkForOperators(opVal)) {
				query.setRelatedPartnerID(opVal, isOR);
			} else {
				// Without those operators only the values are passed and the operators are
				// dropped.
				query.setRelatedPartnerID(PortalUtils.getValuesFromOpVal(opVal));
			}
		} else if (I18NUtil.isEqual(fldName, "B2BUser")) {
			query.setB2BUser(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "RelatedInstanceID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "RelatedInstanceID"));
			}
			query.setRelatedInstanceID(id);
		} else if (I18NUtil.isEqual(fldName, "RelatedDocTypeID")) {
			query.setRelatedDocTypeID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "RelatedProcRuleID")) {
			query.setRelatedRuleID(opVal, isOR);
		}
		return query;
	}



	private static BDTypeQuery setBDTypeQuery(BDTypeQuery query, String fldName,
			String[][] opVal, boolean isOR) throws ServiceException {
		// TypeID takes a single value and fails on null. ExtractedAttribute and Type may appear in
		// several fields, so their setters can be called more than once on the same query.
		if (I18NUtil.isEqual(fldName, "TypeID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "TypeID"));
			}
			query.setTypeID(id);
			return query;
		} else if (I18NUtil.isEqual(fldName, "TypeName")) {
			query.setTypeName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "TypeDescription")) {
			query.setTypeDescription(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Deleted")) {
			query.setDeleted(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "ExtractedAttribute")) {
			query.setExtractedAttributes(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Type")) {
			query.setType(opVal, isOR);
		}
		return query;
	}



	private static BDTypeAttributeQuery setBDTypeAttributeQuery(BDTypeAttributeQuery query,
			String fldName, String[][] opVal, boolean isOR) throws ServiceException {
		// AttributeID takes a single value and fails on null; RelatedDocTypeID may repeat across
		// fields. Unknown names leave the query unchanged.
		if (I18NUtil.isEqual(fldName, "AttributeID")) {
			String id = PortalUtils.getFirstValueFromOpVal(opVal);
			if (id == null) {
				throw new ServiceException(SystemLog2.clientFormat(4, 2102, "AttributeID"));
			}
			query.setAttributeID(id);
			return query;
		} else if (I18NUtil.isEqual(fldName, "AttributeName")) {
			query.setAttributeName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "AttributeDescription")) {
			query.setAttributeDescription(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "AttributeType")) {
			query.setAttributeType(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Deleted")) {
			query.setDeleted(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Persist")) {
			query.setPersist(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "RelatedDocTypeID")) {
			query.setRelatedDocTypeID(opVal, isOR);
		}
		return query;
	}
	

	
	private static TPAQuery setTPAQuery(TPAQuery query, String fldName, String[][] opVal,
			boolean isOR) throws ServiceException {
		// Every TPA field is passed in operator-value form; a name not listed leaves the query
		// unchanged.
		if (I18NUtil.isEqual(fldName, "TpaID")) {
			query.setTpaID(opVal, isOR);
			return query;
		} else if (I18NUtil.isEqual(fldName, "AgreementID")) {
			query.setAgreementID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "DataSchema")) {
			query.setDataSchema(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Description")) {
			query.setDescription(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "ReceiverID")) {
			query.setReceiverID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "ReceiverName")) {
			query.setReceiverName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "SenderID")) {
			query.setSenderID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "SenderName")) {
			query.setSenderName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Status")) {
			query.setStatus(opVal, isOR);
		} 
		return query;
	}


	private static InviteQuery setInviteQuery(InviteQuery query, String fldName, String[][] opVal,
			boolean isOR) throws ServiceException {
		// Every invite field is passed in operator-value form; a name not listed leaves the query
		// unchanged.
		if (I18NUtil.isEqual(fldName, "InviteID")) {
			query.setInviteId(opVal, isOR);
			return query;
		} else if (I18NUtil.isEqual(fldName, "InviteName")) {
			query.setInviteName(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "Status")) {
			query.setStatus(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "PartnerID")) {
			query.setPartnerID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "TemplateID")) {
			query.setTemplateID(opVal, isOR);
		} else if (I18NUtil.isEqual(fldName, "CreatedUser")) {
			query.setCreatedUser(opVal, isOR);
		} 
		return query;
	}


	public static HashMap performQuery(HashMap queryCriteria) throws ServiceException {
		// Runs the query with paging, which requires "pageSize" and "queryId" from getQuery's
		// paging path.
		return performQuery(queryCriteria, true);
	}


	/**
	 * With paging, queryCriteria must contain an Integer "pageSize", as getQuery builds it when
	 * ignorePaging is false. Without paging, a page size of 0 is passed and the rows are returned
	 * directly. A null map returns null.
	 */
	public static HashMap performQuery(HashMap queryCriteria, boolean paging)
		throws ServiceException {
		if (queryCriteria == null) {
			return null;
		}
		String queryId = (String)queryCriteria.get("queryId");
		int pageSize = 0;
		if (paging) {
			pageSize = ((Integer)queryCriteria.get("pageSize")).intValue();
		}
		Query q = (Query)queryCriteria.get("query");
		IData svcResponse = (IData) queryCriteria.get("svcResponse");
		int resultCount = -1;
		String repoPath = null;

		// Maps the query object back to the same 1 to 8 codes that getQuery used to create it.
		int whichQuery = PortalUtils.getWhichQuery(q);
		IData data = null;
		IDataCursor dataCur = null;
		try {
			if (whichQuery == 1) {
				data = BizDocStore.queryDocuments((ComplexDocQuery)q, false, pageSize,
						0, 0, -1, queryId);
			} else if (whichQuery == 3) {
				data = DeliveryOperations.query((DeliveryJobQuery)q, pageSize, 0, 0, -1, queryId);
			} else if (whichQuery == 2) {
				data = EventOperations.query((EventQuery)q, pageSize, 0, 0, -1, queryId);
			} else if (whichQuery == 4) {
				data = ProfileStore.queryProfiles((ProfileQuery)q, pageSize, 0, 0, -1, queryId);
			} else if (whichQuery == 5) {
				data = BDTypeOperations.query((BDTypeQuery)q, pageSize, 0, 0, -1, queryId);
			} else if (whichQuery == 6) {
				data = BDTypeAttributeOperations.query((BDTypeAttributeQuery)q, pageSize, 0, 0, -1, queryId);
			} else if (whichQuery == 7) {
				data = TPAOps.query((TPAQuery)q, pageSize, 0, 0, -1, queryId);
			} else if (whichQuery == 8) {
				data = OnboardingOps.query((InviteQuery)q, pageSize, 0, 0, -1, queryId);
			} else {
				throw new ServiceException(SystemLog2.clientFormat(4, 2103, 
						q.getClass().getName()));
			}
			// A null result from the store returns null rather than an empty map, so callers must
			// handle both.
			if (data == null) {
				return null;
			}
			dataCur = data.getCursor();
			// The repository path is read only in paging mode and is returned to the caller under
			// "queryId".
			if (paging && dataCur.first("repoPath")) {
				repoPath = (String)dataCur.getValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e.getLocalizedMessage());
		} finally {
			if (dataCur != null) {
				dataCur.destroy();
			}
		}

		HashMap hm = new HashMap(3);
		// With paging the map holds "resultCount" and "queryId"; without paging
		// extractAttributeData adds "resultCount", "rowData" and "columns".
		if (paging) { 
			hm.put("resultCount", resultCount+"");
			hm.put("queryId", repoPath);
		} else { // copy the result rows into the output
			extractAttributeData(hm, data);
		}
		// The accumulated svcResponse, with any notices and warnings from getQuery, is returned
		// under "error".
		hm.put("error", svcResponse);
		return hm;
	}



	/**
	 * Flattens the "results" list into String arrays. Column names come from the first row's keys,
	 * and each row's values are read by position in cursor order, so they line up with the columns
	 * only when every row has the same keys in the same order.
	 */
	private static void extractAttributeData(Map output, IData data) throws ServiceException {
		IData[] rows = null;
		String[] returnCols = null;
		String[] rowData = null;
		IData currentRow = null;
		int rowCount = 0;
		int colCount = 0;
		IDataCursor currRowCur = null;

		// Without a "results" list, resultCount is "0" while rowData and columns stay null.
		List results = (List) ValuesEmulator.get(data, "results");
		if (results != null) {
			rowCount = results.size();
			rows = new IData[rowCount];
			if (results.size() > 0 && results.get(0) != null) {
				currentRow = (IData) results.get(0);
				colCount = ValuesEmulator.size(currentRow);
				returnCols = new String[colCount];
			} 

			for (int rc = 0; rc < rowCount; rc++) {
				rowData = new String[colCount];
				if (rc != 0) {
					currentRow = (IData) results.get(rc);
					if (currentRow == null) {
						throw new ServiceException(SystemLog2.clientFormat(4, 2006, rc));
					}
				}
				currRowCur = currentRow.getCursor();

				int cc = 0;
				// For example, rows {A:"1",B:"2"} and {A:"3",B:"4"} give columns [A,B], rowData
				// arrays ["1","2"] and ["3","4"], and a resultCount of "2".
				currRowCur.first();
				do {
					if (rc == 0) {
						returnCols[cc] = (String)currRowCur.getKey();
					}
					rowData[cc++] = (String)currRowCur.getValue();
				} while (currRowCur.next());
				// Each row's values are wrapped in a new IData under the key "rowData".
				rows[rc] = IDataFactory.create();
				ValuesEmulator.put(rows[rc], "rowData", rowData);
			}
		}

		output.put("resultCount", String.valueOf(rowCount));
		output.put("rowData", rows);
		output.put("columns", returnCols);
	}
}
