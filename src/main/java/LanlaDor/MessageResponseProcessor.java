/*
 * Holds the settings and the collected transfer data used to process a message response. Typed
 * setters and the string-named property dispatcher both write to one MessageConfig. Body bytes and
 * headers accumulate in a TransferStore and are read back only through properties. The HTTP status
 * code, the CRLF flag, the expected version and the response file live in fields that only
 * property reaches. Status notifications go to the handler given at construction when that handler
 * is a StatusListener.
 */
package LanlaDor;

import java.util.Vector;

public class MessageResponseProcessor extends PropertyComponent {

    private int sequenceNumber = 0;
    private int revision = 1;
    /**
     * Defaults to 200; read and written as HTTPStatusCode.
     */
    private int statusCode = 200;
    private TransferStore transferStore = null;
    /**
     * Reported in encoded form by the MessageDigest property; nothing in this class assigns it
     * again.
     */
    private byte[] digestInput = MessageResponseProcessor.DEFAULT_DIGEST;
    private StatusListener listener = null;
    private MessageConfig messageConfig = null;
    /**
     * Stored and reported only through NormalizeCRLF.
     */
    private boolean normalizeCrlf = false;
    private int expectedVersion = 0;
    /**
     * Empty by default; set through responseToFile.
     */
    private String responseFile = "";
    private boolean disposed = false;

    public MessageResponseProcessor(Object handler, Object owner) {
        super(owner);
        transferStore = new TransferStore();
        messageConfig = new MessageConfig(owner);
        // Any other handler is ignored, which leaves notifications as no-ops.
        if (handler instanceof StatusListener) {
            this.listener = (StatusListener) handler;
        }
    }

    public String getSignatureAlgorithm() {
        // Translates the configured algorithm into its name.
        return AlgorithmNames.nameOf(messageConfig.getAlgorithm());
    }

    public void setContentId(String _contentId) throws MessageException {
        // This setter and every setter through setVariant hand the value straight to
        // messageConfig. Validation and any MessageException come from there.
        messageConfig.setContentId(_contentId);
    }

    public void setMessageDigest(String _digest) throws MessageException {
        messageConfig.setMessageDigest(_digest);
    }

    public void setSignatureAlgorithm(String _signatureAlgorithm)
            throws MessageException {
        // Same setting as a set of the SignatureAlgorithm property.
        messageConfig.setSignatureAlgorithm(_signatureAlgorithm);
    }

    public void setTransactionId(String _transactionId) throws MessageException {
        // Same setting as the TransactionId property.
        messageConfig.setTransactionId(_transactionId);
    }

    public void setGlobalProcessCode(String _globalProcessCode) throws MessageException {
        // Same setting as the GlobalProcessCode property.
        messageConfig.setGlobalProcessCode(_globalProcessCode);
    }

    public void setFromPartner(String _fromPartner) throws MessageException {
        messageConfig.setFromPartner(_fromPartner);
    }

    public void setToPartner(String _toPartner) throws MessageException {
        messageConfig.setToPartner(_toPartner);
    }

    public void setTransactionCode(String _transactionCode) throws MessageException {
        // Same setting as the TransactionCode property.
        messageConfig.setTransactionCode(_transactionCode);
    }

    public void setRecipientId(String _recipientId) throws MessageException {
        messageConfig.setRecipientId(_recipientId);
    }

    public void setSenderId(String _senderId) throws MessageException {
        messageConfig.setSenderId(_senderId);
    }

    public void setDocumentType(String _documentType) throws MessageException {
        messageConfig.setDocumentType(_documentType);
    }

    public void setReferenceId(String _referenceId) throws MessageException {
        messageConfig.setReferenceId(_referenceId);
    }

    public void setEncryptionEnabled(boolean _encryptionEnabled) throws MessageException {
        messageConfig.setEncryptionEnabled(_encryptionEnabled);
    }

    public void setProfileId(String _profileId) throws MessageException {
        messageConfig.setProfileId(_profileId);
    }

    public void setChannelId(String _channelId) throws MessageException {
        messageConfig.setChannelId(_channelId);
    }

    public void setPrologueAndDtd(boolean _prolog) throws MessageException {
        // Sets the flag that the IncludePrologueAndDTD property reads.
        messageConfig.setIncludePrologueAndDtd(_prolog);
    }

    public void setServiceName(String _serviceName) throws MessageException {
        messageConfig.setServiceName(_serviceName);
    }

    public void setOperationName(String _operationName) throws MessageException {
        messageConfig.setOperationName(_operationName);
    }

    public void setVersionCode(String _versionCode) throws MessageException {
        messageConfig.setVersionCode(_versionCode);
    }

    public void setRequireEncryption(boolean _requireEncryption) throws MessageException {
        // Same flag as the RequireEncryption property.
        messageConfig.setRequireEncryption(_requireEncryption);
    }

    public void setAuthorityName(String _authorityName) throws MessageException {
        messageConfig.setAuthorityName(_authorityName);
    }

    public void setRealm(String _realm) throws MessageException {
        messageConfig.setRealm(_realm);
    }

    public void setEndpoint(String _endpoint) throws MessageException {
        messageConfig.setEndpoint(_endpoint);
    }

    public void setSecondaryKey(String _key) throws MessageException {
        messageConfig.setSecondaryKey(_key);
    }

    public void setSignatureRequired(boolean _signatureRequired)
            throws MessageException {
        // Sets the flag that the RequireSignature property reads.
        messageConfig.setRequireSignature(_signatureRequired);
    }

    public void setResponseCode(String _responseCode) throws MessageException {
        messageConfig.setResponseCode(_responseCode);
    }

    public void setHeaderValue(String _headerValue) throws MessageException {
        messageConfig.setHeaderValue(_headerValue);
    }

    public void setCustomField(String _customField) throws MessageException {
        messageConfig.setCustomField(_customField);
    }

    public void setSchemaName(String _schemaName) throws MessageException {
        messageConfig.setSchemaName(_schemaName);
    }

    public void setNamespace(String _namespace) throws MessageException {
        messageConfig.setNamespace(_namespace);
    }

    public void setPrefix(String _prefix) throws MessageException {
        messageConfig.setPrefix(_prefix);
    }

    public void setRetryCount(int _retryCount) throws MessageException {
        messageConfig.setRetryCount(_retryCount);
    }

    public void setSuffix(String _suffix) throws MessageException {
        messageConfig.setSuffix(_suffix);
    }

    public void setLabel(String _label) throws MessageException {
        messageConfig.setLabel(_label);
    }

    public void setTag(String _tag) throws MessageException {
        messageConfig.setTag(_tag);
    }

    public void setCategory(String _category) throws MessageException {
        messageConfig.setCategory(_category);
    }

    public void setAllowNullValues(boolean _allowNullValues)
            throws MessageException {
        messageConfig.setAllowNullValues(_allowNullValues);
    }

    public void setFormat(String _format) throws MessageException {
        messageConfig.setFormat(_format);
    }

    public void setStyle(String _style) throws MessageException {
        messageConfig.setStyle(_style);
    }

    public void setVariant(String _variant) throws MessageException {
        messageConfig.setVariant(_variant);
    }

    public void appendBody(byte[] _transferData) {
        // Body chunks accumulate in the store, and TransferredData returns them encoded.
        transferStore.appendData(_transferData);
    }

    public void appendHeaders(Vector _headerVector) {
        // Headers accumulate in the store, and TransferredHeaders returns its string form.
        transferStore.appendHeaders(_headerVector);
    }

    public void addHeaderValues(String _headers) {
        Vector _headerVectorValues;
        _headerVectorValues = new Vector();
        // The raw header text is parsed into a fresh vector first, then appended like any other
        // header batch.
        HeaderParser.parse(_headerVectorValues, _headers);
        appendHeaders(_headerVectorValues);
    }

    @Override
    protected String property(PropertyRequest request) throws MessageException {
        // Stays empty for every set request, so a set through a handled name returns an empty
        // string.
        String originalValue = "";
        // Each handled name answers a get with the current value as text and applies a set.
        // Booleans and integers read as their string form, for example true or 200.
        if (request.is("AttachmentOutputPath")) {
            if (request.isGet()) {
                originalValue = messageConfig.getAttachmentOutputPath();
            } else {
                messageConfig.setAttachmentOutputPath(request.getString());
            }
        } else if (request.is("MessageDigest") && request.isGet()) {
            // Only a get reaches this branch. A set of MessageDigest falls through to the base
            // class.
            originalValue = EncodingUtil.encode(digestInput);
        } else if (request.is("SignatureAlgorithm")) {
            if (request.isGet()) {
                originalValue = getSignatureAlgorithm();
            } else {
                messageConfig.setSignatureAlgorithm(request.getString());
            }
        } else if (request.is("NormalizeCRLF")) {
            if (request.isGet()) {
                originalValue = "" + normalizeCrlf;
            } else {
                normalizeCrlf = request.getBoolean();
            }
        } else if (request.is("ContentIdWithBrackets")) {
            if (request.isGet()) {
                originalValue = "" + messageConfig.isContentIdWithBrackets();
            } else {
                messageConfig.setContentIdWithBrackets(request.getBoolean());
            }
        } else if (request.is("IncludePrologueAndDTD")) {
            if (request.isGet()) {
                originalValue = "" + messageConfig.isIncludePrologueAndDtd();
            } else {
                messageConfig.setIncludePrologueAndDtd(request.getBoolean());
            }
        } else if (request.is("TransferredHeaders")) {
            // TransferredHeaders, TransferredData and ParsedServiceHeader ignore sets and return
            // empty without reaching the base class.
            if (request.isGet()) {
                originalValue = transferStore.getHeaders().toString();
            }
        } else if (request.is("TransferredData")) {
            if (request.isGet()) {
                originalValue = EncodingUtil.encode(transferStore.getData());
            }
        } else if (request.is("HTTPStatusCode")) {
            if (request.isGet()) {
                originalValue = "" + statusCode;
            } else {
                statusCode = request.getInt();
            }
        } else if (request.is("GlobalProcessCode")) {
            if (request.isGet()) {
                originalValue = messageConfig.getGlobalProcessCode();
            } else {
                messageConfig.setGlobalProcessCode(request.getString());
            }
        } else if (request.is("FromPartnerClassificationCode")) {
            if (request.isGet()) {
                originalValue = messageConfig.getFromPartnerClassificationCode();
            } else {
                messageConfig.setFromPartnerClassificationCode(request.getString());
            }
        } else if (request.is("ToPartnerClassificationCode")) {
            if (request.isGet()) {
                originalValue = messageConfig.getToPartnerClassificationCode();
            } else {
                messageConfig.setToPartnerClassificationCode(request.getString());
            }
        } else if (request.is("TransactionCode")) {
            if (request.isGet()) {
                originalValue = messageConfig.getTransactionCode();
            } else {
                messageConfig.setTransactionCode(request.getString());
            }
        } else if (request.is("TransactionId")) {
            if (request.isGet()) {
                originalValue = messageConfig.getTransactionId();
            } else {
                messageConfig.setTransactionId(request.getString());
            }
        } else if (request.is("ExpectedVersion")) {
            if (request.isGet()) {
                originalValue = "" + expectedVersion;
            } else {
                expectedVersion = request.getInt();
            }
        } else if (request.is("AllowDifferentContentType")) {
            if (request.isGet()) {
                originalValue = "" + messageConfig.isAllowDifferentContentType();
            } else {
                messageConfig.setAllowDifferentContentType(request.getBoolean());
            }
        } else if (request.is("RequireEncryption")) {
            if (request.isGet()) {
                originalValue = "" + messageConfig.isRequireEncryption();
            } else {
                messageConfig.setRequireEncryption(request.getBoolean());
            }
        } else if (request.is("RequireSignature")) {
            if (request.isGet()) {
                originalValue = "" + messageConfig.isRequireSignature();
            } else {
                messageConfig.setRequireSignature(request.getBoolean());
            }
        } else if (request.is("responseToFile")) {
            if (request.isGet()) {
                originalValue = "" + responseFile;
            } else {
                // Stored from the raw value rather than from the string form.
                responseFile = request.getRawValue();
            }
        } else if (request.is("ParsedServiceHeader")) {
            if (request.isGet()) {
                // Because of the string concatenation, a null parsed header is returned as the
                // text null.
                originalValue = "" + messageConfig.getParsedServiceHeader();
            }
        } else if (request.is("AttachmentFilename") && request.isGet()) {
            // Looks the attachment up by the request's key, and a missing attachment reads as
            // empty. A set of this name falls through to the base class.
            Attachment attachment = (Attachment) messageConfig.getAttachments().get(request.getKey());
            return attachment == null ? "" : attachment.getFileName();
        } else {
            // Unknown names go to the base class.
            return super.property(request);
        }
        return originalValue;
    }

    @Override
    public void notifyListener(int _completion, String _text) {
        // Dropped silently when the constructor received no StatusListener.
        if (listener != null) {
            listener.onStatus(_completion, _text);
        }
    }
}
