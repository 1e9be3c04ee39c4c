/*
 * Sends HTTP requests with OkHttp and hands the response body text back to a callback. postAsync
 * sends a POST, as multipart form data when file parts are given and as a URL-encoded form
 * otherwise. getAsync sends a GET with the pairs as query parameters, and postDirect posts a form
 * and blocks for the answer. The async paths report an IOException as status -998 and any received
 * body as status 1, whatever the HTTP code. Each request uses a fresh client from getOkHttpClient.
 */
package com.melribex.brickguide.network;

import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetCmdExecutor {
    private static final String TAG = "NetCmdExecutor";

    public static void postAsync( String url, List<NameValuePair> nameValuePairs, final NetCmdSuccessHandler onSuccess, final NetCmdFailedHandler onFailed ) {
        postAsync(url, nameValuePairs, null, onSuccess, onFailed);
    }

    public static void postAsync( String url, List<NameValuePair> nameValuePairs, List<NameFilePart> nameFileParts, final NetCmdSuccessHandler onSuccess, final NetCmdFailedHandler onFailed ) {
        // Adapts the two single-purpose handlers to one NetCmdResponseHandler; either may be null,
        // and that outcome is then dropped.
        postAsync(url, nameValuePairs, nameFileParts, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (onSuccess != null)
                    onSuccess.onSuccess(statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onFailed != null)
                    onFailed.onFailed(statusCode, error);
            }
        });
    }

    public static void postAsync( String url, List<NameValuePair> nameValuePairs, NetCmdResponseHandler responseHandler ) {
        postAsync(url, nameValuePairs, null, responseHandler);
    }

    /**
     * Adds every pair as given, with no null filtering; a null list yields an empty form.
     */
    static RequestBody buildFormBody(List<NameValuePair> nameValuePairs) {
        RequestBody requestBody ;

        FormBody.Builder builder = new FormBody.Builder();
        if (nameValuePairs != null) {
            for (NameValuePair nameValuePair : nameValuePairs) {
                builder.add(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
        requestBody = builder.build();
        return requestBody;
    }

    static RequestBody buildMultiBody(List<NameValuePair> nameValuePairs, List<NameFilePart> nameFileParts){
        return null;
    }

    public static void postAsync( String url, List<NameValuePair> nameValuePairs, List<NameFilePart> nameFileParts, final NetCmdResponseHandler responseHandler )
    {
        Log.i(TAG, "postAsync url:" + url);
        OkHttpClient okHttpClient = getOkHttpClient();
        if (okHttpClient == null)
            return;

        RequestBody requestBody;
        // Multipart is chosen only for a non-null, non-empty file list; for example, two pairs
        // plus one file part give three form-data parts, with the file last.
        if ( nameFileParts != null && nameFileParts.size() != 0 ) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            if ( nameValuePairs != null ) {
                for( NameValuePair nameValuePair : nameValuePairs ) {
                    builder.addFormDataPart( nameValuePair.getName(), nameValuePair.getValue() );
                }
            }
            for( NameFilePart nameFilePart : nameFileParts ) {
                // The file's bytes are read when the request is written rather than here, so the
                // file must still exist when the call runs.
                builder.addFormDataPart( nameFilePart.name, nameFilePart.filename, RequestBody.create(MediaType.parse(nameFilePart.mediaType), nameFilePart.file));
            }
            requestBody = builder.build();
        }else {
            FormBody.Builder builder = new FormBody.Builder();
            if ( nameValuePairs != null ) {
                for( NameValuePair nameValuePair : nameValuePairs ) {
                    // Pairs with a null name or value are skipped; for example, [(email, a),
                    // (nickname, null)] sends only email=a.
                    if ( nameValuePair.getName() != null && nameValuePair.getValue() != null )
                        builder.add( nameValuePair.getName(), nameValuePair.getValue() );
                }
            }
            requestBody = builder.build();
        }
        // enqueue returns at once; the callbacks below run later on an OkHttp background thread,
        // so handlers must not touch UI objects directly.
        okHttpClient.newCall(new Request.Builder().url(url).post(requestBody).build()).enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e ) {
                Log.i(TAG, String.format("Request Failed, Url: %s", call.request().url()));
                Log.i(TAG, String.format("Request Failed, Exception: %s", e.toString()));
                // Every IOException is reported with the fixed code -998 rather than an HTTP
                // status.
                if (responseHandler != null)
                    responseHandler.onFailure(-998, e);
            }
            @Override
            public void onResponse( Call call, Response response ) throws IOException {
                Log.i(TAG, String.format("Request executed, Url: %s", call.request().url()));
                Log.i(TAG, String.format("HTTP status code: %s", response.code()));
                // With no body the call ends here, and neither handler method runs.
                if (response.body() == null) {
                    Log.i(TAG, "Response is null");
                    return;
                }
                // string() reads the whole body into memory and closes it, so it can be called
                // only once.
                String bodyString = response.body().string();
                Log.i(TAG, String.format("Response: %s", bodyString));
                // Status 1 is passed for any response with a body, so error pages with non-2xx
                // codes also reach onSuccess.
                if (responseHandler != null)
                    responseHandler.onSuccess(1, bodyString);
            }
        });
    }

    /**
     * execute an asynchronous request by GET method
     * @param url request url parameters
     * @param nameValuePairs name value pairs of parameters
     * @param responseHandler callback handler for response
     */
    public static void getAsync( String url, List<NameValuePair> nameValuePairs, final NetCmdResponseHandler responseHandler)
    {
        Log.i(TAG, "getAsync url:" + url);
        Log.i(TAG, String.format( "Data: %s", nameValuePairs ));

        OkHttpClient okHttpClient = getOkHttpClient();
        if (okHttpClient == null)
            return;

        // Stays null if the URL cannot be parsed, and the method then returns without calling the
        // handler.
        HttpUrl.Builder urlBuilder = null;
        try {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null) {
                urlBuilder = httpUrl.newBuilder();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if ( urlBuilder == null )
            return;

        if ( nameValuePairs != null ) {
            for( NameValuePair nameValuePair : nameValuePairs ) {
                // addQueryParameter encodes and appends, so a URL already holding ?x=1 plus the
                // pair (page, 2) becomes ?x=1&page=2.
                if ( nameValuePair.getName() != null && nameValuePair.getValue() != null )
                    urlBuilder.addQueryParameter( nameValuePair.getName(), nameValuePair.getValue() );
            }
        }
        okHttpClient.newCall(new Request.Builder().url(urlBuilder.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, String.format("Request Failed, Url: %s", call.request().url()));
                Log.i(TAG, String.format("Request Failed, Exception: %s", e.toString()));
                if (responseHandler != null)
                    responseHandler.onFailure(-998, e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, String.format("Request executed, Url: %s", call.request().url()));
                Log.i(TAG, String.format("HTTP status code: %s", response.code()));
                if (response.body() == null) {
                    Log.i(TAG, "Response is null");
                    return;
                }
                String bodyString = response.body().string();
                Log.i(TAG, String.format("Response: %s", bodyString));
                if (responseHandler != null)
                    responseHandler.onSuccess(1, bodyString);
            }
        });
    }

    /**
     * 实际请求操作
     * @param url 请求url
     * @param nameValuePairs name value pairs of parameters
     */
    public static String postDirect( String url, List<NameValuePair> nameValuePairs ) throws IOException
    {
        Log.i(TAG, "postDirect url:" + url);

        OkHttpClient okHttpClient = getOkHttpClient();
        if (okHttpClient == null)
            return null;

        FormBody.Builder builder = new FormBody.Builder();
        if ( nameValuePairs != null ) {
            for( NameValuePair nameValuePair : nameValuePairs ) {
                // Every pair is added as given, with no null filtering.
                builder.add( nameValuePair.getName(), nameValuePair.getValue() );
            }
        }
        RequestBody requestBody = builder.build();
        // Blocks the calling thread until the response arrives, so it must not run on Android's
        // main thread; network errors surface as the thrown IOException.
        Response response = okHttpClient.newCall(new Request.Builder().url(url).post(requestBody).build()).execute();
        if (response.body() == null) {
            Log.i(TAG, "postDirect: response is null" );
            return null;
        }

        // Returns the raw body text for any HTTP status; the status code itself is not reported.
        return response.body().string();
    }

    /**
     * Builds a new client on each call, so requests do not share a connection pool; read, connect
     * and write each time out after 100 seconds.
     */
    public static OkHttpClient getOkHttpClient() {
        // platform default certificate and hostname verification
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.readTimeout(100, TimeUnit.SECONDS);
        builder.connectTimeout(100, TimeUnit.SECONDS);
        builder.writeTimeout(100, TimeUnit.SECONDS);

        return builder.build();
    }
}
