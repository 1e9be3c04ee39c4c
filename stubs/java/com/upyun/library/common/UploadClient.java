// Stand-in for the UPYUN Android upload SDK (com.upyun.library, not served by any registry here): only
// the members this app calls.
// Uploads go as a plain HTTP multipart POST to the URL the caller gives.
package com.upyun.library.common;

import com.upyun.library.exception.RespException;
import com.upyun.library.listener.UpProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Sends a file with a signed form-upload policy to an upload server.
 */
public class UploadClient {
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * POSTs the file to url as multipart form fields "policy", "authorization" ("UPYUN
     * operator:signature") and "file", reporting progress to listener if it is not null. Returns
     * the answer's body; throws RespException with the status and body when the status is not 2xx.
     */
    public String fromUpLoad2(File file, String url, String policy, String operator,
                              String signature, UpProgressListener listener)
            throws IOException, RespException {
        RequestBody fileBody = RequestBody.create(null, file);
        if (listener != null) {
            fileBody = new ProgressBody(file, listener);
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("policy", policy)
                .addFormDataPart("authorization", "UPYUN " + operator + ":" + signature)
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("x-upyun-api-version", "2")
                .post(body)
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new RespException(response.code(), text);
            }
            return text;
        }
    }

    /**
     * A file body that tells the listener how many bytes have been written.
     */
    private static class ProgressBody extends RequestBody {
        private final File mFile;
        private final UpProgressListener mListener;

        ProgressBody(File file, UpProgressListener listener) {
            mFile = file;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return null;
        }

        @Override
        public long contentLength() {
            return mFile.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            long written = 0;
            try (Source source = Okio.source(mFile)) {
                long read;
                while ((read = source.read(sink.buffer(), 8192)) != -1) {
                    sink.flush();
                    written += read;
                    mListener.onRequestProgress(written, total);
                }
            }
        }
    }
}
