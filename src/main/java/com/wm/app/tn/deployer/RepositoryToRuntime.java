/*
 * Connects deployment artifacts to the runtime asset stores. Delivered artifacts (an ACDL
 * descriptor stream plus an IData in bin-coder format) are stored per deployment id through a
 * lazily created file persistence manager, and activateAssets later decodes and installs them.
 * checkPoint exports the current runtime copy of named assets into checkpointed artifacts and
 * flags absent ones as missing; activateCheckPoint replays them through installArtifacts, which
 * deletes assets that were missing and reinstalls the others. listAssets, isAssetAvailable,
 * deleteAsset and getAssetReferences each branch on a case-insensitive asset type string to reach
 * the matching store. The one field reassigned at run time is persistenceManager.
 */
package com.wm.app.tn.deployer;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.factory.PersistenceManagerFactory;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.PersistenceHelper;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.data.AssetManager;
import com.wm.app.tn.data.DataConstants;
import com.wm.app.tn.data.ImportMessage;
import com.wm.app.tn.db.AssetMgmtOps;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.ProfileDeleteOps;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.db.TPAOps;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.ExportImport;
import com.wm.app.tn.profile.DLSData;
import com.wm.app.tn.profile.DLSInfo;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Base64;
import com.wm.util.XOPObject;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * All members are static, so every caller in the process shares the same persistence manager and
 * the same results of static initialization.
 */
public class RepositoryToRuntime {

    /**
     * Starts null and is set by getPersistenceManager on the first call that needs it. Each public
     * entry point assigns it again from that method, which returns the existing instance once one
     * has been built.
     */
    private static PersistenceManager persistenceManager = null;
    /**
     * Appended by getPersistentDir as the last segment of the persistence directory.
     */
    private static String PRODUCTNAME = "TN";
    /**
     * Computed once during class initialization. Static initializers run top to bottom, so this
     * line must stay below PRODUCTNAME. If it came first, getPersistentDir would read PRODUCTNAME
     * while it is still null, and the path would end in "null".
     */
    private static String PERSIST_BASE_DIR = RepositoryToRuntime.getPersistentDir();
    /**
     * Package-visible shared coder that checkPoint uses to turn exported IData into bytes.
     * activateAssets and installArtifacts decode with their own IDataBinCoder instances, which
     * read the same format.
     */
    static final IDataBinCoder BIN_CODER = new IDataBinCoder();
    private static ISO8601DateTimeCoder dateTime = new ISO8601DateTimeCoder();

    /**
     * Wraps each artifact's "acdl" and "binary" XOPObject streams in a DeliveredArtifact and
     * persists the whole list under deploymentId in a single call. The streams are handed over
     * open and are not closed here. A PersistenceException or IOException is rethrown wrapped in a
     * ServiceException.
     */
    public static void deliverArtifacts(String deploymentId, IData[] artifacts) throws ServiceException {

        // Never assigned, so every DeliveredArtifact is built with null properties.
        Properties prop = null;
        DeliveredArtifact deliverAsset = null;
        List<DeliveredArtifact> deliverAsssetsList = null;

        if (artifacts != null && artifacts.length != 0) {
            deliverAsssetsList = new ArrayList<DeliveredArtifact>();
            try {
                for (IData artifactData : artifacts) {
                    // The values are cast straight to XOPObject. Any other type stored under
                    // "acdl" or "binary" throws ClassCastException, which this method does not
                    // catch.
                    XOPObject xopACDLObject = (XOPObject) ValuesEmulator
                            .get(artifactData, "acdl");
                    InputStream acdlStream = xopACDLObject.getInputStream();

                    XOPObject xopBinObject = (XOPObject) ValuesEmulator
                            .get(artifactData, "binary");
                    InputStream assetStream = xopBinObject.getInputStream();

                    deliverAsset = new DeliveredArtifact(acdlStream,
                            assetStream, prop);
                    deliverAsssetsList.add(deliverAsset);
                }
                // The manager is fetched only after every artifact has been wrapped. An
                // IOException from any getInputStream call therefore stops the method before
                // anything is persisted for this deployment id.
                persistenceManager = getPersistenceManager();
                persistenceManager.persistDeliveredArtifacts(deploymentId,
                        deliverAsssetsList);
            } catch (PersistenceException pe) {
                throw new ServiceException(pe);
            } catch (IOException ie) {
                throw new ServiceException(ie);
            }
        } else {
            // A null or empty artifacts array is rejected with a ServiceException that has no
            // message or cause, and nothing is persisted.
            throw new ServiceException();
        }
    }

    /**
     * Removes everything stored under deploymentId. A PersistenceException from building the
     * manager or from the delete propagates to the caller unwrapped.
     */
    public static void deleteDeliveredArtifacts(String deploymentId)
            throws PersistenceException {
        persistenceManager = getPersistenceManager();
        persistenceManager.deleteDeliveredArtifacts(deploymentId);
    }

    /**
     * Installs every artifact delivered for the deployment id, or only simulates the install when
     * simulate is true. Returns "successful" as a Boolean, plus a "messages"
     * array with one entry per import message or per failure.
     */
    public static IData activateAssets(String deploymentId, boolean simulate) {

        // Declared outside the loop so the finally block can reach the streams. Each iteration
        // reassigns them, so the finally closes the pair from the last artifact processed.
        InputStream binStream = null;
        InputStream acdlStream = null;
        List<IData> messages = new ArrayList<IData>();
        IData importResponse = null;
        IData output = IDataFactory.create();
        // acdlData and compositeName are not reset for each artifact. If one ACDL fails to load,
        // that artifact's messages carry the composite name left from the previous artifact, or
        // null if it is the first.
        AcdlCompositeAsset acdlData = null;
        String compositeName = null;

        try {
            persistenceManager = getPersistenceManager();
            List<DeliveredArtifact> deliveredAssets = persistenceManager
                    .retrieveDeliveredArtifacts(deploymentId);

            // Nothing delivered for the id: the result is a single error 6019 and "successful" is
            // false.
            if (deliveredAssets != null && deliveredAssets.size() > 0) {

                // Set to true once before the loop. Every failure path below sets it to false and
                // nothing sets it back, so one bad artifact marks the whole activation failed
                // while the remaining artifacts are still processed.
                ValuesEmulator.put(output, "successful", true);

                for (int cnt = 0; cnt < deliveredAssets.size(); cnt++) {

                    DeliveredArtifact deliveredArtifact = deliveredAssets
                            .get(cnt);
                    binStream = deliveredArtifact.getArtifactBinary();
                    acdlStream = deliveredArtifact.getACDL();

                    // A new AcdlManager is made for each artifact. A load failure is only printed,
                    // which leaves acdlData unchanged; the composite name then depends on the
                    // previous iteration.
                    AcdlManager acdlManager = new AcdlManager();
                    try {
                        acdlData = acdlManager.loadFromInputStream(acdlStream);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (acdlData != null)
                        compositeName = acdlData.getName();

                    // Reset to null on each iteration, so an IOException while decoding sends this
                    // artifact into the error branch that uses message 6013, not a stale document.
                    IData data = null;
                    try {
                        IDataCoder coder = new IDataBinCoder();
                        data = coder.decode(binStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (data != null) {

                        // Copies every top-level key and value of the decoded document into a new
                        // IData, which is then passed to installData. The decoded object itself is
                        // never passed on.
                        IDataCursor dataCur = data.getCursor();
                        IData importData = IDataFactory.create();
                        IDataCursor importCur = importData.getCursor();

                        // first() returns false when the IData is empty. An empty decoded document
                        // therefore gives an empty importData, and the install call still runs on
                        // it.
                        if (dataCur.first()) {
                            do {
                                IDataUtil.put(importCur, dataCur.getKey(),
                                        dataCur.getValue());
                            } while (dataCur.next());
                        }
                        dataCur.destroy();
                        importCur.destroy();

                        try {
                            importResponse = null;

                            // The simulate flag goes through in the sixth position, so a dry run
                            // uses the same message handling as a real install. installArtifacts
                            // always passes false there.
                            importResponse = AssetManager.installData(
                                    importData, true, true, null, false,
                                    simulate, null);

                            // Unchecked cast. If importMessages holds anything other than a List,
                            // the ClassCastException is thrown inside this try and reported as an
                            // error entry for the artifact.
                            List<ImportMessage> outMessages = (List<ImportMessage>) ValuesEmulator
                                    .get(importResponse, "importMessages");

                            // Each ImportMessage becomes one entry, and any entry whose type is
                            // "1" marks the run failed. An install that returns no messages at all
                            // is also treated as a failure.
                            if (outMessages != null && outMessages.size() > 0) {

                                for (ImportMessage msg : outMessages) {

                                    IData messageData = getMessageData(msg,
                                            compositeName);
                                    messages.add(messageData);

                                    String type = ValuesEmulator.getString(
                                            messageData, "type");
                                    // getMessageData stores the type as a String, so the check
                                    // compares with "1", the value it gives import errors. A
                                    // numeric comparison would never match.
                                    if (type.equals(String
                                            .valueOf(1))) {
                                        ValuesEmulator.put(output,
                                                "successful", false);
                                    }
                                }
                            } else {
                                ValuesEmulator
                                        .put(output, "successful", false);
                            }
                        } catch (Exception e) {
                            // One entry per failed install, with type 1 and the exception text.
                            // Asset type and name are null here, and getMessageData replaces them
                            // with "Common".
                            messages.add(getMessageData(
                                    1, e
                                            .getMessage(), null, null,
                                    compositeName));
                            ValuesEmulator.put(output, "successful", false);
                        }

                    } else {
                        // Taken when the binary could not be decoded or decoded to null. The entry
                        // is built by hand, so it has composite fields but no assetType or
                        // assetName keys, unlike entries made by getMessageData.
                        ValuesEmulator.put(output, "successful", false);
                        IData message = IDataFactory.create();
                        ValuesEmulator.put(message, "type",
                                1);
                        ValuesEmulator.put(message, "text",
                                SystemLog2.serverFormat(2, 6013));
                        ValuesEmulator.put(message, "timestamp", RepoToRuntimeUtil.getDate());
                        ValuesEmulator
                                .put(message, "compositeName", compositeName);
                        ValuesEmulator.put(message, "compositeType",
                                "TN");
                        messages.add(message);
                    }
                }
            } else {
                // Unlike the per-artifact error entries, this entry has no compositeName or
                // compositeType keys.
                ValuesEmulator.put(output, "successful", false);
                IData message = IDataFactory.create();
                ValuesEmulator.put(message, "type",
                        1);
                ValuesEmulator.put(message, "text",
                        SystemLog2.serverFormat(2, 6019));
                ValuesEmulator.put(message, "timestamp", RepoToRuntimeUtil.getDate());
                messages.add(message);
            }
        } catch (PersistenceException e) {
            // A PersistenceException from building the manager or retrieving artifacts is only
            // printed. The result then has successful false and whatever messages were already
            // collected, possibly none.
            e.printStackTrace();
            ValuesEmulator.put(output, "successful", false);
        } finally {
            // Close failures are printed and do not change the reported outcome. Streams from
            // earlier artifacts were already reassigned by the loop.
            if (binStream != null) {
                try {
                    binStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (acdlStream != null) {
                try {
                    acdlStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Added after the finally block, so "messages" is present in every outcome, including a
        // persistence failure, where it may be an empty array.
        ValuesEmulator.put(output, "messages", messages.toArray(new IData[0]));

        return output;
    }

    /**
     * For each artifact, builds one CheckpointedArtifact per listed asset. An asset present in the
     * runtime is exported through ExportImport.exportData and bin-encoded; an absent one is
     * recorded as missing. All collected entries are persisted together under checkpointId. A
     * failure on one asset leaves it out and sets successful false. A persistence failure replaces
     * every collected message with that single error.
     */
    public static IData checkPoint(String checkpointId, IData[] artifacts) {

        byte[] exportBytes = null;
        InputStream is = null;
        Properties props = null;
        List<CheckpointedArtifact> checkpointArtifacts = new ArrayList<CheckpointedArtifact>();
        IData output = IDataFactory.create();
        IDataCursor outCur = output.getCursor();
        boolean status = true;
        List<IData> messages = new ArrayList<IData>();
        IData[] assets = null;
        IData asset = null;
        IData[] assetList = null;
        // One-element arrays reused for every asset. Each filter is built and exported before the
        // next iteration overwrites their contents.
        String[] id = new String[1];
        String[] name = new String[1];
        // Never changed in this method. It is passed as the last argument of every exportData
        // call.
        boolean dependentAssets = false;
        CheckpointedArtifact checkpointArtifact = null;

        // artifacts must not be null. A null array throws NullPointerException here, outside any
        // try, before anything is persisted.
        for (IData artifactData : artifacts) {
            String compositeName = ValuesEmulator.getString(artifactData,
                    "compositeName");
            String compositeType = ValuesEmulator.getString(artifactData,
                    "compositeType");

            // Collects this artifact's messages separately and appends them after its loop, so the
            // output lists messages grouped by artifact in input order.
            List<IData> messagesPerArtifact = new ArrayList<IData>();
            checkpointArtifact = null;
            exportBytes = null;
            assetList = null;
            is = null;

            // Read as an IData array. An artifact without "assets" adds error 6029 and sets
            // successful false, but the other artifacts are still processed.
            assets = (IData[]) ValuesEmulator.get(artifactData,
                    "assets");

            if (assets != null) {

                boolean isAssetAvailable = false;
                // A one-element list, refilled for each asset, so every exportData call exports
                // exactly one asset.
                assetList = new IData[1];

                for (int cnt = 0; cnt < assets.length; cnt++) {
                    String artifactId = null;
                    asset = assets[cnt];
                    String assetType = ValuesEmulator.getString(asset, "type");
                    String assetId = ValuesEmulator.getString(asset, "id");
                    isAssetAvailable = false;

                    // parseAsset splits the asset id. Index 1 is the runtime id and index 2 the
                    // encoded name, which decodeAssetName turns into the parts isAssetAvailable
                    // reads: one part for most types, two for partner, fielddefinition and
                    // functionalpermission, five for tpa.
                    String[] assetInfo = RepoToRuntimeUtil.parseAsset(assetId);
                    String[] assetName = RepoToRuntimeUtil
                            .decodeAssetName(assetInfo[2]);

                    // Called outside the try below. The documentattribute and documenttype checks
                    // in isAssetAvailable have no catch of their own, so an exception from them
                    // leaves checkPoint entirely.
                    isAssetAvailable = isAssetAvailable(assetType,
                            assetInfo[1], assetName);

                    id[0] = assetInfo[1];
                    name[0] = assetInfo[2];

                    IData filter = IDataFactory.create();
                    IDataCursor filterCur = filter.getCursor();
                    // The filter selects one asset by type, id and name, with "all" set to
                    // "false". The name array holds the still-encoded name, not the decoded parts.
                    filterCur.insertAfter("assetType", assetType);
                    filterCur.insertAfter("all", "false");
                    filterCur.insertAfter("ids", id);
                    filterCur.insertAfter("assetNames", name);
                    filterCur.destroy();

                    assetList[0] = filter;

                    try {
                        // Only assets found in the runtime are exported. For an absent asset the
                        // checkpoint entry gets no new export, and the negated flag below records
                        // it as missing.
                        if (isAssetAvailable) {
                            IData data = ExportImport.exportData(assetList,
                                    false, "bin", false, dependentAssets);

                            // Encoded with the shared BIN_CODER, the same format installArtifacts
                            // decodes with its own IDataBinCoder when the checkpoint is replayed.
                            if (data != null) {
                                exportBytes = BIN_CODER.encodeToBytes(data);
                                is = new ByteArrayInputStream(exportBytes);
                            }
                        }

                        if (compositeName != null) {
                            artifactId = Base64
                                    .encodeUTF8(compositeName)
                                    .concat(".")
                                    .concat(assetId);
                        } else {
                            artifactId = assetId;
                        }

                        // The second argument is true when the asset was absent. That flag is what
                        // makes installArtifacts delete the asset on replay instead of installing
                        // it.
                        checkpointArtifact = new CheckpointedArtifact(
                                artifactId, !isAssetAvailable, is, props);
                    } catch (Throwable t) {
                        // A failure is logged and reported as an error, and the asset is left out
                        // of the checkpoint.
                        SystemLog2.log(1, t);
                        status = false;
                        IData message = IDataFactory.create();
                        IDataCursor msgCur = message.getCursor();
                        msgCur.insertAfter("type", 1);
                        msgCur.insertAfter("text", t.getMessage());
                        msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                        msgCur.destroy();
                        messagesPerArtifact.add(message);
                        continue;
                    }

                    // Reached only when the try finished without a Throwable. A failed asset
                    // therefore adds an error message but no checkpoint entry.
                    checkpointArtifacts.add(checkpointArtifact);

                    IData message = IDataFactory.create();
                    IDataCursor cur = message.getCursor();
                    cur.insertAfter("compositeName", compositeName);
                    cur.insertAfter("compositeType", compositeType);
                    cur.insertAfter("assetName",
                            RepoToRuntimeUtil.getAssetDisplayName(assetType,
                                    name[0]));
                    cur.insertAfter("assetType", assetType);
                    // Success entries have type 0, stored as an Integer by insertAfter. The text
                    // is message 6020 for an asset recorded as missing and 6021 for one that was
                    // exported.
                    cur.insertAfter("type", 0);

                    if (!isAssetAvailable) {
                        cur.insertAfter("text", SystemLog2.serverFormat(2, 6020));
                    } else {
                        cur.insertAfter("text", SystemLog2.serverFormat(2, 6021));
                    }
                    cur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                    cur.destroy();

                    messagesPerArtifact.add(message);
                }

            } else {
                // An artifact with no assets array adds its error straight to messages.
                // messagesPerArtifact stays empty for it.
                status = false;
                IData message = IDataFactory.create();
                IDataCursor msgCur = message.getCursor();
                msgCur.insertAfter("type", 1);
                msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6029));
                msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                msgCur.destroy();
                messages.add(message);
            }
            // Appends this artifact's messages in asset order, after any artifact-level error.
            messages.addAll(messagesPerArtifact);
        }

        // Runs even when some assets failed, so a partial checkpoint is stored and successful is
        // false. If no asset succeeded, an empty list is passed on.
        try {
            persistenceManager = getPersistenceManager();
            persistenceManager.persistCheckpointedArtifacts(checkpointId,
                    checkpointArtifacts);

        } catch (Throwable t) {
            SystemLog2.log(1, t);

            status = false;
            // On a persistence failure, every per-asset message is dropped, so the caller sees
            // only this one error.
            messages.clear();
            IData message = IDataFactory.create();
            IDataCursor msgCur = message.getCursor();
            msgCur.insertAfter("type", 1);
            msgCur.insertAfter("text", t.getMessage());
            msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
            msgCur.destroy();
            messages.add(message);
        }

        outCur.insertAfter("successful", status);
        outCur.insertAfter("messages", messages.toArray(new IData[0]));
        outCur.destroy();

        return output;
    }

    /**
     * Retrieves the artifacts stored under checkpointId. If there are any, it returns
     * installArtifacts' result as is. No artifacts gives error 6009. Any Throwable, including one
     * from building the persistence manager, gives a single entry with its localized message. Both
     * error paths report successful false.
     */
    public static IData activateCheckPoint(String checkpointId) {

        List<CheckpointedArtifact> checkpointedArtifacts = null;
        IData output = IDataFactory.create();
        IDataCursor outCur = output.getCursor();
        List<IData> messages = new ArrayList<IData>();
        boolean status = true;

        try {
            persistenceManager = getPersistenceManager();
            // The new empty list is immediately replaced by the retrieved one, which may be null.
            // Null and empty are both handled as nothing to restore.
            checkpointedArtifacts = new ArrayList<CheckpointedArtifact>();
            checkpointedArtifacts = persistenceManager
                    .retrieveCheckpointedArtifacts(checkpointId);

            if (checkpointedArtifacts != null
                    && checkpointedArtifacts.size() > 0) {

                // output is replaced with installArtifacts' result. status is still true here and
                // only serves as the starting value for installArtifacts.
                output = installArtifacts(checkpointedArtifacts, status);

            } else {
                status = false;
                messages.clear();
                IData message = IDataFactory.create();
                IDataCursor msgCur = message.getCursor();
                msgCur.insertAfter("type", 1);
                msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6009));
                msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                messages.add(message);

                outCur.insertAfter("successful", status);
                outCur.insertAfter("messages",
                        messages.toArray(new IData[0]));
                outCur.destroy();
            }
        } catch (Throwable t) {
            // Catches Errors as well as exceptions, logs them, and reports the localized message
            // as the only entry.
            SystemLog2.log(1, t);

            status = false;
            messages.clear();
            IData message = IDataFactory.create();
            IDataCursor msgCur = message.getCursor();
            msgCur.insertAfter("type", 1);
            msgCur.insertAfter("text", t.getLocalizedMessage());
            msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
            msgCur.destroy();
            messages.add(message);

            outCur.insertAfter("successful", status);
            outCur.insertAfter("messages",
                    messages.toArray(new IData[0]));
            outCur.destroy();
        }
        return output;

    }

    /**
     * With a non-empty array, expands each entry through the private per-type listAssets and
     * concatenates the results in input order. With null or empty input, it returns one node per
     * type from getAllAssetTypes, with type, id and name all equal to the type string and
     * hasChildren "true". Passing such a node back in lists the assets of that type.
     */
    public static List<IData> listAssets(IData[] assets)
            throws ServiceException {

        List<IData> assetsOutput = new ArrayList<IData>();

        if (assets != null && assets.length > 0) {
            // Declared outside the loop. An entry missing "id" or "name" keeps the previous
            // entry's value, and an entry missing "type" repeats the previous type.
            String assetType = null;
            String assetId = null;
            String assetName = null;

            for (IData asset : assets) {
                IDataCursor assetCursor = asset.getCursor();
                if (assetCursor.first("type")) {
                    assetType = (String) assetCursor.getValue();
                }
                if (assetCursor.first("id")) {
                    assetId = (String) assetCursor.getValue();
                }

                if (assetCursor.first("name")) {
                    assetName = (String) assetCursor.getValue();
                }

                // The private listAssets returns an empty list for a type it does not know, so an
                // unknown type adds nothing and raises no error.
                List<IData> out = listAssets(assetType, assetId, assetName);
                assetsOutput.addAll(out);
            }
        } else {
            // Root listing. Each node's hasChildren is the String "true", while the per-type nodes
            // use the String "false".
            List<String> assetTypes = RepoToRuntimeUtil.getAllAssetTypes();
            for (String type : assetTypes) {
                IData data = IDataFactory.create();
                IDataCursor cursor = data.getCursor();
                cursor.insertAfter("type", type);
                cursor.insertAfter("id", type);
                cursor.insertAfter("name", type);
                cursor.insertAfter("hasChildren", "true");
                cursor.destroy();
                assetsOutput.add(data);
            }
        }

        return assetsOutput;
    }

    /**
     * For each asset, checks whether it exists and, if so, deletes it through deleteAsset. A
     * successful delete adds a type-0 entry (6031), a failed one a type-1 entry (6032 plus
     * deleteAsset's messages), and an absent asset a type-2 entry (6033). Anything but a
     * successful delete sets successful false. assets must not be null.
     */
    public static IData deleteAssets(IData[] assets) {
        IData output = IDataFactory.create();
        IDataCursor outCur = output.getCursor();

        List<IData> messages = new ArrayList<IData>();
        IData deleteOutput = null;
        boolean deleteStatus = false;
        boolean status = true;

        for (IData asset : assets) {

            String assetType = ValuesEmulator.getString(asset, "type");
            String assetID = ValuesEmulator.getString(asset, "id");
            // The full id string goes to isAssetAvailable and deleteAsset as the asset id. Their
            // type branches look assets up by the decoded name parts.
            String assetInfo[] = RepoToRuntimeUtil.parseAsset(assetID);
            String assetName[] = RepoToRuntimeUtil
                    .decodeAssetName(assetInfo[2]);

            try {
                boolean isAssetAvailable = isAssetAvailable(assetType, assetID,
                        assetName);
                if (isAssetAvailable) {

                    deleteOutput = deleteAsset(assetType, assetID, assetName);
                    // deleteAsset always writes "successful", so this flag reflects the branch
                    // that ran. An unknown type reports true.
                    deleteStatus = ValuesEmulator.getBoolean(deleteOutput,
                            "successful");

                    if (deleteStatus) {
                        IData message = IDataFactory.create();
                        IDataCursor msgCur = message.getCursor();
                        msgCur.insertAfter("type",
                                0);
                        msgCur.insertAfter("text",
                                SystemLog2.serverFormat(2, 6031));
                        msgCur.insertAfter("assetType", assetType);
                        // assetName here is the decoded String array, so the entry's assetName
                        // value is an array, not the String that getMessageData entries hold.
                        msgCur.insertAfter("assetName", assetName);
                        msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                        msgCur.destroy();
                        messages.add(message);
                    } else {

                        String deleteOutputMessage = ValuesEmulator
                                .getString(deleteOutput, "messages");
                        status = false;
                        IData message = IDataFactory.create();
                        IDataCursor msgCur = message.getCursor();
                        msgCur.insertAfter("type", 1);
                        msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6032)
                                + " " + deleteOutputMessage);
                        msgCur.insertAfter("assetType", assetType);
                        msgCur.insertAfter("assetName", assetName);
                        msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                        msgCur.destroy();
                        messages.add(message);
                    }
                } else {

                    status = false;
                    IData message = IDataFactory.create();
                    IDataCursor msgCur = message.getCursor();
                    // Type 2 is the value getMessageData gives import warnings. An absent asset is
                    // reported at that level but still sets successful false.
                    msgCur.insertAfter("type", 2);
                    msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6033));
                    msgCur.insertAfter("assetType", assetType);
                    msgCur.insertAfter("assetName", assetName);
                    msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                    msgCur.destroy();
                    messages.add(message);
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);

                status = false;
                // Clearing drops the entries of earlier assets, including ones that were already
                // deleted. Assets after this one keep appending entries after the error.
                messages.clear();
                IData message = IDataFactory.create();
                IDataCursor msgCur = message.getCursor();
                msgCur.insertAfter("type", 1);
                msgCur.insertAfter("text", t.getLocalizedMessage());
                msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                msgCur.destroy();
                messages.add(message);
            }
        }
        outCur.insertAfter("successful", status);
        outCur.insertAfter("messages", messages.toArray(new IData[0]));
        outCur.destroy();

        return output;
    }

    /**
     * Same input handling as listAssets(IData[]): each entry's type, id and name go to the private
     * getAssetReferences, and the results are concatenated. A missing key keeps the previous
     * entry's value. Null or empty input returns an empty list; unlike listAssets, there is no
     * root listing.
     */
    public static List<IData> getAssetReferences(IData[] assets)
            throws ServiceException {

        List<IData> assetsOutput = new ArrayList<IData>();

        if (assets != null && assets.length > 0) {
            String assetType = null;
            String assetId = null;
            String assetName = null;

            for (IData asset : assets) {
                IDataCursor assetCursor = asset.getCursor();
                if (assetCursor.first("type")) {
                    assetType = (String) assetCursor.getValue();
                }
                if (assetCursor.first("id")) {
                    assetId = (String) assetCursor.getValue();
                }

                if (assetCursor.first("name")) {
                    assetName = (String) assetCursor.getValue();
                }

                // The id is passed exactly as the caller gave it, without the parseAsset split
                // used by checkPoint and deleteAssets.
                List<IData> out = getAssetReferences(assetType, assetId,
                        assetName);
                assetsOutput.addAll(out);
            }
        }

        return assetsOutput;
    }

    /**
     * Replays checkpointed artifacts. Entries flagged missing are deleted from the runtime if
     * present; the others are decoded and installed for real (never simulated). The status
     * argument is only a starting value that later steps overwrite. A Throwable on one artifact is
     * reported as an error and the loop goes on with the next.
     */
    private static IData installArtifacts(
            List<CheckpointedArtifact> checkpointedArtifacts, boolean status) {

        CheckpointedArtifact checkpointArtifact = null;
        IData data = null;
        IData importData = null;
        IData installResponse = null;
        // Kept across iterations: a missing artifact sets it to null, and a present one sets it to
        // its binary. The finally block closes whichever stream was set last.
        InputStream inputStream = null;
        IData output = IDataFactory.create();
        IDataCursor outCur = output.getCursor();
        List<IData> messages = new ArrayList<IData>();
        IData deleteOutput = null;
        boolean deleteStatus = false;

        try {

            // Artifacts are handled in the order the persistence manager returned them, so deletes
            // and installs happen in that order.
            for (int i = 0; i < checkpointedArtifacts.size(); i++) {
                checkpointArtifact = checkpointedArtifacts.get(i);
                try {
                String artifactId = checkpointArtifact.getArtifactId();
                // An empty id goes to the error branch for message 6014, whose composite name is
                // "Not Available". A null id throws NullPointerException here, which the
                // per-artifact catch reports.
                if (!artifactId.isEmpty()) {
                    // Indexes 0 to 3 are read as composite name, asset type, asset id and encoded
                    // name, the parts checkPoint joined into the artifact id.
                    String[] assetInfo = RepoToRuntimeUtil
                            .parseArtifactId(artifactId);
                    String compositeName = assetInfo[0];

                    boolean isArtifactMissing = checkpointArtifact
                            .isMissingArtifact();

                    // In this class the missing flag is set only by checkPoint, for an asset that
                    // was absent when the checkpoint was taken. Restoring therefore removes the
                    // asset if it exists now.
                    if (isArtifactMissing) {

                        // a missing artifact has nothing to install; drop any stream left from an earlier one
                        inputStream = null;

                        String assetType = assetInfo[1];
                        String assetId = assetInfo[2];
                        String[] assetName = RepoToRuntimeUtil
                                .decodeAssetName(assetInfo[3]);

                        // Deletes only when the asset is present now. An asset that is still
                        // absent gets a type-0 entry with message 6012 and leaves status
                        // unchanged.
                        if (isAssetAvailable(assetType, assetId, assetName)) {

                            deleteOutput = deleteAsset(assetType, assetId,
                                    assetName);
                            deleteStatus = ValuesEmulator.getBoolean(
                                    deleteOutput, "successful");

                            if (deleteStatus) {
                                // A success leaves the status as it is, so an earlier failure
                                // sticks, as in activateAssets.
                                IData message = IDataFactory.create();
                                IDataCursor msgCur = message.getCursor();
                                msgCur.insertAfter("type",
                                        0);
                                msgCur.insertAfter("text", SystemLog2
                                        .serverFormat(2, 6010));
                                msgCur.insertAfter("compositeName", compositeName);
                                msgCur.insertAfter("compositeType",
                                        "TN");
                                msgCur.insertAfter("assetType", assetType);
                                msgCur.insertAfter("assetName", assetName);
                                msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                                msgCur.destroy();
                                messages.add(message);

                            } else {

                                String deleteOutputMessage = ValuesEmulator
                                        .getString(deleteOutput, "messages");

                                // The failure text puts deleteAsset's messages value first and
                                // message 6011 second, the reverse of the order deleteAssets uses.
                                status = false;
                                IData message = IDataFactory.create();
                                IDataCursor msgCur = message.getCursor();
                                msgCur.insertAfter("type", 1);
                                msgCur.insertAfter("text", deleteOutputMessage
                                        + " "
                                        + SystemLog2.serverFormat(2, 6011));
                                msgCur.insertAfter("compositeName", compositeName);
                                msgCur.insertAfter("compositeType",
                                        "TN");
                                msgCur.insertAfter("assetType", assetType);
                                msgCur.insertAfter("assetName", assetName);
                                msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                                msgCur.destroy();
                                messages.add(message);
                            }
                        } else {

                            IData message = IDataFactory.create();
                            IDataCursor msgCur = message.getCursor();
                            msgCur.insertAfter("type",0);
                            msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6012));
                            msgCur.insertAfter("compositeName", compositeName);
                            msgCur.insertAfter("compositeType","TN");
                            msgCur.insertAfter("assetType", assetType);
                            msgCur.insertAfter("assetName", assetName);
                            msgCur.insertAfter("timestamp",RepoToRuntimeUtil.getDate());
                            msgCur.destroy();
                            messages.add(message);
                        }

                    } else {
                        // Only non-missing artifacts reach the decode below. For a missing one,
                        // the stream was set to null above, so the decode block is skipped.
                        inputStream = checkpointArtifact.getArtifactBinary();
                    }

                    // Decode failures here are caught for this artifact and reported as errors.
                    // activateAssets only prints them.
                    if (inputStream != null) {
                        IDataCoder coder = new IDataBinCoder();
                        // Reads the bin-coder bytes that checkPoint wrote with BIN_CODER. An
                        // IOException is caught per artifact and becomes an error entry.
                        data = coder.decode(inputStream);

                        if (data != null) {
                            IDataCursor dataCur = data.getCursor();

                            importData = IDataFactory.create();
                            IDataCursor importCur = importData.getCursor();

                            if (dataCur.first()) {
                                do {
                                    IDataUtil.put(importCur, dataCur.getKey(),
                                            dataCur.getValue());
                                } while (dataCur.next());
                            }
                            dataCur.destroy();
                            importCur.destroy();

                            try {
                                // Always a real install: the argument that activateAssets fills
                                // from its simulate flag is false here.
                                installResponse = AssetManager.installData(
                                        importData, true, true, null, false,
                                        false, null);

                                List<ImportMessage> outMessages = (List<ImportMessage>) ValuesEmulator
                                        .get(installResponse, "importMessages");

                                if (outMessages != null
                                        && outMessages.size() > 0) {

                                    for (ImportMessage msg : outMessages) {
                                        IData messageData = getMessageData(
                                                msg, compositeName);
                                        messages.add(messageData);

                                        String type = ValuesEmulator.getString(
                                                messageData, "type");
                                        // type is the String that getMessageData stores, so "1",
                                        // its value for import errors, marks the restore failed.
                                        if (type.equals(String
                                                .valueOf(1))) {
                                            status = false;
                                        }
                                    }
                                } else {
                                    // An install that returns no import messages counts as a
                                    // failure, as it does in activateAssets.
                                    status = false;
                                }
                            } catch (Exception e) {
                                messages.add(getMessageData(
                                        1, e
                                                .getMessage(), null, null,
                                        compositeName));
                                status = false;
                            }
                        } else {
                            status = false;
                            IData message = IDataFactory.create();
                            IDataCursor msgCur = message.getCursor();
                            msgCur.insertAfter("type", 1);
                            msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6013));
                            msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                            msgCur.insertAfter("compositeName", compositeName);
                            msgCur.insertAfter("compositeType",	"TN");
                            msgCur.destroy();
                            messages.add(message);
                        }
                    }
                } else {
                    // Reached for an empty artifact id, which carries no asset information. The
                    // entry uses a fixed composite name, and no delete or install is tried.
                    status = false;
                    IData message = IDataFactory.create();
                    IDataCursor msgCur = message.getCursor();
                    msgCur.insertAfter("type", 1);
                    msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6014));
                    msgCur.insertAfter("timestamp", RepoToRuntimeUtil.getDate());
                    msgCur.insertAfter("compositeName", "Not Available");
                    msgCur.insertAfter("compositeType", "TN");
                    msgCur.destroy();
                    messages.add(message);
                }
                } catch (Throwable t) {
                    // The entry added here has a null composite name, and "Common" for asset type
                    // and name because getMessageData replaces the nulls.
                    SystemLog2.log(1, t);
                    status = false;
                    messages.add(getMessageData(1, t.getLocalizedMessage(), null,
                            null, null));
                }
            }
        } catch (Throwable t) {
            // activateCheckPoint never passes a null or empty list, so only errors outside the
            // per-artifact try reach this point. They are logged but add no entry and do not
            // change status.
            SystemLog2.log(1, t);

        } finally {
            // Closes only the last stream kept in inputStream. A close failure is printed and does
            // not affect the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // status starts from the argument, and any failure in any artifact sets it to false. It is
        // never set back to true.
        outCur.insertAfter("successful", status);
        outCur.insertAfter("messages", messages.toArray(new IData[0]));
        outCur.destroy();
        return output;
    }

    /**
     * Removes every artifact stored under checkpointId. A PersistenceException from building the
     * manager or from the delete reaches the caller.
     */
    public static void deleteCheckpoint(String checkpointId) throws PersistenceException {
        persistenceManager = getPersistenceManager();
        persistenceManager.deleteCheckpointedArtifacts(checkpointId);
    }

    /**
     * Looks the asset up by its decoded name parts in the store for its type and returns true if
     * found. Type matching ignores case, and an unknown type returns false. Most branches catch
     * any Throwable, log it and return false, including an index error when assetName has too few
     * parts. The documentattribute and documenttype branches have no try, so their exceptions
     * reach the caller.
     */
    public static boolean isAssetAvailable(String type, String assetId,
            String[] assetName) {

        boolean isAvailable = false;

        if (type.equalsIgnoreCase("archiveschedule")) {
            ScheduledArchivalService archiveService = null;
            try {
                archiveService = ScheduledArchivalOperations.selectByName(assetName[0]);
                // A null result from selectByName raises NullPointerException here. The catch
                // below logs it and the method returns false.
                if (archiveService.getName() != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        }

        else if (type.equalsIgnoreCase("binarytype")) {

            try {
                Hashtable binaryTypes = LookupStore.getBinaryTypes();
                // Binary and contact types are matched on the keys of their lookup tables, which
                // are the names. listAssets reads the values of the same tables as the ids.
                isAvailable = binaryTypes.containsKey(assetName[0]);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("contacttype")) {

            try {
                Hashtable contactTypes = LookupStore.getContactTypes();
                isAvailable = contactTypes.containsKey(assetName[0]);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("documentattribute")) {

            // No try around this lookup. An exception propagates to the caller: deleteAssets and
            // installArtifacts catch it, but checkPoint calls this method outside its try.
            BizDocAttribute docAttr = BizDocAttributeStore.getByName(
                    assetName[0], true);

            if (docAttr != null && docAttr.getName() != null) {
                isAvailable = true;
            }
        } else if (type.equalsIgnoreCase("documenttype")) {

            BizDocType docType = BizDocTypeStore.getByName(assetName[0], true,
                    true);

            if (docType != null && docType.getName() != null) {
                isAvailable = true;
            }
        } else if (type.equalsIgnoreCase("dls")) {

            try {
                String ruleId = DLSOperations.getRuleID(assetName[0]);

                if (ruleId != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("functionalpermission")) {

            String[] roleName = new String[1];
            String[] permName = new String[1];

            try {
                // Name parts are permission first and role second, the order listAssets writes.
                // The query may return several rows, so each row is checked for an exact match.
                roleName[0] = assetName[1];
                permName[0] = assetName[0];

                IData[] fp = FPOperations.queryRolePermissions(roleName,
                        permName);

                if (fp != null && fp.length > 0) {
                    String permissionName = null;
                    String rolName = null;
                    for (int cnt = 0; cnt < fp.length; cnt++) {
                        IData fpData = fp[cnt];
                        IDataCursor fpCur = fpData.getCursor();
                        if (fpCur.first("Permission")) {
                            permissionName = (String) fpCur.getValue();
                        }
                        if (fpCur.first("Role")) {
                            rolName = (String) fpCur.getValue();
                        }
                        // Exact, case-sensitive match on both names, and the first match ends the
                        // loop. A row without either key keeps the previous row's value. If the
                        // first row has no key, the null triggers a NullPointerException, which is
                        // caught below and gives false.
                        if (permissionName.equals(permName[0])
                                && rolName.equals(roleName[0])) {
                            isAvailable = true;
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("externalidtype")) {

            try {
                Hashtable idTypes = LookupStore.getIDTypeDescriptions();
                // External id types are matched against the values of the description table, while
                // listAssets takes external id type names from the keys of getExternalIDTypes.
                isAvailable = idTypes.containsValue(assetName[0]);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("fieldgroup")) {

            try {
                Hashtable fieldGrps = LookupStore.getFieldGroups();
                isAvailable = fieldGrps.containsKey(assetName[0]);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("fielddefinition")) {

            try {
                // A field definition is found by name within its group. The parts are field name,
                // then group name. The group's Short id becomes a String, so an unknown group
                // gives a null id and String.valueOf turns it into "null".
                Short id = (Short) LookupStore.getFieldGroups().get(
                        assetName[1]);

                ProfileFieldMetaData pfmd = ProfileFldDefOps.getFldDefinition(
                        assetName[0], String.valueOf(id));

                if (pfmd != null && pfmd.getFieldName() != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("partner")) {

            try {
                // A partner is identified by two parts, corporation name and org unit name, the
                // same pair listAssets writes from each profile summary.
                String profileId = ProfileOps.getProfileIdFromName(
                        assetName[0], assetName[1]);
                if (profileId != null) {
                    isAvailable = true;
                }

            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("processingrule")) {

            try {
                RoutingRule procRule = RoutingRuleStore
                        .getRuleByName(assetName[0]);
                if (procRule != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("profilegroup")) {

            try {
                String groupId = LookupStore.getProfileGroupId(assetName[0]);
                if (groupId != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("queue")) {

            try {
                DeliveryQueue deliveryQueue = QueueOperations
                        .selectByName(assetName[0]);
                if (deliveryQueue != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        } else if (type.equalsIgnoreCase("tpa")) {

        	try {
                // A TPA needs five parts: agreement id, sender corporation and org unit, then
                // receiver corporation and org unit. Both profile ids are resolved before
                // TPAOps.getTPA is called.
                String senderID = ProfileOps.getProfileIdFromName(assetName[1],
                        assetName[2]);
                String receiverID = ProfileOps.getProfileIdFromName(
                        assetName[3], assetName[4]);
                String agreementID = assetName[0];

                TPA tpa = TPAOps.getTPA(senderID, receiverID, agreementID);
                if (tpa != null) {
                    isAvailable = true;
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isAvailable = false;
            }
        }
       
        return isAvailable;
    }

    /**
     * Builds one node per runtime asset of the given type. Each node has the type, an id from
     * generateAssetID over the runtime id and name parts, a display name, a path holding only the
     * type, hasChildren "false" and, for some types, a status. Each branch reads its own store.
     * Any Exception is wrapped in a ServiceException naming the type, and an unknown type returns
     * an empty list.
     */
    private static List<IData> listAssets(String assetType, String assetId,
            String Name) throws ServiceException {

        List<IData> assets = new ArrayList<IData>();
        IData asset = null;
        IDataCursor assetCursor = null;
        String id = null;
        String[] assetName = null;
        // One path array per call, stored in every node, so all nodes from one call share the same
        // array.
        String[] path = new String[1];

        if (assetType.equalsIgnoreCase("archiveschedule")) {
            // One name array reused for every node. Its contents are read by generateAssetID and
            // getListAssetDisplayName before the next iteration overwrites them, and the array
            // itself is never stored in a node.
            assetName = new String[1];
            path[0] = "archiveschedule";
            try {
                ScheduledArchivalService[] archSvs = ScheduledArchivalOperations
                        .select();
                ScheduledArchivalService archSvc;
                for (int cnt = 0; cnt < archSvs.length; cnt++) {
                    archSvc = archSvs[cnt];
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    // Archive schedules use their name as both runtime id and name. Their status
                    // is the service state, not the Enabled or Disabled strings used by other
                    // types.
                    assetId = archSvc.getName();
                    assetName[0] = archSvc.getName();

                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType,
                            assetId, assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.insertAfter("status", archSvc.getState());
                    assetCursor.destroy();

                    assets.add(asset);
                }
            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type archiveschedule." + e);
            }
        } else if (assetType.equalsIgnoreCase("binarytype")) {
            assetName = new String[1];
            path[0] = "binarytype";
            try {
                Hashtable binaryTypes = LookupStore.getBinaryTypes();
                Enumeration en = binaryTypes.keys();
                while (en.hasMoreElements()) {
                    assetName[0] = (String) en.nextElement();
                    // The lookup table maps each name to an Integer id, which becomes the runtime
                    // id string; for example, an entry with id 3 gives "3".
                    assetId = String
                            .valueOf(((Integer) binaryTypes.get(assetName[0])));
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type binarytype." + e);
            }
        } else if (assetType.equalsIgnoreCase("contacttype")) {
            assetName = new String[1];
            path[0] = "contacttype";
            try {
                Hashtable contactTypes = LookupStore.getContactTypes();
                Enumeration en = contactTypes.keys();
                while (en.hasMoreElements()) {
                    assetName[0] = (String) en.nextElement();
                    assetId = String
                            .valueOf(((Integer) contactTypes.get(assetName[0])));
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type contacttype." + e);
            }
        } else if (assetType.equalsIgnoreCase("documentattribute")) {
            assetName = new String[1];
            path[0] = "documentattribute";
            try {
                Enumeration en = BizDocAttributeStore.list(false);
                while (en.hasMoreElements()) {
                    BizDocAttribute a = (BizDocAttribute) en.nextElement();
                    assetName[0] = a.getName();
                    assetId = a.getId();
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type documentattribute."
                                + e);
            }
        } else if (assetType.equalsIgnoreCase("documenttype")) {
            assetName = new String[1];
            path[0] = "documenttype";
            try {
                // Lists document type ids first, then loads each type by id to get its name.
                String[] docTypeIDs = BizDocTypeStore.list(false, true);
                for (int cnt = 0; cnt < docTypeIDs.length; cnt++) {
                    BizDocType docType = BizDocTypeStore.get(docTypeIDs[cnt],
                            true, true);
                    assetName[0] = docType.getName();
                    assetId = docType.getId();
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type documenttype." + e);
            }
        } else if (assetType.equalsIgnoreCase("dls")) {
            assetName = new String[1];
            path[0] = "dls";
            try {
                DLSInfo dlsInfo;
                Vector<DLSInfo> dlsList = DLSData.getAllDLS();
                Enumeration en = dlsList.elements();
                while (en.hasMoreElements()) {
                    dlsInfo = (DLSInfo) en.nextElement();

                    assetName[0] = dlsInfo.getName();
                    // A DLS entry uses its rule id as the runtime id, the same id
                    // DLSOperations.getRuleID resolves by name in isAssetAvailable and
                    // deleteAsset.
                    assetId = dlsInfo.getDLSRuleID();
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException("Unable to get the assets of type dls." + e);
            }
        } else if (assetType.equalsIgnoreCase("functionalpermission")) {
            assetName = new String[2];
            path[0] = "functionalpermission";
            try {
                // Null role and permission filters are passed to queryRolePermissions. Each row's
                // Permission, Role and FunctionalPrivilageID values become the two name parts and
                // the runtime id.
                IData[] fps = FPOperations.queryRolePermissions(null, null);
                String permissionName = null;
                String roleName = null;
                String funcPrivilegeId = null;

                if (fps != null && fps.length > 0) {
                    for (int cnt = 0; cnt < fps.length; cnt++) {
                        IData fp = fps[cnt];

                        IDataCursor fpCursor = fp.getCursor();
                        // The three variables are declared outside the loop, so a row missing a
                        // key reuses the previous row's value.
                        if (fpCursor.first("Permission")) {
                            permissionName = (String) fpCursor.getValue();
                        }

                        if (fpCursor.first("FunctionalPrivilageID")) {
                            funcPrivilegeId = (String) fpCursor.getValue();
                        }

                        if (fpCursor.first("Role")) {
                            roleName = (String) fpCursor.getValue();
                        }

                        assetName[0] = permissionName;
                        assetName[1] = roleName;
                        assetId = funcPrivilegeId;

                        asset = IDataFactory.create();
                        assetCursor = asset.getCursor();
                        assetCursor.insertAfter("type", assetType);
                        id = RepoToRuntimeUtil.generateAssetID(assetType,
                                assetId, assetName);
                        assetCursor.insertAfter("id", id);
                        assetCursor.insertAfter("name",
                                RepoToRuntimeUtil.getListAssetDisplayName(
                                        assetType, assetName));
                        assetCursor.insertAfter("path", path);
                        assetCursor.insertAfter("hasChildren", "false");
                        assetCursor.destroy();

                        assets.add(asset);
                    }
                }
            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type functionalpermission."
                                + e);
            }
        } else if (assetType.equalsIgnoreCase("externalidtype")) {
            assetName = new String[1];
            path[0] = "externalidtype";
            try {

                // Names come from the keys of getExternalIDTypes and ids from its Integer values.
                // isAssetAvailable instead checks the values of getIDTypeDescriptions.
                Hashtable idTypes = LookupStore.getExternalIDTypes();
                Enumeration en = idTypes.keys();
                while (en.hasMoreElements()) {
                    assetName[0] = (String) en.nextElement();
                    assetId = String
                            .valueOf(((Integer) idTypes.get(assetName[0])));
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type externalidtype." + e);
            }
        } else if (assetType.equalsIgnoreCase("fieldgroup")) {
            assetName = new String[1];
            path[0] = "fieldgroup";
            try {
                Hashtable fieldGrps = LookupStore.getFieldGroups();
                Enumeration en = fieldGrps.keys();
                while (en.hasMoreElements()) {
                    assetName[0] = (String) en.nextElement();
                    assetId = String
                            .valueOf(((Short) fieldGrps.get(assetName[0])));
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type fieldgroup." + e);
            }
        } else if (assetType.equalsIgnoreCase("fielddefinition")) {
            assetName = new String[2];
            path[0] = "fielddefinition";
            try {
                String groupName;
                int groupID;

                Hashtable fieldGrps = LookupStore.getFieldGroups();
                Enumeration en = fieldGrps.keys();

                // Nested listing: for each field group, every definition in that group becomes one
                // node named by field and group. The group's Short id selects the definitions.
                while (en.hasMoreElements()) {
                    groupName = (String) en.nextElement();
                    groupID = ((Short) fieldGrps.get(groupName)).shortValue();

                    Enumeration fielddefs = ProfileFldDefOps
                            .getGroupFieldDefs(groupID);
                    while (fielddefs.hasMoreElements()) {
                        ProfileFieldMetaData pfmd = (ProfileFieldMetaData) fielddefs
                                .nextElement();

                        assetName[0] = pfmd.getFieldName();
                        assetName[1] = groupName;
                        assetId = pfmd.getFieldID();

                        asset = IDataFactory.create();
                        assetCursor = asset.getCursor();
                        assetCursor.insertAfter("type", assetType);
                        id = RepoToRuntimeUtil.generateAssetID(assetType,
                                assetId, assetName);
                        assetCursor.insertAfter("id", id);
                        assetCursor.insertAfter("name",
                                RepoToRuntimeUtil.getListAssetDisplayName(
                                        assetType, assetName));
                        assetCursor.insertAfter("path", path);

                        assetCursor.insertAfter("hasChildren", "false");

                        // A deleted field definition is still listed, with status "Disabled".
                        if (pfmd.isDeleted()) {
                            assetCursor.insertAfter("status", "Disabled");
                        } else {
                            assetCursor.insertAfter("status", "Enabled");
                        }
                        assetCursor.destroy();

                        assets.add(asset);
                    }
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type fielddefinition." + e);
            }
        } else if (assetType.equalsIgnoreCase("partner")) {
            assetName = new String[2];
            path[0] = "partner";
            try {

                // Each profile summary gives corporation and org unit as the two name parts and
                // its profile id as the runtime id. Its active flag sets status to Active or
                // Inactive.
                Vector v = ProfileSummaryOps.getProfileSummaries(false, false);
                Enumeration en = v.elements();
                while (en.hasMoreElements()) {
                    ProfileSummary sum = (ProfileSummary) en.nextElement();
                    assetName[0] = sum.getCorporationName();
                    assetName[1] = sum.getOrgUnitName();
                    assetId = sum.getProfileID();

                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");

                    if (sum.isActive()) {
                        assetCursor.insertAfter("status", "Active");
                    } else {
                        assetCursor.insertAfter("status", "Inactive");
                    }

                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException("Unable to get the assets of type partner." + e);
            }
        } else if (assetType.equalsIgnoreCase("processingrule")) {
            assetName = new String[1];
            path[0] = "processingrule";
            try {
                RoutingRuleList rules = RoutingRuleStore.getList();
                RoutingRule rule;
                for (int cnt = 0; cnt < rules.size(); cnt++) {
                    rule = rules.getRule(cnt);
                    assetName[0] = rule.getName();
                    assetId = rule.getID();
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");

                    // A disabled rule is still listed, with status "Disabled".
                    if (rule.isDisabled()) {
                        assetCursor.insertAfter("status", "Disabled");
                    } else {
                        assetCursor.insertAfter("status", "Enabled");
                    }

                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type processingrule." + e);
            }
        } else if (assetType.equalsIgnoreCase("profilegroup")) {
            assetName = new String[1];
            path[0] = "profilegroup";
            try {
                Hashtable profGrps = LookupStore.getProfileGroups();
                Enumeration en = profGrps.keys();
                while (en.hasMoreElements()) {
                    assetName[0] = (String) en.nextElement();
                    // Profile group ids are String values in this table, so no number conversion
                    // is needed.
                    assetId = (String) profGrps.get(assetName[0]);
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType, assetId,
                            assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.destroy();

                    assets.add(asset);
                }

            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type profilegroup." + e);
            }
        } else if (assetType.equalsIgnoreCase("queue")) {
            assetName = new String[1];
            path[0] = "queue";
            try {
                String type = null;
                // select is called with a null type. Each queue's name is used as both its runtime
                // id and its name.
                DeliveryQueue[] queues = QueueOperations.select(type);
                DeliveryQueue queue;
                for (int cnt = 0; cnt < queues.length; cnt++) {
                    queue = queues[cnt];
                    assetName[0] = queue.getQueueName();
                    assetId = queue.getQueueName();
                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType,
                            assetId, assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    if (queue.isDisabled()) {
                        assetCursor.insertAfter("status", "Disabled");
                    } else {
                        assetCursor.insertAfter("status", "Enabled");
                    }
                    assetCursor.destroy();
                    assets.add(asset);
                }
            } catch (Exception e) {
                throw new ServiceException(
                        "Unable to get the assets of type queue." + e);
            }
        } else if (assetType.equalsIgnoreCase("tpa")) {
            // Five name parts per TPA, in the order isAssetAvailable and deleteAsset read them.
            // The status is the TPA's own status value.
            assetName = new String[5];
            path[0] = "tpa";
            try {
                TPA tpas[] = TPAStore.getAllTPAs();
                for (int cnt = 0; cnt < tpas.length; cnt++) {
                    TPA tpa = tpas[cnt];
                    assetName[0] = tpa.getAgreementID();
                    assetName[1] = tpa.getSenderCorpName();
                    assetName[2] = tpa.getSenderOrgUnitName();
                    assetName[3] = tpa.getReceiverCorpName();
                    assetName[4] = tpa.getReceiverOrgUnitName();
                    assetId = tpa.getTPAID();

                    asset = IDataFactory.create();
                    assetCursor = asset.getCursor();
                    assetCursor.insertAfter("type", assetType);
                    id = RepoToRuntimeUtil.generateAssetID(assetType,
                            assetId, assetName);
                    assetCursor.insertAfter("id", id);
                    assetCursor.insertAfter("name",
                            RepoToRuntimeUtil.getListAssetDisplayName(
                                    assetType, assetName));
                    assetCursor.insertAfter("path", path);
                    assetCursor.insertAfter("hasChildren", "false");
                    assetCursor.insertAfter("status", tpa.getStatus());
                    assetCursor.destroy();
                    
                    assets.add(asset);
                }
            } catch (Exception e) {
                throw new ServiceException("Unable to get the assets of type tpa." + e);
            }
        } 
     
        return assets;
    }

    /**
     * Deletes one asset found by its decoded name parts. Returns an IData with "successful" and
     * "messages", where messages is an IData that gets a "text" key only when a branch fails.
     * Branches that check for a null lookup result skip the delete for a missing asset and still
     * report success, and an unknown type also reports success.
     */
    private static IData deleteAsset(String type, String assetId,
            String[] assetName) {

        boolean isDeleted = true;
        IData deleteOutput = IDataFactory.create();
        IDataCursor outCur = deleteOutput.getCursor();
        IData message = IDataFactory.create();
        IDataCursor msgCur = message.getCursor();

        // A service that is currently scheduled is first passed to scheduleArchivalSvc with 2,
        // before its row is deleted. A false return from delete is logged and reported with
        // message 6016.
        if (type.equalsIgnoreCase("archiveschedule")) {

            try {
                ScheduledArchivalService archSvc = ScheduledArchivalOperations
                        .selectByName(assetName[0]);
                if (archSvc != null) {
                    if (ScheduledArchivingUtils.scheduled(assetName[0]))
                        ScheduledArchivingUtils.scheduleArchivalSvc(archSvc,
                                2);

                    if (!ScheduledArchivalOperations.delete(assetName[0])) {
                        SystemLog2.log(1, SystemLog2.serverFormat(2, 6016));
                        isDeleted = false;
                        msgCur.insertAfter("text",SystemLog2.serverFormat(2, 6016));
                    } 
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("binarytype")) {
            try {
                Hashtable binaryTypes = LookupStore.getBinaryTypes();
                // The name maps to an Integer id, which is passed directly to deleteBinaryType.
                Integer binaryTypeId = (Integer) binaryTypes.get(assetName[0]);
                LookupStore.deleteBinaryType(binaryTypeId);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("contacttype")) {
            try {
                Hashtable contactTypes = LookupStore.getContactTypes();
                // The Integer id is narrowed to a Short for deleteContactType. An unknown name
                // gives a NullPointerException when the null is unboxed, which is reported as a
                // failed delete.
                Short contactTypeId = ((Integer) contactTypes.get(assetName[0])).shortValue();
                LookupStore.deleteContactType(contactTypeId);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("documentattribute")) {
            try {

                BizDocAttribute docAttr = BizDocAttributeStore.getByName(
                        assetName[0], true);

                if (docAttr != null && docAttr.getName() != null) {
                    // Document attributes are marked deleted and updated in place, not removed
                    // from the store.
                    docAttr.setDeleted(true);
                    BizDocAttributeStore.update(docAttr);
                }

            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("documenttype")) {
            try {

                BizDocType docType = BizDocTypeStore.getByName(assetName[0],
                        true, true);

                if (docType != null && docType.getName() != null) {
                    String docTypeId = docType.getId();
                    // Document types are deleted by the id of the record found by name.
                    BizDocTypeStore.delete(docTypeId, true, true);
                }

            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("dls")) {

            try {
                String ruleId = DLSOperations.getRuleID(assetName[0]);
                // The one-element id array is built before the null check, but deleteRules runs
                // only for a non-null rule id. Its second argument is an empty TreeSet.
                String[] ruleIDs = new String[] { ruleId };

                if (ruleId != null) {
                    DLSOperations.deleteRules(ruleIDs, new TreeSet<String>());
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("functionalpermission")) {

            String[] roleName = new String[1];
            String[] permName = new String[1];
            try {
                roleName[0] = assetName[1];
                permName[0] = assetName[0];
                IData[] fp = FPOperations.queryRolePermissions(roleName,
                        permName);

                if (fp != null && fp.length > 0) {
                    String permissionName = null;
                    String rolName = null;
                    String fpId = null;
                    for (int cnt = 0; cnt < fp.length; cnt++) {
                        IData fpData = fp[cnt];
                        IDataCursor fpCur = fpData.getCursor();
                        if (fpCur.first("Permission")) {
                            permissionName = (String) fpCur.getValue();
                        }
                        if (fpCur.first("Role")) {
                            rolName = (String) fpCur.getValue();
                        }
                        if (fpCur.first("FunctionalPrivilageID")) {
                            fpId = (String) fpCur.getValue();
                        }
                        // On the first row whose permission and role both match exactly, a
                        // pipeline whose "Remove" key holds one entry with that row's privilege id
                        // is passed to FPOperations.modify. The loop stops after that.
                        if (permissionName.equals(permName[0])
                                && rolName.equals(roleName[0])) {

                            IData[] remove = new IData[1];
                            remove[0] = IDataFactory.create();
                            IDataCursor remCur = remove[0].getCursor();
                            remCur.insertAfter("FunctionalPrivilegeID", fpId);

                            IData pipeline = IDataFactory.create();
                            IDataCursor pipeCur = pipeline.getCursor();
                            pipeCur.insertAfter("Remove", remove);

                            FPOperations.modify(pipeline);

                            remCur.destroy();
                            pipeCur.destroy();

                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("externalidtype")) {
            try {
                // getExternalIDType returns the int id for the name, which is then passed to
                // deleteIDType.
                int idTypeId = LookupStore.getExternalIDType(assetName[0]);
                LookupStore.deleteIDType(idTypeId);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("fieldgroup")) {
            try {
                Hashtable fieldGrps = LookupStore.getFieldGroups();
                // Unboxing the Short fails with NullPointerException for an unknown group, which
                // is reported as a failed delete.
                short fieldGrpId = ((Short) fieldGrps.get(assetName[0])).shortValue();
                LookupStore.deleteFieldGroup(fieldGrpId);
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("fielddefinition")) {
            try {
                Short id = (Short) LookupStore.getFieldGroups().get(assetName[1]);
                ProfileFieldMetaData pfmd = ProfileFldDefOps.getFldDefinition(assetName[0], String.valueOf(id));

                if (pfmd != null && pfmd.getFieldName() != null) {
                    String profileFieldId = pfmd.getFieldID();
                    ProfileFldDefOps.deleteFieldDefinition(profileFieldId);
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("partner")) {
            String partnerID = null;
            try {
                // The profile is deleted first. A delivery queue whose name equals the profile id
                // is then removed, but only if getQueueDependencyMsg returns null. A queue with
                // dependencies is left in place, and the partner delete still counts as
                // successful.
                partnerID = ProfileOps.getProfileIdFromName(assetName[0], assetName[1]);
                if (partnerID != null) {
                    ProfileDeleteOps.deleteProfile(partnerID);
                    DeliveryQueue deliveryQueue = QueueOperations.selectByName(partnerID);
                    if (deliveryQueue != null) {
                        IData deps = QueuingUtils.getQueueDependencyMsg(partnerID);
                        if (deps == null) {
                            if (QueuingUtils.scheduled(partnerID)) {
                                QueuingUtils.scheduleDelivery(deliveryQueue, 2);
                            }

                            if (!QueueOperations.delete(partnerID)) {
                                SystemLog2.log(1, SystemLog2.serverFormat(2,
                                        6017));
                                isDeleted = false;
                                msgCur.insertAfter("text",SystemLog2.serverFormat(2, 6017));
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("processingrule")) {
            try {
                RoutingRule procRule = RoutingRuleStore.getRuleByName(assetName[0]);
                if (procRule != null) {
                    String ruleId = procRule.getID();
                    String[] ruleIds = { ruleId };
                    // RoutingRuleStore.delete is given the current last change id, fetched just
                    // before the call.
                    String lastChangeId = RoutingRuleStore.getLastChangeId();
                    RoutingRuleStore.delete(ruleIds, lastChangeId);
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("profilegroup")) {
            try {
                String groupId = LookupStore.getProfileGroupId(assetName[0]);
                if (groupId != null) {
                    LookupStore.deleteProfileGroup(groupId);
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("queue")) {
            try {
                DeliveryQueue deliveryQueue = QueueOperations.selectByName(assetName[0]);
                if (deliveryQueue != null) {
                    IData deps = QueuingUtils.getQueueDependencyMsg(assetName[0]);
                    if (deps == null) {
                        if (QueuingUtils.scheduled(assetName[0])) {
                            QueuingUtils.scheduleDelivery(deliveryQueue, 2);
                        }

                        if (!QueueOperations.delete(assetName[0])) {
                            SystemLog2.log(1, SystemLog2.serverFormat(2, 6018));
                            isDeleted = false;
                            msgCur.insertAfter("text", SystemLog2.serverFormat(2, 6018));
                        } 
                    }
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } else if (type.equalsIgnoreCase("tpa")) {
            try {
                // Acts only on exactly five name parts; any other count reports success without
                // deleting. If the TPA is not found, getTPAID throws NullPointerException, which
                // is reported as a failed delete.
                if (assetName != null && assetName.length == 5) {

                    String senderID = ProfileOps.getProfileIdFromName(assetName[1],assetName[2]);
                    String receiverID = ProfileOps.getProfileIdFromName(assetName[3],assetName[4]);
                    String agreementID = assetName[0];
                    TPA tpa = TPAStore.current().getTPA(senderID, receiverID,agreementID);
                    String[] tpaIds = { tpa.getTPAID() };
                    TPAStore.current().removeTPAByID(tpaIds);
                }
            } catch (Throwable t) {
                SystemLog2.log(1, t);
                isDeleted = false;
                msgCur.insertAfter("text", t.getLocalizedMessage());
            }
        } 
        // "successful" is always written. "messages" is always an IData, empty unless a branch
        // failed.
        msgCur.destroy();
        outCur.insertAfter("successful", isDeleted);
        outCur.insertAfter("messages", message);
        outCur.destroy();

        return deleteOutput;
    }

    /**
     * Turns an ImportMessage into an entry. Type, ".id" and ":name" are appended only when
     * non-null. assetName is the name if present, otherwise the id. Insert and update statuses
     * give "Inserted:" or "Updated:" plus that string, with type 0. Other statuses keep the
     * message's own text; error, warning and message map to types 1, 2 and 3, and any other status
     * stays 0.
     */
    private static IData getMessageData(ImportMessage msg, String compositeName) {

        int type = 0;
        int orgType = msg.getStatus();
        StringBuffer assetStr = new StringBuffer();
        String message = null;
        String assetName = null;

        String tempStr = msg.getAssetType();

        if (tempStr != null) {
            assetStr.append(tempStr);
        }

        tempStr = msg.getId();
        if (tempStr != null) {
            assetStr.append(".");
            assetStr.append(tempStr);
            assetName = tempStr;
        }

        tempStr = msg.getName();
        if (tempStr != null) {
            assetStr.append(":");
            assetStr.append(tempStr);
            assetName = tempStr;
        }

        // Worked case: asset type T, id 7 and name N with an insert status give the text
        // "Inserted:T.7:N", assetName N and type 0.
        if (orgType == DataConstants.IMPORT_MSG_INSERT) {
            message = "Inserted:" + assetStr;
        } else if (orgType == DataConstants.IMPORT_MSG_UPDATE) {
            message = "Updated:" + assetStr;
        } else {
            message = msg.getMessage();
        }

        if (orgType == DataConstants.IMPORT_MSG_INSERT
                || orgType == DataConstants.IMPORT_MSG_UPDATE) {
            type = 0;
        } else {
            if (orgType == DataConstants.IMPORT_MSG_ERROR) {
                type = 1;
            } else if (orgType == DataConstants.IMPORT_MSG_WARNING) {
                type = 2;
            } else if (orgType == DataConstants.IMPORT_MSG_MESSAGE) {
                type = 3;
            }
        }

        return getMessageData(type, message, msg.getAssetType(), assetName,
                compositeName);
    }

    /**
     * Builds the entry shape shared by most callers: type as a String, the text, the composite
     * name, composite type "TN", asset type and name with "Common" in place of null, and a
     * timestamp from RepoToRuntimeUtil.getDate.
     */
    private static IData getMessageData(int type, String text,
            String assetType, String assetName, String compositeName) {

        IData messageData = IDataFactory.create();
        IDataCursor cur = messageData.getCursor();

        if (assetType == null) {
            assetType = "Common";
        }

        if (assetName == null) {
            assetName = "Common";
        }

        // Stored as a String, which is why activateAssets and installArtifacts compare it with
        // "1".
        IDataUtil.put(cur, "type", String.valueOf(type));
        IDataUtil.put(cur, "text", text);
        IDataUtil.put(cur, "compositeName", compositeName);
        IDataUtil.put(cur, "compositeType", "TN");
        IDataUtil.put(cur, "assetType", assetType);
        IDataUtil.put(cur, "assetName", assetName);
        IDataUtil.put(cur, "timestamp", RepoToRuntimeUtil.getDate());

        cur.destroy();
        return messageData;
    }

    /**
     * Creates the file-based manager rooted at PERSIST_BASE_DIR on the first call and returns the
     * same instance afterwards. If creation fails, the PersistenceException propagates and the
     * field stays null, so the next call tries again.
     */
    private static PersistenceManager getPersistenceManager()
            throws PersistenceException {
        if (persistenceManager == null) {
            persistenceManager = PersistenceManagerFactory
                    .createFilePersistenceManager(PERSIST_BASE_DIR);
        }
        return persistenceManager;
    }

    /**
     * Joins the deployer directory, the platform separator and PRODUCTNAME; for example, deployer
     * directory D on a system whose separator is / gives "D/TN".
     */
    public static String getPersistentDir() {

        File dir = PersistenceHelper.getDeployerDir();
        String path = dir.getPath();
        String persistentDir = path + File.separator + PRODUCTNAME;
        return persistentDir;
    }

    /**
     * Writes productDetails into the caller's input: a one-element array with namespace "TN" and
     * the version from the manifest of the package looked up by name. If getPackage returns null,
     * the version stays null.
     */
    public static void ping(IData input) throws Exception {

        final String TNNameSpace = "TN";
        String tnPackageVersion = null;
        com.wm.app.b2b.server.Package p = PackageManager
                .getPackage("WmTN");
        String tnManifestVersion = tnPackageVersion;

        if (p != null) {
            final Manifest manifest = p.getManifest();
            tnManifestVersion = manifest.getVersion();

        }

        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "namespace", TNNameSpace);
        ValuesEmulator.put(out, "version", tnManifestVersion);
        IData[] productDetails = new IData[] { out };
        // Reassigning out does not change productDetails, because the array still refers to the
        // IData built above.
        out = IDataFactory.create();
        ValuesEmulator.put(input, "productDetails", productDetails);
    }

    /**
     * Branches on type to the matching AssetMgmtOps reference query and passes the id unchanged.
     * The archiveschedule, binarytype, dls, functionalpermission and tpa branches, like unknown
     * types, return the empty list created here.
     */
    private static List<IData> getAssetReferences(String assetType,
            String assetId, String assetName) throws ServiceException {
        List<IData> assetReferences = new ArrayList<IData>();
        try {

            if (assetType
                    .equalsIgnoreCase("archiveschedule")) {
            } else if (assetType
                    .equalsIgnoreCase("binarytype")) {
            } else if (assetType
                    .equalsIgnoreCase("contacttype")) {
                assetReferences = AssetMgmtOps
                        .getContactTypeReferences(assetId);
            } else if (assetType
                    .equalsIgnoreCase("documentattribute")) {
                assetReferences = AssetMgmtOps
                        .getDocAttributeReferences(assetId);
            } else if (assetType
                    .equalsIgnoreCase("documenttype")) {
                assetReferences = AssetMgmtOps.getDocTypeReferences(assetId);
            } else if (assetType.equalsIgnoreCase("dls")) {
            } else if (assetType
                    .equalsIgnoreCase("functionalpermission")) {
            } else if (assetType
                    .equalsIgnoreCase("externalidtype")) {
                assetReferences = AssetMgmtOps.getIDTypeReferences(assetId);
            } else if (assetType
                    .equalsIgnoreCase("fieldgroup")) {
                assetReferences = AssetMgmtOps.getFieldGroupReferences(assetId);
            } else if (assetType
                    .equalsIgnoreCase("fielddefinition")) {
                assetReferences = AssetMgmtOps
                        .getFieldDefinitionReferences(assetId);
            } else if (assetType.equalsIgnoreCase("partner")) {
                assetReferences = AssetMgmtOps.getPartnerReferences(assetId);
            } else if (assetType
                    .equalsIgnoreCase("processingrule")) {
                assetReferences = AssetMgmtOps
                        .getProcessingruleReferences(assetId);
            } else if (assetType
                    .equalsIgnoreCase("profilegroup")) {
                assetReferences = AssetMgmtOps
                        .getProfileGroupreferences(assetId);
            } else if (assetType.equalsIgnoreCase("queue")) {
                assetReferences = AssetMgmtOps.getQueueReferences(assetId);
            } else if (assetType.equalsIgnoreCase("tpa")) {
            } 
        } catch (Exception e) {
            // Any Exception from a reference query is rethrown as a ServiceException. Its message
            // comes from clientFormat 6034 with the asset name, type and cause.
            throw new ServiceException(SystemLog2.clientFormat(2, 6034,
                    assetName, assetType, e));
        }

        return assetReferences;
    }

}
