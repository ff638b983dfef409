/*
 * Supplies localized message text for the partner, profile, exchange, signing, validation, TPA and
 * onboarding services as a java.util.ListResourceBundle, keyed by numeric message ID strings. The
 * inherited ResourceBundle lookup calls getContents, which returns the shared static contents
 * table on every call, and resolves a key such as "1002" to its pattern. Callers then fill the {n}
 * placeholders themselves. For example, "1002" with arguments "P1" and "D7" formats to "Partner P1
 * accepted document D7". In java.text.MessageFormat pattern syntax a doubled apostrophe ('')
 * prints as a single one, and {2,number} formats its argument as a number.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * Localizable messages for partner services.
 * These followed with {x} are the parts that can be replaced with 
 * other messages or substituted at run-time.
 *
 */
public class PartnerMsgRes extends ListResourceBundle {
    // implementation of ResourceBundle
    public Object[][] getContents() { return contents; }

    /**
     * Each row is a {key, value} pair. ListResourceBundle reads all rows into a lookup map on
     * first use, so row order has no effect on results, and if a key repeated, the later row would
     * win. Every key and value here is a non-null String, as ListResourceBundle requires. Some
     * values are deliberately empty, and "4043" holds the literal text "null" rather than a null
     * reference. Looking up a key absent from this table (and from any parent bundle) makes
     * getString throw MissingResourceException. Placeholder numbers in a pattern must match the
     * argument positions callers pass, since formatting fills {n} by index.
     */
    static final Object[][] contents = {

        // LOCALIZE THIS
        // Format: {messageID, messageString},

        {"1001", "Invalid datatype. \"cert\" must be a byte[] or a X509Certificate."},

        {"1002", "Partner {0} accepted document {1}"},

        {"1003", "Unable to retrieve partner''s certificate."},

        {"1004", "Unable to remove partner''s certificate."},

        {"1005", "The user associated with this certificate ({0}) does not have a TN profile."},

        {"1006", ""},

        {"1007", "An error occurred when the intended receiver tried to accept this document.  The original error message was {0}."},

        {"1008", "Unable to retrieve partner profile associated with supplied certificate."},

        {"1009", "The file is not a valid certificate: {0}."},

        {"1010", "Unable to save partner''s certificate."},

        {"1011", "There is no Integration Server user associated with the supplied certificate."},

        {"1012", ""},

        {"1013", "Document accepted (with errors)"},

        {"1014", "Unable to set signing keys to be used for sending documents to specified partner."},

        {"1015", "Unable to retrieve signing keys to be used for sending documents to specified partner."},

        {"1016", "Partner {0} accepted document {1} with an error"},

        {"1017", ""},

        {"1018", "This document was accepted with errors by the intended receiver"},

        {"1019", "Unable to retrieve certificate information of requested partner (partnerID={0})."},

        {"1020", "Database error accepting docs for {0}: {1}"},

        {"1021", ""},

        {"1022", ""},

        {"1023", ""},

        {"1024", "This document was accepted with no errors by the intended receiver"},

        {"1025", "Error accepting document"},

        {"1026", "Document accepted"},

		{"1027", "You have attempted to use a feature that is restricted by your license.  To be able to use all product features, please contact webMethods or your webMethods OEM solution provider to upgrade to an unrestricted version of Trading Networks."},

		{"1028", "Invalid feature specified."},
		
		{"1029", "Error retrieving Console restrictions."},
		
		{"1030", "No session available"},
		
		{"1031", "No user available from session"},
		
		{"1032", "Group TNPartners not defined"},
		
		{"1033", "Empty or null username for partner {0}.Also,The username may not have whitespace."},
		
		{"1034", "Unable to retrieve the Users for ACL {0}."},

        {"2001", "A new field definition has been created: Name={0}, Required={1}, Registration={2}."},

        {"2002", "An ID type named {0} already exists."},

        {"2003", "A contact type named {0} already exists."},

        {"2004", "A field group named {0} already exists."},

        {"2005", "Could not get profile dictionary"},

        {"2006", "Could not retrieve field definitions"},

        {"2007", "Could not add field definition"},

        {"2008", "Could not update field definition"},

        {"2009", "\"definition\" is required."},

        {"2010", "elapsed time for wm.tn.dictionary:getFieldDefintions"},

        {"2011", "Contact"},

        {"2012", "Binary Types"},

        {"2013", "ID Types"},

        {"2014", "ID"},

        {"2015", "Updated field definition for {0}."},

        {"2016", "Could not retrieve field definition for fieldID={0}"},

        {"2017", "Could not delete field definition"},

        {"3001", "No certificates were sent with the profile."},

        {"3002", "Status message from partner {0}: {1}"},

        {"3003", "Bizdoc content validated."},

        {"3004", "You have been ACCEPTED as a partner by an organization that you donot have a profile for."},

        {"3005", "Profile for partner {0} is not valid: {1}"},

        {"3006", "Certificate chain validated for partner {0}."},

        {"3007", "Profile validated for partner {0}."},

        {"3008", "ERRORS FOUND for {0}, not saving profile."},

        {"3009", "Partner {0}, {1}, has been rejected."},

        {"3010", "Unable to map certificate to user for new partner {0}."},
        
        {"3011", "(username={0})already exists.No new account created.Mapping done."},

        {"3012", "Rejection recorded on remote server."},

        {"3013", "Received rejection notice from Partner {0}, {1}."},

        {"3014", "Partner {0} has been rejected.  Partner was notified."},

        {"3015", "Only partners with a Status of \"Pending\" can be activated.  {0} (id={1}) has a status of {2}."},

        {"3016", "The profile for your enterpise was sent by the service {0} to a potential partner at {1}."},

        {"3017", "Sent profile to a potential partner at {0}."},

        {"3018", "Problem initializing Exchange services."},

        {"3019", "{0} could not retrieve the ProfileStore."},

        {"3020", "Cannot supply cacert without a cert."},

        {"3021", "Received {0} BizDocTypes from {1}.  Saved {3} BizDocTypes."},

        {"3022", "This partner requires you to supply a complete certificate chain. {0} is missing."},

        {"3023", "Problem sending BizDoc types/attributes to partner (id={0})."},

        {"3024", "Unable to create profile exchange acceptance document. An unknown package ({0}) was requested."},

        {"3025", "BizDoc definitions received from an unknown partner.  Not saved."},

        {"3026", "Added partner account {0} to B2B Server."},

        {"3027", "You have attempted to exchange profiles with a partner who has version {0} of Trading Networks.  The Profile Exchange feature of this version is incompatible with yours. Different versions of Trading Networks can still work together, however, the profile exchange functionality is not supported."},

        {"3028", "A client certificate was saved to the B2B Server for {0}."},

        {"3029", "Partner''s client certificate was saved."},

        {"3030", "Unable to retrieve the {0} ID for partner {1}."},

        {"3031", "You must create a profile for your enterprise before you can participate in profile exchange.  Use the Profile Assistant from the Tools menu to create a profile for your enterprise."},

        {"3032", "Unable to retrieve Destination information for {0} (id={1})."},

        {"3033", "Status for partner {0} has been changed to Pending."},

        {"3034", "An invalid or expired certificate was received from {0} and rejected."},

        {"3035", "Partner {0} could not save your business document definitions. They do not have your profile."},

        {"3036", "Partner {0}, {1}, has been accepted."},

        {"3037", "Received a certificate issued by {0}, who is not on your list of trusted Certificate Authorities."},

        {"3038", "Problem creating B2B account for partner (username={0})."},

        {"3039", "New partner''s certificate chain is valid."},

        {"3040", "Added partner account {0} to clustered B2B Server {1}."},

        {"3041", "Could not send extended fields."},

        {"3042", "You have been REJECTED as a partner by an organization that you do not have a profile for."},

        {"3043", "Extended field values were sent to {0} who returned the following errors:"},

        {"3044", "Unable to create certificate directory for partner {0}"},

        {"3045", "DeliveryOutput of profile transmission is null"},

        {"3046", "Unable to determine status of document delivery.  (DeliveryJob is null.)"},

        {"3047", "Received a new partner profile."},

        {"3048", "Guaranteed delivery was not used.  This is probably because the associated processing rule does not persist the outbound document.  Trading Networks is unable to determine the results of this document transmission."},

        {"3049", "{0} not returned from profile transmission"},

        {"3050", "If {0} is supplied, {1} must also be supplied."},

        {"3051", "Unable to create profile exchange acceptance document. Could not deserialize the {0} package."},

        {"3052", "No extended fields found in the Extended Fields document from {0}."},

        {"3053", "Sender is {0}.  Profile is invalid and has not been saved."},

        {"3054", "Sender is {0}.  Profile is invalid."},

        {"3055", "Unable to load certificate chain (cert={0}, cacert={1})"},

        {"3056", "An acknowledgement was returned to {0} indicating the profile was succesfully received and saved."},

        {"3057", "New profile has been acknowledged."},

        {"3058", "The remote status for your enterprise was updated on the {0} profile to {1} by the {2} service."},

        {"3059", "Updated remote status for {0} to {1}."},

        {"3060", "Problem rejecting {0} (id={1})."},

        {"3061", "Sender is {0}.  Profile is valid and has been saved with a status of {1}."},

        {"3062", "Sender is {0}.  Profile is valid."},

        {"3063", "Received {0} BizDocAttributes from {1}.  Saved {3} BizDocAttributes."},

        {"3064", "The following digital certificates were sent with the profile: {0}; {1}"},

        {"3065", "You must enter the Primary HTTP fields on the Profile Delivery tab before you can exchange your profile with trading partners."},

        {"3066", "Extended field values were sent to {0} who returned the following warnings:"},

        {"3067", "New partner''s certificate chain is invalid.  {0}"},

        {"3068", "New partner''s certificate chain is invalid.  An error message was returned to the sender"},

        {"3069", "Invalid extended field values were received from {0}.  The following warnings were returned:"},

        {"3070", "Invalid extended field values were received from {0}."},

        {"3071", "Body of profile transmission is null"},

        {"3072", "{0} profile to database. PartnerID is {1}, CorporationName is {2}, Status is {3}."},

        {"3073", "Extended field values were received from {0}.  The values were validated and saved in the partner''s profile."},

        {"3074", "Extended field values were received from {0}."},

        {"3075", "Your profile is already on this trading network with a status of {0}. Cannot initiate profile exchange again."},

        {"3076", "A problem was encountered accepting a new partner (id={0})"},

        {"3077", "The following {0} were returned by {1}''s server while processing a REJECTION from you {2}"},

        {"3078", "Partner {0} could not process your acceptance.  They do not have your profile. Please send your profile, then Accept them again."},

        {"3079", "An internal error occurred on the remote server.  Contact your trading partner to resolve this problem."},

        {"3080", "You have been ACCEPTED as a partner by an organization that you have deleted or rejected."},

        {"3081", "Extended field values were sent to {0}."},

        {"3082", "You have been accepted by {0} as a new partner.  Your new username has been recorded on your partner''s profile.  You recevied {1} packages(s) and {2} BizDocTypes."},

        {"3083", "You have been accepted by {0} as a new partner."},

        {"3084", "Saving Extended Field Definitions to database for {0} (id={1})."},

        {"3085", "The Trading Networks user does not have permission to change System properties.  The certificate chain verifier is not correctly initialized. All incoming certificate chains will be trusted."},

        {"3086", "Received a profile for existing partner {0} (id={1}).  Ignored.  Current status is {2}."},

        {"3087", "Document delivery failed: {0}"},

        {"3088", "Profile for your enterprise is not enabled."},

        {"3089", "Problem initiating Profile Exchange (wm.tn.exchange:initiate failed)."},

        {"3090", "New partner''s certificate chain is invalid."},

        {"3091", "Bizdoc content errors for partnerID={0}: {1}"},

        {"3092", "Unable to decode document from XML for {0} (id={1}). {2}"},

        {"3093", "{0} requests that you complete extended fields during profile exchange."},

        {"3094", "You need to complete extended fields."},

        {"3095", "Acceptance recorded on remote server."},

        {"3096", "Accepted {0} as a new partner.  Created B2B user account {1}.  Sent {2} package(s) and {3} BizDocTypes."},

        {"3097", "Received acceptance notice from Partner {0}, {1}."},

        {"3098", "Accepted {0} as a new partner"},

        {"3099", "Unable to decode document from XML for {0} (id={1}).  Document is null."},

        {"3100", "Could not retrieve extended fields (wm.tn.exchange:getExtended failed)."},

        {"3101", "The size of the packageNames list does not match the size of the packages list."},

        {"3102", "Either {0} or {1} must be supplied."},

        {"3103", "An acknowledgement was returned to {0} indicating the profile was received but one or more errors were encountered: {1}"},

        {"3104", "Cannot supply privkey without a cert."},

        {"3105", "New profile has been acknowledged.  Error message returned."},

        {"3106", "Your profile has been rejected by {0}."},

        {"3107", "Error encountered, likely due to receipt of an incompatible profile: {0}"},

        {"3108", "Local copy of current status on {0} is not New.  It is {1}.  Cannot send extended fields."},

        {"3109", "Your certificate has expired.  Not accepted."},

        {"3110", "Your Certificate Authority is not on our list of trusted authorities.  "},

        {"3111", "Please obtain a Certificate from one of the following Certificate Authorities:  "},

        {"3112", "No trusted certificates found in B2B.  All incoming certificates will be rejected.  "},

        {"3113", "saveCertChain: certificate chain contains null entry (partnerID={0}"},

        {"3114", "Unable to save certificate chain to database.  "},

        {"3115", "Could not retrieve certificate chain from file system.  "},

        {"3116", "Could not retrieve certificate chain from bytes.  "},

        {"3117", "Unable to encode partner's certificate to bytes"},
        
        {"3118", "Unknown BizDocType {0}"},

        {"3119", "Unknown BizDocAttribute {0}"},

        {"3120", "Profile Exchange: {0} not returned from profile transmission"},

        {"3121", "Error encoding extended fields to XML"},

        {"3122", "Error encoding profile to XML"},

        {"3123", "error sending via HTTP"},

        {"3124", "An unrecognized error was returned from remote server.  Type is {0}"},

        {"3125", "HTTP output does not contain a bizdoc"},

        {"3126", "error encountered decoding result - {0}"},

        {"3127", "result does not contain bytes"},

        {"3128", "result does not contain a body"},

        {"3129", "No status returned by remote server!"},

        {"3130", "Status= {0} [{1}]"},

        {"3131", "Error encoding profile response to XML"},

        {"3132", "Your profile has been rejected."},

        {"3133", "A certificate was found in the B2B Certificate Map without a User.  Map is unusable."},

        {"3134", "Either partnerId or host and port must be supplied."},

        {"3135", "This partner requires you to supply a complete certificate chain. Certificate & CACertificate is missing."},

        {"3136", "This partner requires you to supply a complete certificate chain. Certificate is missing."},

        {"3137", "This partner requires you to supply a complete certificate chain. CACertificate is missing."},

        {"3138", "\n  [Packages sent: "},

        {"3139", "\n  [BizDocTypes sent: "},		
		
        // END LOCALIZE THIS
        {"4001", "Could not delete field group."},
        {"4002", "Error getting {0} for partner {1} validating {2}"},
        {"4003", "Could not add partner profile for {0}."},
        {"4004", "Corporate information"},
        {"4005", "The partner specified (id={0}) has a {1} ID of {2}, but there is no matching IS user account."},
        {"4006", "Attempted to save an extended field value with an unknown field ID (id={0})."},
        {"4007", "Got null extended field at index {0} "},
        {"4008", "Got null or empty extended profile fields"},
        {"4009", "Attempted to save an external ID that has an unknown type (type code={0})."},
        {"4010", "ID Type {0} is not valid. Not found in the Trading Networks database."},
        {"4011", "Attempted to save a contact that has an unknown type (type code={0})."},
        {"4012", "Cannot delete a standard field"},
        {"4013", "Partner (id={0}) has no {1} ID. Cannot add certificate to IS Certificate Map."},
        {"4014", "{0} not a valid Group ID.  Must be greater than {1}."},
        {"4015", "Port must be a positive integer"},
        {"4016", "Could not decode bizdoc"},
        {"4017", "Could not add {0}. A {0} with an ID of {1} already exists."},
        {"4018", "A profile already exists for the host of this Trading Network. Turn off the SELF setting on the corporate component of the profile and save it again."},
        {"4019", "Could not validate profile: received null bizdoc"},
        {"4020", "No '{0}' element found in bizdoc"},
        {"4021", "Cannot set extended fields."},
        {"4022", "Preferred Protocol must be one of the following values: {0}; {1}; {2}; {3}; {4}; {5}; {6}; {7}. "},
        {"4023", "Unable to retrieve profile from webMethods Partner Connect for user {0}."},
        {"4024", "Cannot access profile store."},
        {"4025", "Preferred delivery method"},
        {"4026", "You are using webMethods Trading Partners. To be able to add more partner profiles, please upgrade to webMethods Trading Networks."},
        {"4027", "Could not retrieve {0} using {1}"},
        {"4028", "An error occurred while retrieving company logos."},
        {"4029", "Importing a profile for {0} (id={1}), which is marked as \"My Enterprise\", but it has different ID than the existing My Enterprise profile for this Trading Network. Cannot change the identity of the My Enterprise profile.  Process terminated."},
        {"4030", "Could not get profile for user (username={0})."},
        {"4031", "{0} is required if any of the following is supplied: Certificate, CA Certificate or Private key."},
        {"4032", "Extended fields cannot have a column name."},
        {"4033", "Extended fields cannot have a table name."},
        {"4034", "Partner status can only be ''Active'' or ''Inactive'' when adding a new profile."},
        {"4035", "Corporation is invalid: no partnerID."},
        {"4036", "Attempted to save a binary object that has an unknown type (type code={0})."},
        {"4037", "Could not add Field Group {0}."},
        {"4038", "Added partner profile for {0}."},
        {"4039", "Could not get {0} for partner (partnerID={1})."},
        {"unused         0040", ""},
        {"4041", "Cannot delete the External ID,there has to be at least one external ID"},
        {"4042", "The value for profile field {0} is not one of the valid values."},
        {"4043", "null"},
        {"4044", "Standard fields must have a column name."},
        {"4045", "Could not update {0}."},
        {"4046", "A profile already exists in the database with the supplied PartnerID ({0})."},
        {"4047", "{0} cannot be null."},
        {"4048", "Could not get profile for partner (id={0})"},
        {"4049", "webMethods Trading Partners is restricted to the creation of one profile in addition to your own."},
        {"4050", "Could not upgrade your profile. Please contact webMethods Customer Service."},
        {"4051", "At least 1 field has been defined for this group.  Cannot delete."},
        {"4052", "{0} standard field type: element {1} in FieldGroup array"},
        {"4053", "Could not delete {0} ({1}={2})."},
        {"4054", "Cannot set valid values for a standard field"},
        {"4055", "Upgrade to webMethods Trading Networks is complete.  You may now add an unlimited number of partner profiles."},
        {"4056", "Errors encountered validating profile/profile fields"},
        {"4057", "Deleted Integration Server account for {0}."},
        {"4058", "Another partner profile with the name \"{0}\" already exists.  Cannot have duplicate partner names.  Please enter a different name."},
        {"4059", "{0} is required."},
        {"4060", "You must add a profile for your enterprise before you can upgrade to webMethods Trading Networks.  Please create a profile for your enterprise."},
        {"4061", ""},
        {"4062", "Cannot undelete a standard field"},
        {"4063", ""},
        {"4064", "{0}, no change made on server"},
        {"4065", "An error was encountered deleting a partner''s profile (partnerID={0})."},
        {"4066", "Could not get host profile."},
        {"4067", "Could not get {0} attempting profile standard fields validation"},
        {"4068", "{0} is required."},
        {"4069", "Standard fields must have a table name."},
        {"4070", ""},
        {"4071", "Could not cast {0} to {1} validating {2}"},
        {"4072", "Error initializing ProfileStore"},
        {"4073", "Could not set binary object for partner (id={0})."},
        {"4074", "Company Logo is missing from the PartnerBinary table in the Trading Networks database.  Unable to retrieve Profile Summaries."},
        {"4075", "Could not get Extended Field template (group={0})."},
        {"4076", "Invalid group specified."},
        {"4077", "{0} must be specified for partner {1}"},
        {"4078", "Datatype cannot be null."},
        {"4079", "Your webmethods Trading Networks server is restricted to the creation of {0} profiles in addition to your own."},
        {"4080", "Attempted to set the datatype of a field to an unrecognized value: {0}."},
        {"4081", "Extended field: {0}"},
        {"4082", "Binary type not found in the Trading Networks database: {0}."},
        {"4083", "Could not change {0} Type {1}."},
        {"4084", "Standard fields cannot have a set of extended valid values"},
        {"4085", "The specified delivery data (id={0}) does not exist in the database.  Cannot delete."},
        {"4086", "Standard fields cannot have an extended default value"},
        {"4087", "The value for {0} must be a String."},
        {"4088", "A {0} ID of {1} already exists in the database. External IDs must be unique."},
        {"4089", "Could not get internal ID for partner (id={0}, typeCode={1}, typeDesc={2})."},
        {"4090", "Fields must have a datatype"},
        {"4091", "Could not get profile summaries."},
        {"4092", "{0} cannot be null. {1} not {2}."},
        {"4093", "{0} must be equal or greater than {1}"},
        {"4094", "You are already using webMethods Trading Networks. No upgrade is necessary."},
        {"4095", "Status may be changed to {0} only if current status is {1} Current status is {2}."},
        {"4096", "Could not get {0}."},
        {"4097", ""},
        {"4098", "Error getting null ProfileFieldMetaData or null ProfileFieldMetaData hash key in validating profile standard fields"},
        {"4099", "Status was not changed to {0} because the profile has the following errors {1}"},
        {"4100", "Cannot set Column Name for an extended field"},
        {"4101", "At least one {0} is required."},
        {"4102", "Cannot set Table Name for an extended field"},
        {"4103", ""},
        {"4104", ""},
        {"4105", "Could not add {0} Type {1}."},
        {"4106", "Could not get profile summary (partnerID={0})."},
        {"4107", "An error occurred while retrieving polling frequencies."},
        {"4108", "Could not delete External Partner ID (internal PartnerID={0})."},
        {"4109", "Got null profile field metadata for extended field at index {0}"},
        {"4110", "Could not undelete profile for partner (id={0})."},
        {"4111", "Corporate information must be specified for this partner."},
        {"4112", ""},
        {"4113", "Attempted to save a field definition for an unknown group (group id={0})."},
        {"4114", "Could not get profile summary (username={0})."},
        {"4115", "Profile has errors.  Saved with a status of {0}."},
        {"4116", "Could not add external ID data for partner (id={1})."},
        {"4117", "webMethods Trading Networks requires a special license key.  Please contact webMethods to get a Trading Networks key.  Until you do so, you will be limited to the creation of one profile in addition to your own.  "},
        {"4118", "Profile status may only be changed to {0} or {1}."},
        {"4119", "A profile already exists for your enterprise. It may not show in console if in deleted status. Cannot download it from webMethods Partner Connect."},
        {"4120", "Could not change partner''s status."},
        {"4121", "{0} {1} delivery data already exists in the database for this partner."},
        {"4122", "Extended fields must have a name."},
        {"4123", "Problem initializing Profile services."},
        {"4124", "Cannot set default value for a standard field."},
        {"4125", "Could not retrieve extended fields."},
        {"4126", "Standard fields cannot be marked as deleted"},
        {"4127", "Unknown"},
        {"4128", "E-mail"},
        {"4129", "Following errors occurred during updating profile"},
        {"4130", "Cannot delete preferred delivery method"},
        {"4131", "Could not delete {0} Type {1}."},
        {"4132", "Could not update corporation."},
        {"4133", "Could not update addresses."},
        {"4134", ""},
        {"4135", ""},
        {"4136", "Could not delete connection ({1}={2})."},
        {"4137", ""},
        {"4138", "Could not update external IDs."},
        {"4139", ""},
        {"4140", ""},
        {"4141", "Could not get binary object for partner (partnerID={1})."},
        {"4142", "\"extID\" is required."},
        {"4143", "Either idTypeCode or idTypeDesc must be supplied (idTypeCode={0}, idTypeDesc={1})."},
        {"4144", "partnerID is required."},
        {"4145", "Could not get external ID for partner (partnerID={0})."},
        {"4146", "Error encountered updating binary object in the database (partnerID={0})."},
        {"4147", "{0} must be supplied."},
        {"4148", "A status of {0} is not one of the permitted values."},
        {"4149", "Error encountered changing partner status."},
        {"4150", ""},
        {"4151", "A profile is required."},
        {"4152", "Error encountered adding profile to the database."},
        {"4153", "Error encountered adding contacts to the database."},
        {"4154", ""},
        {"4155", "Error encountered adding destinations to the database."},
        {"4156", "Error encountered adding IDs to the database."},
        {"4157", "Error encountered adding addresses to the database."},
        {"4158", "Error encountered adding binary objects to the database."},
        {"4159", "Supplied certificate already in IS certificate map. Replacing it."},
        {"4160", "{0} cannot be null."},
        {"4161", "Error encountered deleting profile from the database."},
        {"4162", "Error encountered undeleting profile from the database."},
        {"4163", "Error encountered deleting contact (contactID={0}, partnerID={1})."},
        {"4164", "Error encountered deleting address (addressID={0}, partnerID={1})."},
        {"4165", "Error encountered deleting destination (destID={0})."},
        {"4166", "Error encountered deleting external id (id={0})."},
        {"4167", "Error encountered retrieving extended fields."},
        {"4168", "Error encountered adding extended field {0} to the database (partnerID={1})."},
        {"4169", "Error encountered updating extended fields."},
        {"4170", "Error encountered retrieving contact {0} (partnerID={1})."},
        {"4171", "Error encountered retrieving binary type {0} (partnerID={1})."},
        {"4172", "Invalid binary type: {0}."},
        {"4173", "A connection was requested for an unknown partner (partnerID={0})."},
        {"4174", "Delivery method is {0}.  Can only create contexts for HTTP or HTTPS destinations."},
        {"4175", "Error encountered connecting to partner's server."},
        {"4176", "Created {0} context for {1}:{2}, user={3}."},
        {"4177", "{0} contacts deleted with ContactID {1}."},
        {"4178", "{0} addresses deleted with AddressID {1}."},
        {"4179", "{0} connections deleted with ID {1}."},
        {"4180", "{0} Address {1}: {2}."},
        {"4181", "constant must start with FLD_[TBL]_"},
        {"4182", "bad constant results in non or multiple fields"},
        {"4183", "{0} Contact {1}: {2}"},
        {"4184", "RetryFactor cannot be zero"},
        {"4185", "Corporation {0}: {1}"},
		{"4186", "{0} Delivery {1}: {2}"},
		{"4187", "External Field: {0} has errors. Error = {1}"},
		{"4188", "Is a required External Field"},
		{"4189", "Field value must be of data type java.lang.String"},
		{"4190", "Invalid value selected"},
		{"4191", "{0} External ID {1}: {2}"},
		{"4192", "Could not retrieve ID Types from database"},
		{"4193", "Could not retrieve IDType Descriptions from database"},
		{"4194", "A database error occurred while adding an ID Type."},
		{"4195", "A database error occurred while changing an ID Type."},
		{"4196", "A database error occurred while deleting an External ID Type."},
		{"4197", "Could not retrieve Contact Types from database"},
		{"4198", "A database error occurred while adding a Contact Type."},
		{"4199", "A database error occurred while changing a Contact Type."},
		{"4200", "A database error occurred while deleting a Contact Type."},
		{"4201", "Could not retrieve Binary Types from database"},
		{"4202", "Could not retrieve Field Groups from database"},
		{"4203", "A database error occurred while adding a Field Group."},
		{"4204", "A database error occurred while changing a Field Group."},
		{"4205", "A database error occurred while deleting a Field Group."},
		{"4206", "Error initializing Profile Dictionary."},
		{"4207", "pfmd cannot be null."},
		{"4208", "A problem was encountered updating the field defintion."},
		{"4209", "Cannot add a standard field definition. Set Extended to true before saving this definition."},
		{"4210", "A problem was encountered adding the field defintion."},
		{"4211", "Error retrieving profile"},
		{"4212", "Could not retrieve profile from database using external ID"},
		{"4213", "Could not retrieve Profile Summaries from database"},
		{"4214", "Could not retrieve profile summary from database (partnerID={0})"},
		{"4215", "Could not retrieve profile summary from database (user={0})"},
		{"4216", "Could not retrieve Custom Fields from database"},
		{"4217", ""},
		{"4218", "Could not retrieve internal ID from database using PartnerIDID ({0})."},
		{"4219", "Could not retrieve internal ID from database using DestinationID ({0})."},
		{"4220", "Error retrieving {0} external ID for {1}."},
		{"4221", "Could not retrieve IDType from database using PartnerIDID ({0})."},
		{"4222", "Could not update profile."},
		{"4223", "Corporation can not be null."},
		{"4224", "Could not update Corporation."},
		{"4225", "Contacts can not be null."},
		{"4226", "At least one Contact is required."},
		{"4227", "Could not update Contacts."},
		{"4228", "Address can not be null."},
		{"4229", "At least one Address is required."},
		{"4230", "Could not update Addresses."},
		{"4231", "Destinations can not be null."},
		{"4232", "At least one Destination is required."},
		{"4233", "Could not update Destinations."},
		{"4234", "IDs can not be null."},
		{"4235", "At least one ID is required."},
		{"4236", "Could not update IDs."},
		{"4237", "A vector of Contacts is required"},
		{"4238", "A vector of Destinations is required"},
		{"4239", "A vector of IDs is required"},
		{"4240", "A vector of Addresses is required"},
		{"4241", "ProfileFieldMetaData unique key"},
		{"4242", "\"addresses\" is empty.  At least one Address must be supplied."},
		{"4243", "\"connections\" is empty.  At least one Destination must be supplied."},
		{"4244", "Could not validate profile extended fields: received null bizdoc"},
        {"4245", "No extended fields found in bizdoc"},
        {"4246", "Could not validate profile standard fields: received null bizdoc"},
        {"4247", "No standard fields found in bizdoc"},
		{"4248", "Upgrade to webMethods Trading Networks is complete.  You may now have up to {0} partner profiles."},
		{"4249", "Unable to validate the profile because the \"PROFVAL_stdFields\" Document Type has been disabled.  Please enable the \"PROFVAL_stdFields\" Document Type."},
		{"4250", "Unable to validate the profile because the \"PROFVAL_Profile\" Document Type has been disabled.  Please enable the \"PROFVAL_Profile\" Document Type."},	
		{"4251", "Unable to validate the extended fields because the \"PROFVAL_extFields\" Document Type has been disabled.  Please enable the \"PROFVAL_extFields\" Document Type."},	
		{"4252", "Attempted to import extended field \"{0}\" for partner ID {1}, but this partner does not exist on your Trading Networks system."},
		{"4253", "Attempted to import extended field \"{0}\" that has an extended profile field ID of {1}, but this extended field is not defined on your Trading Networks system."},
		{"4254", "Error encountered invoking wm.tn.profile:addProfile {0}."},
		{"4255", "The {0} ID is used as the Integration Server account name.  The partner may not have more than one {0} ID."},
		{"4256", "The {0} ID is used as the Integration Server account name.  It may not contain whitespace."},
		{"4257", "Error encountered refreshing ID cache."},
		{"4258", "Could not get external IDs for partner (partnerID={0})."},
		{"4259", "At least one ID must be specified for partner {0}."},
		{"4260", "Could not retrieve Profile Groups from database."},
		{"4261", "{0} trimmed to {1} before processing."},
		{"4262", "profileGroupName can not be null or empty."},
		{"4263", "profileGroupName {0} already exists in database."},
		{"4264", "A database error occurred while adding Profile Group {0}."},
		{"4265", "A database error occurred while changing Profile Group {0}."},
		{"4266", "A database error occurred while deleting Profile Group {0}."},
		{"4267", "A databse error occurred while querying profile information."},
		{"4268", "Querying profile information."},
		{"4269", "{0}"},
		{"4270", "A database error occurred while adding partner {0} to Profile Group {1}."},
		{"4271", "A database error occurred while updating partner {0}'s profile group memberships."},
		{"4272", "."},
		{"4273", "A database error occurred while retrieving partner {0}'s profile group memberships."},
		{"4274", "A database error occurred while deleting partner {0}'s profile group memberships."},
		{"4275", "Error encountered invoking service {0}"},
		{"4276", "{0} can not be null or a 0-length array."},
		{"4277", "fldId can not be null or empty string, extended field query criteria not set."},
		{"4278", "Illegal operation for extended field query (field id = {0}), query criteria not set."},
		{"4279", "External ID {0} value is null or empty, external ID query is not set."},
		{"4280", "External ID type is null or empty for value {0}, external ID query is not set."},
		{"4281", "Attempted to import security data for partner ID {0}, but this partner does not exist on your Trading Networks system."},
		{"4282", "No {0} {1} delivery data exists in the database for this partner.  Cannot update."},
		{"4283", "Could not add contact data for partner (id={1})."},
		{"4284", "Could not add address data for partner (id={1})."},
		{"4285", "Could not add delivery data for partner (id={1})."},
		{"4286", "Could not add external ID data for partner (id={1})."},
        {"4287", "Could not delete profile group {0}, it is still in use."},
        {"4288", "Deleted profile group {0} from database."},
        {"4289", "Database error in adding partner {0} to profile groups. Import operation aborted."},
        {"4290", "Cannot import partner profile(s) without My Enterprise profile."},
        {"4291", "SQLException encountered in ProfileStore.addPartnerCertificate()."},
        {"4292", "EXMLException encountered in ProfileStore.addPartnerCertificate()."},
        {"4293", "SQLException encountered in ProfileStore.getPartnerIDForCertificate()."},
        {"4294", "EXMLException encountered in ProfileStore.getPartnerIDForCertificate()."},
        {"4295", "Cannot deliver to My Enterprise. The supplied partnerID ({0}) is the partnerID of the My Enterprise profile.  Please supply a different partnerID."},
        {"4296", "A deleted partner profile with the name \"{0}\" already exists.  Cannot have duplicate partner names.  Please enter a different name."},
        {"4297", "Importing a profile for {0} (id={1}), which is marked as \"My Enterprise\".  A \"My Enterprise\" profile already exists for this Trading Network. If you want to update it, use the Force option.  Process terminated."},
        {"4298", "A deleted profile with the name \"{0}\" already exists.  Unable to recreate a deleted profile."},
        {"4299", "Could not get Users for partner (partnerID={0})."},
        {"4300", "Could not get partners for user (username={0})."},
        {"4301", "Could not add users data for partner (id={1})."},
        {"4302", "Could not delete users data for partner (id={1})."},
        {"4303", "Attempted to import a field definition \"{0}\" that uses a field group {1}, but this field group is not defined on your Trading Networks system."},
        {"4304", "Attempted to import a profile \"{0}\" that uses a contact type {1}, but this Contact Type is not defined on your Trading Networks system."},
        {"4305", "Attempted to import a profile \"{0}\" that uses an external id type {1}, but this external id type is not defined on your Trading Networks system."},
        {"4306", "Attempted to import a profile \"{0}\" that uses a profile group {1}, but this profile group is not defined on your Trading Networks system."},
        {"4307", "Corporation Name cannot be null \"{0}\" that uses a profile group {1}, but this profile group is not defined on your Trading Networks system."},
        {"4308", "Could not get Corporation for partner (id={0})"},
        {"4309", "Could not validate the EXTERNAL ID with (idType={0}) and (externalID={1})"},
        {"4310", "Error encountered while getting the External IDs associated with partner with (partnerID={0})"},
        {"4311", "Following errors occurred during updating externalID"},
        {"4312","ID not added as the (externalIDType={0}) given is not a valid one."},
        {"4313","The partner specified (partnerID={0}) doesnot exist in the trading networks. Give a correct one."},
        {"4314","ID not added as the (externalIDType={0}) given already exists."},
        {"4315","Error encountered while registering for EDI IDTypes."},
        {"4316","Error encountered while getting registered EDI IDTypes."},
        {"4317","Error encountered while cleaning up registered EDI IDTypes."},
        {"4318","Error encountered while getting the Internal ID of the Enterprise profile."},
        {"4319","Error encountered while getting the Internal Identifier for the environment."},
        {"4320","\"deliveryInfo\" is empty.  At least one Destination must be supplied."},
        {"4321","\"DestinationID\" is empty.  At least one DestinationID must be supplied."},
        {"4322","Error encountered while adding the (externalIDType={0})."},
        {"4323","Service Signature given (Service Signature ={0}) is invalid. Give a valid one."},
        {"4324","Error encountered while extracting Registered delivery Services."},
        {"4325","Cannot set extended field {0} for partnerID {1}."},
        {"4326","Could not add user mapping for partnerID {0} and User {1}."},
		{"4327","Either one of the inputs of simpleQuery or queryInput is mandatory for querying the profile."},
		{"4328","Error encountered while executing Profile Query"},
		{"4329","My Enterprise Profile with specified (partnerID={0}) cannot be deleted."},
        {"4330","Please specify either a Role or a Rule. Either one of them is mandatory."},
        {"4331","Please specify both profileID and routing correctly. Either one or both of them is null or empty."},
        {"4332","Please specify correct value for routing field. Mandatory values for it are true and false."},
        {"4333","Routing of documents successfully turned ({0}) for the (partnerID={1})."},
        {"4334","Error encountered while adding DLS artifacts with name ({0})."},
        {"4335","Error encountered during the operation on ({0})."},
        {"4336","Error encountered while querying on DLS Rules."},
		{"4337","Pipeline for modifying the Rules and RuleRoleInfo shouldn't be null."},
		{"4338","Either of the Rules or RoleRoleInfo shouldn't be present."},
		{"4339","Error while Rule Addition/Modification, as a Rule already exists with the name ({0})."},
		{"4340","Error while Role Addition/Modification, as a Role already exists with the name ({0})."},
		{"4341","Please specify either Permission or ProfileID. Both of them are either null or empty. Either one of them is mandatory."},
		{"4342","Please specify Permission. Either it is null or empty. Its a mandatory field."},
		{"4343","Error encountered while during operation on Functional Privileges."},
		{"4344","Error encountered while querying for Functional Privileges."},
		{"4345","Please specify either Add or Remove. Both of them are either null or empty. Either one of them is mandatory."},
		{"4346","Access denied, as the User \"{0}\" does not have the permission to {1} {2}."},
		{"4347","Access denied, as the User \"{0}\" does not have the permission to view {1}."},
		{"4348","Access denied, as the User \"{0}\" does not have the privilege to {1} {2}."},
		{"4349","Access denied, as the User \"{0}\" does not have the privilege to view {1}."},
		{"4350","changed to"},
		{"4351","inserted"},
		{"4352","deleted"},
		{"4353","updated"},
		{"4354","Created New Permission \"{0}\"."},
		{"4355","Contains all Profiles."},
		{"4356","Contains all Self Profiles."},
		{"4357","Contains the following Profiles: "},
		{"4358","Contains the following Profile Groups: "},
		{"4359","Role \"{0}\" is granted the following General Funcational Permissions: "},
		{"4360","Change made on \"{0}\" by user \"{1}\""},
		{"4361","Deleted Permission \"{0}\"."},
		{"4362","Contains the following Transactions: "},
		{"4363","Removed All Profiles from Permission"},
		{"4364","Added All Profiles to Permission"},
		{"4365","Removed Self Profiles from Permission"},
		{"4366","Added Self Profiles to Permission"},
		{"4367","Removed the following Profiles from Permission: "},
		{"4368","Added the following Profiles to Permission: "},
		{"4369","Removed the following Profile Groups from Permission: "},
		{"4370","Added the following Profile Groups to Permission: "},
		{"4371","Contains all Transactions."},
		{"4372","Removed the following Document Types  from Permission: "},
		{"4373","Added the following Document Types  to Permission: "},
		{"4374","Removed All Document Types from Permission."},
		{"4375","Added All Document Types to Permission."},
		{"4376","Modified Permission \"{0}\"."},
		{"4377","Modified Permitted Roles for General Functional Permission: "},
		{"4378","The General Functional Permission \"{0}\" was given to the following roles: "},
		{"4379","The General Functional Permission \"{0}\" was removed from to the following roles: "},
		{"4380","Error encountered while inserting Rule details, as Rule ID \"{0}\" is not associated."},
		{"4381","External ID of Type {0}"},
		{"4382","Exception Occured"},
		{"4383","add"},
		{"4384","edit"},
		{"4385","delete"},
		{"4386","remove"},
		{"4387","manage"},
		{"4388","register"},
		{"4389","query for"},
		{"4390","association with Partner removed."},
		{"4391","association with Partner removed for partner "},
		{"4392","view"},
		{"4393", "Access Denied.  User \"{0}\" does not have permission to query expired certificates."},
		{"4394","Modified RuleName to \"{0}\"."},
		{"4395","Modified RoleName to \"{0}\"."},
		{"4396","Added new permission for the Role \"{0}\":\"{1}\""},
		{"4397","Removed permission for the Role \"{0}\":\"{1}\""},
		{"4398","Modified Permission Associations for Role \"{0}\" associated with Rule \"{1}\"."},
		{"4399","Error encountered while getting list of permissions for the user \"{0}\"."},
		{"4400","Error encountered while profile \"{0}\" association with  DataSet \"{1}\"."},
		{"4401","Error encountered while profile \"{0}\" disassociation with  DataSet \"{1}\"."},
		{"4402","Disassociation of profile \"{0}\" from DataSet \"{1}\" is disallowed. \nDissassociation would have made profile disappear from your profile list."},
		{"4403","Field Groups"},
		{"4404","Could not create delivery service {0}. A delivery service named {0} already exists."},
		{"4405","The WmTN Property file {0} does not exist"},
		{"4406","The WmTN Property file {0} is read only"},
		{"4407","Delivery Service"},
		{"4408","Contains all ProcessingRules."},
		{"4409","Contains all Transactions."},
		{"4410","Contains the following Processing Rules: "},
		{"4411","Added All Processing Rules to Permission."},
		{"4412","Removed All Processing Rules from Permission."},
		{"4413","Added the following Processing Rule  to Permission: "},
		{"4414","Removed the following Processing Rules  from Permission: "},
		{"4415","IS DocType signature (ISDocType ={0}) is invalid. Provide a valid IS DocType signature."},
		{"4416", "Cannot add extended field definition. Extended field with name \"{0}\" already exists."},
		{"4417", "Cannot update extended field definition. Extended field with name \"{0}\" already exists."},
		{"4418", "manage"},
		{"4419", " TN data (export - import)"},
		{"4420", " (Standard Field)"},
		{"4421", " (Extended Field)"},
		{"4422", "A problem was encountered deleting the field defintion."}, 		
		{"4429","Importing a profile for {0} (id={1}), which is marked as \"My Enterprise\", but it has different ID than the existing My Enterprise profile for this Trading Network. Cannot change the identity of the My Enterprise profile."},
		{"4430","Importing a profile for {0} (id={1}), which is marked as \"My Enterprise\".  A \"My Enterprise\" profile already exists for this Trading Network. If you want to update it, use the Force option."},
		{"4431","Error encountered while adding DLS artifacts with name {0}. The permissions for role {1} is null or empty. "},	
		{"4432","Error encountered while adding DLS artifacts with name {0}. The role name is null or empty. "},	
		{"4433","Error encountered while adding DLS artifacts with name {0}. The partner with name {1} is referenced in DLS data, but this partner does not exist on your Trading Networks system."},	
		{"4434","Error encountered while adding DLS artifacts with name {0}. The document type with name {1} is referenced in DLS data, but this document type does not exist on your Trading Networks system."},	
		{"4435","Error encountered while adding DLS artifacts with name {0}. The processing rule with name {1} is referenced in DLS data, but this processing rule does not exist on your Trading Networks system."},	
		{"4436","A deleted profile with the same internal id already exists.  Unable to recreate a deleted profile."},		
		{"4437","Profile Group description was not updated as the description doesnot contain any value."},	
		{"4438","An error was encountered while updating substatus ({0}) for partner''s profile (partnerID={1})."},	
		{"4439","An error was encountered while updating substatus ({0}) for partner''s profile (partnerID={1}). One of the value is null."},	
		{"4440","An error was encountered while updating substatus for partner profiles."},	
		{"4441","Template fields must have a name."},	
		{"4442","Fields must have a type"},	
		{"4443","Attempted to set the type of a field to an unrecognized value: {0}."},	
		{"4444","An error was encountered while getting the SMTP Server URL."},	
		{"4445","An error was encountered while saving the SMTP Server URL."},	
		{"4446","An invitation with this name already exists: {0}."},	
		{"4447","Invitation name cannot be null or empty."},	
		{"4448","Invitation status cannot be null or empty."},	
		{"4449","The value specified for invitation status is invalid."},	
		{"4450","From Email cannot be null or empty."},	
		{"4451","The e-mail body cannot be null or empty."},	
		{"4452","Invitation expiry date cannot be null."},	
		{"4453","Invitation send date is in the past."},	
		{"4454","Invitation expiry date is in the past."},	
		{"4455","Invitation expiry date is before e-mail send date."},	
		{"4456","An exception occurred while inserting invitation (ID = \"{0}\", Name = \"{1}\")."},	
		{"4457","An exception occurred while updating invitation (ID = \"{0}\", Name = \"{1}\")."},	
		{"4458","An exception occurred while viewing invitation (ID = \"{0}\")."},	
		{"4459","An exception occurred while deleting invitation (ID = \"{0}\")."},	
		{"4460","Invitation"},	
		{"4461","Profile has errors."},	
		{"4462","Saved with a status of {0}."},
		{"4463","Questionnaire Templates"},
		{"4464","Attempt to import extended field \"{0}\" associated with the fieldgroup \"{1}\" failed. The extended field \"{0}\" associated with the fieldgroup \"{1}\" is not defined on your Trading Networks system."},			
		{"4465","the submitted questionnaire data."},
		{"4466","The approvalStatus field must be either Approved, Rejected or Resent."},
		{"4467","Administering Partner Onboarding"},
		{"4468","The invitation with id \"{0}\" does not exist."},
		{"4471","Partner Delivery Suspended"},
		{"4472","Partner Delivery Unsuspended"},
		{"4500","A database error occurred while deleting a Binary Type."},
		{"5001","This document type ({0}) is missing one or both of its signature queries (Signature and SignedBody).  Signing cannot proceed."},
		{"5002","The signing service for this document ({0}) generated an error. The original error was {1}."},
		{"5003","Signing Failed"},
		{"5004","Missing Signature Query(s)"},
		{"5005","Base-64 encoding the signed body for this document failed to produce a value.  The signed body (before encoding) was {0}."},
		{"5006","Encoding Error"},
		{"5007","An error prevented fetching certificate info for the sender of this document."},
		{"5008","Error fetching cert info"},
		{"5009","Query Failed"},
		{"5010","No private key information was available for the sender of this document.  {0}"},
		{"5011","No Private Key"},
		{"5012","Applying the {1} query to this document failed.  The error: {2}"},
		{"5013","Query Error"},
		{"5014","The signature query for doctype {0} identified the {1} node as the target of the signature, but this node is missing in this document.  Signing cannot proceed."},
		{"5015","Missing Document Node"},
		{"5016","Invoking {2} to sign {1}"},
		{"5017","No cert chains are available for the sender of this document. {0}"},
		{"5018","No Cert Chain"},
		{"5019","Cannot sign documents from UNKNOWN sender"},
		{"5020","Sender Unknown"},
		{"5021","This doctype ({0}) has no signing service defined.  Signing cannot continue."},
		{"5022","No Signing Service"},
		{"5023","The signed body query for doctype {0} ({1}) failed to produce a value.  Signing cannot proceed."},
		{"5024","The signature query for doctype {0} ({1}) failed to identify a node to insert the signature into.  Signing cannot proceed."},
		{"5025","The signature query for doctype {0} identified the {1} node as the target of the signature, but this node is not unique in this document.  Signing cannot proceed."},
		{"5026","Ambiguous Document Node"},
		{"5027","No signing service for doctype {0}"},
		{"5028","The signing service for this document ({1}) executed successfully in {2,number} ms."},
		{"5029","Signing Succeeded"},
		{"5030","Trading Networks will not sign documents originating from the Unknown partner.  Signing fails."},
		{"5031","The signed body query for this document type ({0}) failed to produce a value.  Signing the document fails.  The query was {1}."},
		// Begin TPA messages
		{"6001","Cannot persist a TPA"},
		{"6002","Cannot retrieve a TPA"},
		{"6003","Warning"},
		{"6004","Error"},
		{"6005","Warning"},
		{"6006","Cannot delete a TPA with status=\"agreed\""},
		{"6007","Cannot delete a TPA"},
		{"6008","Cannot update a TPA that has status=\"agreed\""},
		{"6009","Cannot update a TPA"},
		{"6010","Cannot get a TPA lock"},
		{"6011","Cannot update controlNumber for a TPA"},
		{"6012","Cannot update controlNumber"},
		{"6013","Cannot update controlNumber"},
		{"6014","Cannot update tpaData when status=\"agreed\" and dataStatus=\"immutable\""},
		{"6015","Cannot update tpaData"},
		{"6016","Cannot update controlNumber"},
		{"6017","Cannot update tpaData"},
		{"6018","Cannot get the next controlNumber for a TPA"},
		{"6019","A TPA that matches senderID, receiverID and agreementID does not exists"},
		{"6020","Cannot change status for a TPA"},
		{"6021","A TPA that matches senderID, receiverID and agreementID does not exists"},
		{"6022","Missing senderID, or receiverID, or agreementID or initService"},
		{"6023","Cannot invoke initService"},
		{"6024","No initial value created for tpaData"},
		{"6025","Query TPA exception"},
		{"6026","Cannot get all TPAs"},
		{"6027","Cannot import TPA"},
		{"6028","Missing data schema"},
		{"6029","Missing TPA data"},
		{"6030","Cannot invoke validation service"},
		{"6031","Missing {0}"},
		{"6032","A TPA that matches senderID, receiverID and agreementID already exists"},
		{"6033","A TPA that matches senderID, receiverID and agreementID does not exist"},
		{"6034","controlNumber cannot not be null"},
		{"6035","tpaData cannot not be null"},
		{"6036","Cannot update tpaData when dataStatus=\"immutable\""},
		{"6037","Cannot update controlNumber"},
		{"6038","There are more than one TPA that matches senderID, receiverID and agreementID"},
		{"6039","Cannot serialize tpaData"},
		{"6040","Cannot de-serialize tpaData"},
		{"6041","New controlNumber is not an integer"},
		{"6042","A TPA with the supplied ID ({0}) does not exist."},
		{"6043","If \"tpaID\" is not supplied, then \"senderID\", \"receiverID\" and \"agreementID\" must be supplied."},
		{"6044","Attempted to import a TPA for Sender {0}, but the sender''s profile is not defined on your Trading Networks system."},
		{"6045","Attempted to import a TPA for Receiver {0}, but the receiver''s profile is not defined on your Trading Networks system."},
		{"6046","Warning: Imported TPA for Sender {0} uses Sender Id {1} but, the target system uses Sender Id {2}. The sender id of the TPA is mapped."},
		{"6047","Warning: Imported TPA for Receiver {0} uses Receiver Id {1} but, the target system uses Receiver Id {2}. The receiver id of the TPA is mapped."},
		{"6048","A Archive Scheduled Service with the supplied ID ({0}) does not exist."},
		{"6049","If \"Archive Svc ID\" is not supplied, then \"senderID\", \"receiverID\" and \"name\" must be supplied."},
		{"6050","Attempted to import a Archive Scheduled Service for Sender {0}, but the sender''s profile is not defined on your Trading Networks system."},
		{"6051","Attempted to import a Archive Scheduled Service for Receiver {0}, but the receiver''s profile is not defined on your Trading Networks system."},
		{"6052","Warning: Imported Archive Scheduled Service for Sender {0} uses Sender Id {1} but, the target system uses Sender Id {2}. The sender id of the archiveSvc is mapped."},
		{"6053","Warning: Imported Archive Scheduled Service for Receiver {0} uses Receiver Id {1} but, the target system uses Receiver Id {2}. The receiver id of the archiveSvc is mapped."},
		{"6054","Attempted to import a Archive Scheduled Service for docType {0}, but the docType is not defined on your Trading Networks system."},
		{"6055","Warning: Imported Archive Scheduled Service for docType {0} uses docTypeId {1} but, the target system uses docTypeId {2}. The docTypeId of the archiveSvc is mapped."},
		{"6056","Access denied. User \"{0}\" does not have the permission to {1} {2}, for Sender \"{3}\" and Receiver \"{4}\"."},
		{"6057","Access denied. User \"{0}\" does not have the permission to view {1}."},
		{"6058", "create"},
		{"6059", "Trading Partner Agreement"},
		{"6060", "edit"},
		{"6061", "view"},
		{"6062", "delete"},
		{"6063", "change status"},
		{"6064", "Unknown"},
		// End TPA
        {"7001", "XML doctype {0}: no validation schema defined"},
        {"7002", "Document type {0} has no validation service defined.  Validation fails."},
        {"7003", "No Validation Service"},
        {"7004", "{0}: {1}"},
        {"7005", "Doctype {0}: no validation svc. defined; validation skipped"},
        {"7006", "The validation service {1} returned with no errors.  Validation succeeds."},
        {"7007", "Validation Successful"},
        {"7008", "Validating {1} with schema {2}"},
        {"7009", "Validating {1} with {2}"},
        {"7010", "The doctype for this document ({0}) does not have a validation schema defined; validation fails."},
        {"7011", "No Validation Schema"},
        {"7012", "The validation service for this XML document, {0}, could not be successfully invoked.  The original exception message is: {1}"},
        {"7013", "The validation service used for this document ({0}) failed with the following exception message: {1}"},
        {"7014", "Validation Service Failed"},
        {"7015", "XML validation failed: does not apply to non-XML documents."},
        {"7016", "XML validation failed: no document content available"},
        {"7017", "The validation service, {0} aborted processing of this document.  The message was {1}."},
        {"7018", "Flat file validation failed: no document content available"},
        {"7019", "Flat file validation failed.  Document type is not \"flat file\"."},
        {"7020", "Flat file validation failed: no document content available"},
        {"7021", "Flat file validation failed.  Document type \"{0}\" has no parsing schema."},
        {"7022", "Validation error"},
        {"7023", "Validation error: {0}"},
        
        {"9001", "Please supply the required value."},
        {"9002", "If your partner''s version is newer, please upgrade your copy of Trading Networks.  If your version is newer, please ask your partner to upgrade."},
        {"9003", "Please send your profile, then send the business document definitions again."},
        {"9004", "Please change the processing rule to persist the document for future profile exchanges."},
        {"9005", "Please supply both values or neither value."},
        {"9006", "Enter the Primary HTTP fields on the Profile Delivery tab."},
        {"9007", "Ask the Administrator to set the ''watt.security.cert.wmChainVerifier.trustByDefault'' property as appropriate."},
        {"9008", "You must enable your profile before participating in profile exchange."},
        {"9009", "Please supply one of these values."},
        {"9010", "To be able to add more profiles, please upgrade to webMethods Trading Networks."},
        {"9011", "Please supply the required value."},
        {"9012", "Use wm.tn.dictionary:getFieldGroups to retrieve a list of valid groups."},
        {"9013", "Please supply a valid Datatype."},
        {"9014", "To be able to add more profiles, please contact webMethods to upgrade your server."},
        {"9015", "Please supply one of the required values."},
        {"9016", "Please supply a valid operation."},
        {"9017", "Please supply a valid value."},
        {"9018", "Please supply a valid ID type."},
        {"9019", "Supply an XML document."},
        {"9020", "Supply a flat file document."},
        {"9021", "Specify a parsing schema for the document type."},
        {"8001", "Error encountered while inserting profile for corporation {0}. Please see error log for more details, contact your Administrator."},
        {"8002", "Error encountered while updating extended fields for corporation {0}.Please see error log for more details, contact your Administrator."},
        {"8003", "Error encountered while updating profile for corporation {0}. Please see error log for more details, contact your Administrator."},
        {"8004", "Error encountered while uploading details of partner to be onboarded. Please see error log for more details, contact your Administrator."},
        {"8005", "Please supply valid value for field \"{0}\", supplied value \"{1}\" is invalid."},
        {"8006", "Successfully added profile for corporation \"{0}\"."},
        {"8007", "Successfully updated Profile for corporation \"{0}\"."},
        {"8008", "Retrieving all questionaire templates"},
        {"8009", "Retrieving questionaire templates by name"},
        {"8010", "Updating group"},
        {"8011", "Group"},
        {"8012", "Retrieving a Group by ID/Name"},
        {"8013", "Error encountered while downloading sample csv file. Please see error log for more details, contact your Administrator."},
        {"8050", "A template field with this name already exists: {0}."},
        {"8051", "TemplateField"},
        {"8052", "An exception occurred while inserting template field (ID = \"{0}\", Name = \"{1}\")."},
        {"8053", "An exception occurred while updating template field (ID = \"{0}\", Name = \"{1}\")."},
        {"8054", "An exception occurred while inserting template group (ID = \"{0}\", Name = \"{1}\")."},
        {"8055", "A group with this name already exists: {0}."},
        {"8056", "An exception occurred while fetching template fields for group(ID = \"{0}\", Name = \"{1}\")."},
        {"8057", "A template with this name already exists: {0}."},
        {"8058", "Template"},
        {"8059", "The invitation has expired. Contact your administrator."}, 		
        {"8060", "The invitation is disabled now. Contact your administrator."}, 	
        {"8061", "An exception occurred while querying templates."},
        {"8130", "Onboarded new partner"},
        {"8131", "The partner {0} is onboarded with the following deatails, Email ID:{1} \n{2}"},
        {"8132", "Created new questionnaire template"},
        {"8133", "The questionnaire template {0} created successfully, It includes the following groups:\n{1}"},
        {"8134", "Updated questionnaire template"},
        {"8135", "The questionnaire template {0} updated successfully, It includes the following groups:\n{1}"},
        {"8136", "Sent the new email invitation"},
        {"8137", "The onboarding email invitation sent to {0} with {1}"},
        {"8236", "Requested resubmission by partner"},
        {"8237", "Response from {0} for questionnaire {1} needs to be resubmitted. An email has been sent to the partner"},
        {"8138", " which will expire on:{0}"},
        {"8139", " The reminder schedule for the invitation is as follows: {0}"},
        {"8146", "Sending the new email invitation failed."},
        {"8140", "Submitted the questionnaire response"},
        {"8141", "The questionnaire response: {0} is submitted by {1}"},
        {"8142", "Partner information approved"},
        {"8143", "Response from {0} for questionnaire {1} is approved"},
        {"8144", "Partner information rejected"},
        {"8145", "Response from {0} for questionnaire {1} is rejected"}
    };
}
