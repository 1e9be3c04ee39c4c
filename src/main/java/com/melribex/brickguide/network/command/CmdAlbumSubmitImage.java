/*
 * Submits an image's details to the server synchronously and returns the id and timestamp from the
 * reply. postDirect copies album id, filename, url, md5, size, width and height from the
 * AlbumImage, adds the device id to the base parameters, and blocks on NetCmdExecutor.postDirect.
 * An IOException, or a reply that does not parse to a non-null result, throws
 * NetCmdException(-998). A server code other than 1 is thrown as that code, and code 1 returns the
 * data.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdException;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("ALL")
public class CmdAlbumSubmitImage extends CmdBase {

    public static final String TAG = "CmdAlbumQueryUser";

    /**
     * albumImage must not be null, because its fields are read before any request is made.
     */
    public static Data postDirect(NetCmdBasicParams basicParams, AlbumImage albumImage, String deviceId) throws NetCmdException {
        List<NameValuePair> pairs = initRequestData(basicParams);

        pairs.add(nv("album_id", albumImage.albumId));
        pairs.add(nv("filename", albumImage.filename));
        pairs.add(nv("url", albumImage.url));
        pairs.add(nv("md5", albumImage.md5));
        pairs.add(nv("size", albumImage.size));
        pairs.add(nv("width", albumImage.width));
        pairs.add(nv("height", albumImage.height));
        pairs.add(nv("device_id", deviceId));

        final String requestUrl = UrlGenerator.showSubmitImage();

        String strResp;
        try {
            strResp = NetCmdExecutor.postDirect(requestUrl, pairs);
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetCmdException(-998);
        }

        // Starting at null lets a parse exception, which the catch swallows, fall into the -998
        // branch below.
        ResponseData<Data> responseData = null;
        try {
            responseData = JSON.parseObject(strResp, new TypeReference<ResponseData<Data>>() {});
        } catch (Exception e) {

        }

        if (responseData == null) {
            throw new NetCmdException(-998);
        } else if (responseData.code != 1) {
            throw new NetCmdException(responseData.code);
        } else {
            return responseData.data;
        }
    }

    public interface OnPostDoneListener {
        void onDone(Data data);
        void onFailed(int code);
    }

    /**
     * Reply payload, with id and timestamp filled by fastjson from keys of the same names.
     */
    public static class Data {
        public int id;
        public long timestamp;
    }
}
