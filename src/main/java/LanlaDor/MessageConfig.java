/*
 * Keeps a message's settings in one name-keyed map: each setter stores its value under a fixed
 * name, and the getters read it back through two helpers. Text getters give "" for a setting never
 * set, flag getters give false unless the stored value is Boolean.TRUE, and getAlgorithm gives 0
 * when unset. The attachments map is created once and handed out live, so callers add and remove
 * attachments on it directly.
 */
package LanlaDor;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a message, kept by name, and its attachments by key.
 */
public class MessageConfig {

    /**
     * Values are String, Boolean or Integer; each name is written by one setter only, so the type
     * under a name is fixed by that setter and the matching reader depends on it.
     */
    private final Map<String, Object> settings = new HashMap<>();
    /**
     * Keyed by attachment key; getAttachments returns this map itself, not a copy.
     */
    private final Map<String, Attachment> attachments = new HashMap<>();

    public MessageConfig(Object owner) {
    }

    /**
     * An unset name and a name stored as null both read as "", since HashMap.get gives null for
     * either; any other value gives its toString text, e.g. a stored Boolean true reads "true".
     */
    private String text(String name) {
        Object value = settings.get(name);
        return value == null ? "" : value.toString();
    }

    /**
     * Only a stored Boolean.TRUE counts: an unset name, null, or any other object such as the
     * String "true" reads false.
     */
    private boolean flag(String name) {
        return Boolean.TRUE.equals(settings.get(name));
    }

    public void setContentId(String value) {
        settings.put("ContentId", value);
    }

    public void setMessageDigest(String value) {
        settings.put("MessageDigest", value);
    }

    /**
     * Null is stored as given, and getTransactionId then reads it back as "".
     */
    public void setTransactionId(String value) {
        settings.put("TransactionId", value);
    }

    public String getTransactionId() {
        return text("TransactionId");
    }

    public void setGlobalProcessCode(String value) {
        settings.put("GlobalProcessCode", value);
    }

    public String getGlobalProcessCode() {
        return text("GlobalProcessCode");
    }

    public void setFromPartner(String value) {
        settings.put("FromPartner", value);
    }

    public void setToPartner(String value) {
        settings.put("ToPartner", value);
    }

    public void setTransactionCode(String value) {
        settings.put("TransactionCode", value);
    }

    public String getTransactionCode() {
        return text("TransactionCode");
    }

    public void setRecipientId(String value) {
        settings.put("RecipientId", value);
    }

    public void setSenderId(String value) {
        settings.put("SenderId", value);
    }

    public void setDocumentType(String value) {
        settings.put("DocumentType", value);
    }

    public void setReferenceId(String value) {
        settings.put("ReferenceId", value);
    }

    public void setProfileId(String value) {
        settings.put("ProfileId", value);
    }

    public void setChannelId(String value) {
        settings.put("ChannelId", value);
    }

    public void setServiceName(String value) {
        settings.put("ServiceName", value);
    }

    public void setOperationName(String value) {
        settings.put("OperationName", value);
    }

    public void setVersionCode(String value) {
        settings.put("VersionCode", value);
    }

    public void setAuthorityName(String value) {
        settings.put("AuthorityName", value);
    }

    public void setRealm(String value) {
        settings.put("Realm", value);
    }

    public void setEndpoint(String value) {
        settings.put("Endpoint", value);
    }

    public void setSecondaryKey(String value) {
        settings.put("SecondaryKey", value);
    }

    public void setResponseCode(String value) {
        settings.put("ResponseCode", value);
    }

    public void setHeaderValue(String value) {
        settings.put("HeaderValue", value);
    }

    public void setCustomField(String value) {
        settings.put("CustomField", value);
    }

    public void setSchemaName(String value) {
        settings.put("SchemaName", value);
    }

    public void setNamespace(String value) {
        settings.put("Namespace", value);
    }

    public void setPrefix(String value) {
        settings.put("Prefix", value);
    }

    public void setSuffix(String value) {
        settings.put("Suffix", value);
    }

    public void setLabel(String value) {
        settings.put("Label", value);
    }

    public void setTag(String value) {
        settings.put("Tag", value);
    }

    public void setCategory(String value) {
        settings.put("Category", value);
    }

    public void setFormat(String value) {
        settings.put("Format", value);
    }

    public void setStyle(String value) {
        settings.put("Style", value);
    }

    public void setVariant(String value) {
        settings.put("Variant", value);
    }

    public void setAttachmentOutputPath(String value) {
        settings.put("AttachmentOutputPath", value);
    }

    /**
     * Empty text, not null, when no path was set, so callers test for "" rather than null.
     */
    public String getAttachmentOutputPath() {
        return text("AttachmentOutputPath");
    }

    public void setFromPartnerClassificationCode(String value) {
        settings.put("FromPartnerClassificationCode", value);
    }

    public String getFromPartnerClassificationCode() {
        return text("FromPartnerClassificationCode");
    }

    public void setToPartnerClassificationCode(String value) {
        settings.put("ToPartnerClassificationCode", value);
    }

    public String getToPartnerClassificationCode() {
        return text("ToPartnerClassificationCode");
    }

    public void setEncryptionEnabled(boolean value) {
        settings.put("EncryptionEnabled", value);
    }

    public void setIncludePrologueAndDtd(boolean value) {
        settings.put("IncludePrologueAndDtd", value);
    }

    /**
     * False until setIncludePrologueAndDtd(true) has been called.
     */
    public boolean isIncludePrologueAndDtd() {
        return flag("IncludePrologueAndDtd");
    }

    public void setRequireEncryption(boolean value) {
        settings.put("RequireEncryption", value);
    }

    /**
     * Setting false and never setting look the same to this reader; both give false.
     */
    public boolean isRequireEncryption() {
        return flag("RequireEncryption");
    }

    public void setRequireSignature(boolean value) {
        settings.put("RequireSignature", value);
    }

    public boolean isRequireSignature() {
        return flag("RequireSignature");
    }

    public void setAllowNullValues(boolean value) {
        settings.put("AllowNullValues", value);
    }

    public void setContentIdWithBrackets(boolean value) {
        settings.put("ContentIdWithBrackets", value);
    }

    public boolean isContentIdWithBrackets() {
        return flag("ContentIdWithBrackets");
    }

    public void setAllowDifferentContentType(boolean value) {
        settings.put("AllowDifferentContentType", value);
    }

    public boolean isAllowDifferentContentType() {
        return flag("AllowDifferentContentType");
    }

    public void setRetryCount(int value) {
        settings.put("RetryCount", value);
    }

    /** Takes the algorithm's name; getAlgorithm gives its code (AlgorithmNames). */
    public void setSignatureAlgorithm(String name) throws MessageException {
        // The name goes through AlgorithmNames.codeOf first; if that throws MessageException
        // nothing is stored, so any earlier algorithm code stays in place.
        settings.put("SignatureAlgorithm", AlgorithmNames.codeOf(name));
    }

    public int getAlgorithm() {
        // Unboxes the stored code; 0 when setSignatureAlgorithm has never stored one.
        return (Integer) settings.getOrDefault("SignatureAlgorithm", 0);
    }

    /** The service header of a received message; "" until one is parsed. */
    public String getParsedServiceHeader() {
        return text("ParsedServiceHeader");
    }

    public Map<String, Attachment> getAttachments() {
        // Changes made through the returned map are what every later read sees.
        return attachments;
    }
}
