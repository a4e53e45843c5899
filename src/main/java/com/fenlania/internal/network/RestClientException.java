package com.fenlania.internal.network;

/**
 * Rest Client exception class
 */
public class RestClientException extends RuntimeException {
    
    private static final long serialVersionUID = -4874870996057408776L;
    private final int mStatus;
    private final String mResponseBody;
    
    /**
     * Produces, for example, "HTTP 404 " followed by the raw body.
     */
    private static String getMessage(CallbackObject callbackObject) {
        return callbackObject != null
                ? "HTTP " + callbackObject.getStatusCode() + ' '
                + callbackObject.getBody()
                : "Response == null";
    }
    
    /**
     * RestClient Exception constructor
     *
     * @param callbackObject object describe error
     */
    public RestClientException(CallbackObject callbackObject) {
        super(getMessage(callbackObject));
        // Status is 0 and the body may be null when the request failed before those were read in
        // CallbackObject.
        this.mStatus = callbackObject != null ? callbackObject.getStatusCode() : 0;
        this.mResponseBody = callbackObject != null ? callbackObject.getBody() : null;
    }
    
    /**
     * Get http status code
     *
     * @return http status code
     */
    public int getStatus() {
        
        return this.mStatus;
    }
    
    /**
     * Get raw message/json
     *
     * @return raw message
     */
    public String getResponseBody() {
        
        return this.mResponseBody;
    }
}
