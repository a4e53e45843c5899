package com.fenlania.internal.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.util.DevelopmentConfigUtil;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * All SDK requests will be processed through this class
 */
public final class RestClient {
    
    /**
     * Ends with a slash, so relative urls are appended without one. For example, "versions"
     * becomes BASE_URL + "versions".
     */
    private static final String BASE_URL = initBaseUrl();
    private static final RestClient CLIENT = new RestClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mWorking;
    private ArrayList<Request> mRequests;
    private volatile boolean mSleep;
    private ScheduledExecutorService mRequestService;
    
    /**
     * private no arg constructor
     */
    private RestClient() {
        
        // Restores the queue persisted by earlier runs. Null means nothing was stored, including
        // after removeAllRequests.
        mRequests = SharedPreferencesUtil.retrieveObjectForKey("TR Requests Key", ArrayList.class);
        if (mRequests == null) {
            mRequests = new ArrayList<>();
        }
    }
    
    private static String initBaseUrl() {
        String scheme = DevelopmentConfigUtil.getInstance().getProtocol();
        String host = DevelopmentConfigUtil.getInstance().getHost();
        String path = "supply_api";
        String baseUrlTemplate = "%s://%s/%s/";
        String baseUrl = String.format(baseUrlTemplate, scheme, host, path);
        Logger.d("base url - " + baseUrl);
        return baseUrl;
    }
    
    /**
     * @return RestClient object
     */
    public static RestClient getInstance() {
        
        return CLIENT;
    }
    
    /**
     * stop request executor service
     */
    public void pause() {
        
        if (mRequestService != null) {
            // Shutdown lets a tick that is already running finish. Clearing mWorking lets the next
            // resume start a request as soon as that tick is done.
            mRequestService.shutdown();
            mRequestService = null;
            mWorking = false;
        }
    }
    
    /**
     * resume request thread
     */
    public void resume() {
        
        Logger.d(String.format("Rest client resume mWorking = %b", mWorking));
        // Stops any previous executor so only one ticker ever drains the queue.
        pause();
        
        // sendNextRequest is synchronized, so it never overlaps with itself, not even with a tick of
        // an executor that pause shut down. The first tick comes after 1 s, then one every 1 s.
        mRequestService = Executors.newScheduledThreadPool(1);
        
        // submit next request every second
        mRequestService.scheduleAtFixedRate(new Runnable() {
            
            @Override
            public void run() {
                
                Logger.d("Send next request");
                CLIENT.sendNextRequest();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Submit Request object
     *
     * @param request the request object to submit to server
     */
    private void submitRequest(Request request) {
        
        Logger.d("Making request " + request.getName());
        // create request url
        String url = BASE_URL + request.getRelativeUrl();
        // generate request body
        Map<String, String> payload = null;
        try {
            payload = request.encryptedPayload();
        } catch (Exception e) {
            e.printStackTrace();
            // An encryption failure drops the whole queue and sleeps the client. Nothing more is
            // sent until reset() is called.
            removeAllRequests();
            mSleep = true;
            return;
        }
        
        HttpRequest httpRequest;
        
        // select a request type
        if (request.getHttpType() == Request.TRRequestHTTPType.TRRequestHTTPTypeGET) {
            httpRequest = HttpRequest.get(url, payload, true);
        } else {
            httpRequest = HttpRequest.post(url, payload, true);
        }
        httpRequest.followRedirects(true);
        httpRequest.header("Accept-Language", Locale.getDefault().getLanguage());
        // make a request and parse response to callback
        final CallbackObject callbackObject = new CallbackObject(
                request,
                httpRequest
        );
        
        // process and handle the response
        handleResponse(callbackObject);
    }
    
    /**
     * at the end of each request handle the callback
     *
     * @param callbackObject the request executor callback
     */
    private void handleResponse(final CallbackObject callbackObject) {
        
        // Any response with this header, success or failure, sets mSleep. Only "true" (any case)
        // pauses the queue, and any other value resumes it.
        if (callbackObject.getHeaders() != null) {
            List<String> shouldSleep = callbackObject.getHeaders().get("should_sleep");
            if (shouldSleep != null && shouldSleep.size() != 0) {
                mSleep = Boolean.parseBoolean(shouldSleep.get(0));
            }
        }
        if (callbackObject.isSuccess()) {
            if (callbackObject.getRequest().shouldLog()) {
                Logger.d(callbackObject.getRequest().getName() + " Success! Status Code: " + callbackObject
                        .getStatusCode());
            }
            if (callbackObject.getRequest().getCallback() != null) {
                // Post-response callbacks run on the main thread. Otherwise they run on the worker
                // thread that made the call.
                if (callbackObject.getRequest().isPostResponse()) {
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            executeCallback(callbackObject);
                        }
                    });
                } else {
                    executeCallback(callbackObject);
                }
            }
            // Only queued requests are removed. Committed ones were never in the list.
            if (callbackObject.getRequest().canQueue()) {
                removeRequest(callbackObject.getRequest());
            }
        } else {
            handleRequestFailed(callbackObject);
        }
        // allow next request to build up
        mWorking = false;
    }
    
    /**
     * Invoke callback method on client side
     *
     * @param callbackObject the request executor callback
     */
    private void executeCallback(CallbackObject callbackObject) {
        // The response is decrypted here, on whichever thread runs the callback.
        callbackObject.getRequest().getCallback().onCallSuccess(callbackObject.getRequest(),
                callbackObject.getResponseObject());
    }
    
    /**
     * Handle failed request
     *
     * @param callbackObject the request executor callback object
     */
    private void handleRequestFailed(@NonNull final CallbackObject callbackObject) {
        
        Logger.i(String.format(Locale.getDefault(), "Request: %s Code: %d ", callbackObject.getRequest().getClass()
                .getName(), callbackObject.getStatusCode()));
        // print the error if response body not empty
        try {
            Logger.i(callbackObject.getResponseObject() != null ? callbackObject.getResponseObject().getString("error") : "Response object is empty");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The versions request is left at the head of the queue. Since sendNextRequest always
        // takes index 0, it is retried every tick and everything behind it waits.
        if (callbackObject.getRequest().getRelativeUrl().equals("versions")) {
            // the request stays in the queue
            Logger.w("Version call was unsuccessful. All subsequent calls will be put on hold.");
        } else if (callbackObject.getStatusCode() == 401) {
            // if fails at this point there is no point to send any other request
            Logger.e("Unauthorized. Please ensure you are setting a valid API token.");
            // Cleared directly rather than through removeRequest, so non-queue checks are skipped
            // and the empty list is persisted.
            synchronized (mRequests) {
                mRequests.clear();
                SharedPreferencesUtil.storeObject("TR Requests Key", mRequests);
            }
        } else if (callbackObject.getStatusCode() == 404) {
            // route not found
            Logger.d("Route not found.");
            removeRequest(callbackObject.getRequest());
        } else if (callbackObject.getRequest().getRelativeUrl().equals("device_players")) {
            // if fails at this point there is no point to send any other request
            synchronized (mRequests) {
                mRequests.clear();
                SharedPreferencesUtil.storeObject("TR Requests Key", mRequests);
            }
        } else {
            // remove failed request
            removeRequest(callbackObject.getRequest());
        }
        
        if (callbackObject.getRequest().getCallback() != null) {
            // Failure callbacks always go to the main thread, whatever isPostResponse says.
            mHandler.post(new Runnable() {
                
                
                @Override
                public void run() {
                    
                    callbackObject.getRequest().getCallback().onCallFailed(callbackObject.getRequest(), new
                            RestClientException(callbackObject));
                }
            });
        }
        // allow next request to build up
        mWorking = false;
    }
    
    /**
     * Submit next request in the queue to the server
     */
    private synchronized void sendNextRequest() {
        
        try {
            Logger.d(String.format("mSleep = %b,  mRequests.size() = %d, mWorking = %b", mSleep, mRequests.size(),
                    mWorking));
            if (!mSleep) {
                // Only the head request is processed, and only when nothing is in flight. mWorking
                // is set before submitting so the next tick skips. The head is read under the
                // queue's lock, since other threads add to the queue and clear it.
                final Request request;
                synchronized (mRequests) {
                    request = mRequests.size() > 0 && (!mWorking) ? mRequests.get(0) : null;
                }
                if (request != null) {
                    // go to next request
                    Logger.d("mWorking = true");
                    mWorking = true;
                    // force remove old invalid requests
                    if (request.isForceRemoveFromQueue()) {
                        Logger.d("Force remove last request: " + request.getName());
                        removeRequest(request);
                    } else {
                        Logger.d("Submit request");
                        submitRequest(request);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception drops the head request so one bad entry cannot block the queue
            // forever.
            Logger.e(e.getMessage(), e);
            Logger.d("Removing the failed request");
            removeRequest(mRequests.get(0));
        }
    }
    
    /**
     * Submit Request object if cannot queued
     *
     * @param request the request object to submit to server
     */
    public void commitRequest(final Request request) {
        
        // Bypasses the queue, mSleep and mWorking. It runs at once on its own thread and is never
        // persisted.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                CLIENT.submitRequest(request);
            }
        }).start();
    }
    
    /**
     * Request can only be queued
     *
     * @param request the request object to submit to server
     */
    public void addRequest(Request request) {
        
        Logger.d("Adding new request: " + request.getName());
        // The full list is persisted after every change so queued requests survive a restart. The
        // change and its save share the queue's lock with the other threads that change it.
        synchronized (mRequests) {
            mRequests.add(request);
            SharedPreferencesUtil.storeObject("TR Requests Key", mRequests);
        }
    }
    
    /**
     * Remove Request object to queue
     *
     * @param request the request object to remove from the queue
     */
    private void removeRequest(Request request) {
        
        Logger.d("Removing request");
        // Non-queue requests are left in the list, and mWorking is not reset for them.
        if (!request.canQueue()) {
            Logger.e("A non queue request is in the queue");
        } else {
            synchronized (mRequests) {
                mRequests.remove(request);
                mWorking = false;
                Logger.d(String.format(Locale.getDefault(), "Requests Left: %d", mRequests.size()));
                SharedPreferencesUtil.storeObject("TR Requests Key", mRequests);
            }
        }
    }
    
    /**
     * Clear all requests.
     */
    public void removeAllRequests() {
        
        synchronized (mRequests) {
            mRequests.clear();
            // Stores null rather than an empty list. The constructor treats both as an empty queue.
            SharedPreferencesUtil.storeObject("TR Requests Key", null);
        }
    }
    
    /**
     * reset flags
     */
    public void reset() {
        
        // Resumes a client put to sleep by the should_sleep header or by a payload failure.
        mSleep = false;
        Logger.d("mWorking = false");
        mWorking = false;
    }
}
