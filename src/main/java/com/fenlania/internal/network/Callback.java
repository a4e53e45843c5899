package com.fenlania.internal.network;

import com.fenlania.internal.network.request.Request;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Serializable because requests, which hold their callback, are persisted with the RestClient
 * queue.
 */
public interface Callback extends Serializable {

    /**
     * The request was executed successfully
     * @param request the request object
     * @param response the response object
     */
    void onCallSuccess(Request request, JSONObject response);

    /**
     *
     *  The request was failed for some reason
     * @param request the request object
     * @param throwable the exception
     */
    void onCallFailed(Request request, Throwable throwable);
}
