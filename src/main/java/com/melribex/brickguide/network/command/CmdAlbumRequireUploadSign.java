/*
 * Asks the server synchronously for upload details for one image, given its md5, size and file
 * extension. postDirect blocks on NetCmdExecutor.postDirect and then parses the reply into a
 * ResponseData of Data. Failures are thrown rather than reported. An IOException becomes
 * NetCmdException(-998), a reply that does not parse to a non-null result also gives -998, and a
 * server code other than 1 is thrown as that code. Code 1 returns responseData.data.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdException;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("ALL")
public class CmdAlbumRequireUploadSign extends CmdBase {

    public static final String TAG = "CmdAlbumQueryUser";

    /**
     * imageSize goes through the long overload of nv, so sizes beyond the int range are sent
     * intact.
     */
    public static Data postDirect(NetCmdBasicParams basicParams, String imageMD5, long imageSize, String imageExt) throws NetCmdException {
        List<NameValuePair> pairs = initRequestData(basicParams);

        pairs.add(nv("md5", imageMD5));
        pairs.add(nv("size", imageSize));
        pairs.add(nv("file_ext", imageExt));

        final String requestUrl = UrlGenerator.showRequireUploadSign();

        String strResp;
        try {
            strResp = NetCmdExecutor.postDirect(requestUrl, pairs);
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetCmdException(-998);
        }

        // Starts at null so that a parse exception, which the catch below swallows, falls through
        // to the -998 branch.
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

    /**
     * Payload of a successful reply, filled by fastjson. The keys image_id and server_type are
     * mapped onto camel-case fields.
     */
    public static class Data {
        public int exist;
        public String signature;
        public String operator;
        @JSONField(name = "image_id")
        public int imageId;
        @JSONField(name = "server_type")
        public int serverType;
        public String policy;
    }
}
