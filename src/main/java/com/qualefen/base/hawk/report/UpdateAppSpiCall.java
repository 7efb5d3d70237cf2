/*
 * Posts one settings request as a JSON body and returns the parsed JSON reply, or null on any
 * failure. invoke builds the body from a SettingsRequest and adds an HmacMD5 digest of its three
 * fields under "secret". It then sets an Accept header on the base class's POST request, sends the
 * body, and reads the status code and body. Only statuses 200 to 203 count as success; any other
 * status, a reply that is not a JSON object, or any thrown exception gives null.
 */
package com.qualefen.base.hawk.report;

import com.qualefen.base.network.HttpMethod;
import com.qualefen.base.network.HttpRequest;
import com.qualefen.base.network.HttpRequestFactory;
import com.qualefen.base.report.AbstractSpiCall;
import com.qualefen.base.util.CommonUtils;
import com.qualefen.base.util.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppSpiCall extends AbstractSpiCall {

    public UpdateAppSpiCall(String url, HttpRequestFactory requestFactory){
        super(url, requestFactory, HttpMethod.POST);
    }

    public JSONObject invoke(SettingsRequest requestData){
        JSONObject toReturn = null;
        HttpRequest httpRequest = null;
        try{
            JSONObject queryParams = getQueryParamsFor(requestData);
            httpRequest = applyHeadersTo(getHttpRequest());
            httpRequest = applyJsonBodyTo(httpRequest, queryParams);
            toReturn = handleResponse(httpRequest);
            // When handleResponse returns null, toString throws NullPointerException here, and the
            // catch below turns that into the same null result.
            Logger.d(toReturn.toString());
        } catch (Exception e){
            toReturn = null;
        }
        return toReturn;
    }

    private HttpRequest applyHeadersTo(HttpRequest request){
        applyNonNullHeader(request, "Accept", "application/json");
        return request;
    }

    private void applyNonNullHeader(HttpRequest request, String key, String value){
        if(value != null){
            request.header(key, value);
        }
    }

    private JSONObject getQueryParamsFor(SettingsRequest requestData){
        JSONObject queryParams = new JSONObject();
        try{
            // A null requestData throws NullPointerException rather than JSONException, so it
            // escapes this catch and invoke returns null. With org.json, putting a null field
            // value removes the key.
            queryParams.put("corp_id", requestData.corp_id);
            queryParams.put("app_package", requestData.app_package);
            queryParams.put("app_version", requestData.app_version);
        } catch (JSONException e){}

        // If any MAC step throws, the exception is swallowed and the body is sent without a
        // "secret" key.
        try{
            final Mac mac = Mac.getInstance("HmacMD5");
            final String key = "YOUR_HMAC_KEY";
            final SecretKeySpec sk = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
            mac.init(sk);
            // The MAC input is the three fields joined with no separator. For example, corp_id
            // "c1", package "p" and version "2" give the bytes of "c1p2". A null field is appended
            // as the text "null".
            final byte[] result = mac.doFinal((requestData.corp_id + requestData.app_package + requestData.app_version).getBytes());

            queryParams.put("secret", CommonUtils.hexify(result));
        } catch (Exception e){}

        Logger.d(queryParams.toString());
        return queryParams;
    }

    private HttpRequest applyJsonBodyTo(HttpRequest request, JSONObject queryParams){
        request.send(queryParams.toString());
        return request;
    }

    private JSONObject handleResponse(HttpRequest httpRequest){
        final int statusCode = httpRequest.code();

        final JSONObject toReturn;
        if(requestWasSuccessful(statusCode)){
            toReturn = getJsonObjectFrom(httpRequest.body());
        } else {
            Logger.d("Failed to retrieve settings from " + getUrl());
            toReturn = null;
        }
        return toReturn;
    }

    private boolean requestWasSuccessful(int httpStatusCode){
        // Only 200, 201, 202 and 203 pass. A 204 or any 3xx status is treated as failure and
        // yields null.
        return httpStatusCode == 200
                || httpStatusCode == 201
                || httpStatusCode == 202
                || httpStatusCode == 203;
    }

    private JSONObject getJsonObjectFrom(String httpRequestBody){
        try{
            return new JSONObject(httpRequestBody);
        } catch (Exception exception){
            Logger.d("Failed to parse settings JSON from " + getUrl(), exception);
            Logger.d("Settings response " + httpRequestBody);
            return null;
        }
    }
}
