/*
 * Builds every server URL the app uses from one lazily created instance whose base strings decide
 * which environment requests go to. The static route methods append a fixed path to the query base
 * urlBase. The image, model and PDF helpers build paths under the download base or the
 * cloud-server base, and most of them pass the result through UrlHelper.webpUrl. init() resets the
 * two main bases to the production constants and then swaps in the test or VM pair chosen by
 * debugMode, so setVmHost must run before setDebugMode or init to take effect. Each call reads the
 * instance's fields at that moment, so a base change affects only URLs built afterwards.
 */
package com.melribex.brickguide.network;

import android.util.Log;

import com.melribex.brickguide.entity.Minifig;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.util.MD5Utils;

import java.util.Locale;

public class UrlGenerator {
    public static final String TAG = "UrlGenerator";

    /**
     * Production query base, restored by every init(). It has no trailing slash, so init appends
     * one, and querySystem() then yields this value plus "/query/query_system".
     */
    public static final String QUERY_URL_CN = "https://www.service-host.example/server";
    /**
     * Production download base; it already ends with "/", so init leaves it unchanged.
     */
    public static final String DOWNLOAD_URL_CN = "http://files.service-host.example/legoguide/server/uploads/";

    /**
     * Path segments placed right after urlCloudServerBase by the image and model helpers; each
     * ends with "/" so the file name or folder can follow directly.
     */
    public static final String PRODUCT_IMAGE_PATH = "images/product/";
    public static final String MODEL_PATH = "bgm/";
    public static final String MODEL_MOC_PATH = "moc/";
    public static final String PDF_IMAGE_PATH = "pdfs/preview/";
    public static final String SELLER_PATH = "seller/";

    /**
     * Created on the first getInstance() call and then reused; every static builder reads its
     * fields through it.
     */
    private static UrlGenerator _instance = null;

    /**
     * The two bases the route and download builders read. init() overwrites both, so values from
     * setUrlDownload or setUrlBase last only until the next init() or setDebugMode().
     */
    String urlDownload = DOWNLOAD_URL_CN;
    String urlBase = QUERY_URL_CN;
    /**
     * init() never touches this base, so debug mode does not redirect model, part, PDF, seller or
     * minifig images. Its trailing "/" is what the format strings below rely on, since they put a
     * path segment directly after it.
     */
    String urlCloudServerBase = "http://files.service-host.example/legoguide/server/";
    /**
     * Only exposed through its getter and setter; no URL builder in this class reads it.
     */
    String urlBrickShowBase = "http://gallery.service-host.example";

		/**
		 * Pair copied into urlDownload and urlBase by init() when debugMode is 1.
		 */
		String urlDownloadTest = "http://test.service-host.example:50080/server/uploads/";
		String urlBaseTest = "http://test.service-host.example:50080/server/";
    /**
     * Pair copied in by init() when debugMode is 2; setVmHost replaces both, and upyunFormUpload
     * reads urlBaseVM directly.
     */
    String urlDownloadVM = "http://192.168.253.1/uploads/";
    String urlBaseVM = "http://192.168.253.1/";

    /**
     * Points debug mode 2 at the given host ("host" or "host:port") instead of the fixed address.
     * An empty value keeps the fixed address. Takes effect at the next init().
     */
    public void setVmHost(String host) {
        // Returning early on null or empty input leaves the previous VM pair in place.
        if (host == null || host.isEmpty())
            return;
        urlDownloadVM = "http://" + host + "/uploads/";
        // Ends with "/", so init's slash normalization adds nothing.
        urlBaseVM = "http://" + host + "/";
    }

    /**
     * The field initializers have already run at this point, so debugMode is 0 and the instance
     * starts on the production pair.
     */
    private UrlGenerator() {
        init();
    }

    public static UrlGenerator getInstance() {
        if (_instance == null)
            _instance = new UrlGenerator();
        return _instance;
    }


    // 0 - normal
    // 1 - test
    // 2 - virtual machine
    int debugMode = 0;
    public int getDebugMode() {
        return debugMode;
    }
    /**
     * Re-running init() switches the bases at once. A value other than 0, 1 or 2 falls to the
     * default branch and behaves like 0, while getDebugMode still returns the stored value.
     */
    public void setDebugMode(int debugMode) {
        Log.i(TAG, String.format("setDebugMode: %d", debugMode));
        this.debugMode = debugMode;
        init();
    }

    public void init() {
        // Resetting to production first means that leaving mode 1 or 2, or re-running init, also
        // drops any override made through setUrlBase or setUrlDownload.
        urlBase = QUERY_URL_CN;
        urlDownload = DOWNLOAD_URL_CN;
        Log.i(TAG, String.format("debugMode: %d", debugMode));
        switch (debugMode) {
		        case 0:
			          break;
		        case 1:
			          Log.i(TAG, "test mode. set URL to test url");
				        urlDownload = urlDownloadTest;
						    urlBase = urlBaseTest;
				        break;
		        case 2:
			          Log.i(TAG, "virtual machine mode. set URL to vm url");
								urlDownload = urlDownloadVM;
								urlBase = urlBaseVM;
				        break;
            default:
                break;
        }
        // Route paths are appended with no leading slash, so both bases must end with "/". For
        // example, the production query base gains one here.
        if (!urlBase.endsWith("/"))
            urlBase += "/";
        if (!urlDownload.endsWith("/"))
            urlDownload += "/";

        Log.i(TAG, String.format("init: urlBase: %s", urlBase));
    }

    /**
     * Stored as given, with no slash normalization. downloadProductImage and downloadThemeImage
     * append "product/…" or "theme/…" directly, so the value needs a trailing "/".
     */
    public void setUrlDownload(String urlDownload) {
        this.urlDownload = urlDownload;
    }

    public void setUrlBase(String url) {
        urlBase = url.replace("http://", "https://");
    }



    /**
     * No normalization here either. The path helpers expect a trailing "/", while
     * addUrlCloudServerBase copes with either form.
     */
    public void setUrlCloudServerBase(String urlCloudServerBase) {
        this.urlCloudServerBase = urlCloudServerBase;
    }

    public String getUrlCloudServerBase() {
        return urlCloudServerBase;
    }

    public String getUrlBrickShowBase() {
        return urlBrickShowBase;
    }

    public void setUrlBrickShowBase(String urlBrickShowBase) {
        this.urlBrickShowBase = urlBrickShowBase;
    }

    public static String querySystem() {
        // Like every route builder in this class, the result is evaluated on each call, so it
        // follows the current debug mode and any setUrlBase override.
        return getInstance().urlBase + "query/query_system";
    }

    public static String queryPart() { return getInstance().urlBase + "query/query_part"; }

    public static String queryAppVersion() {
        return getInstance().urlBase + "query/app_version2";
    }

    public static String queryParts() {
        return getInstance().urlBase + "query/Parts2";
    }

    public static String queryMedals() {
        return getInstance().urlBase + "query/Medals2";
    }

    public static String queryProductList() {
        return getInstance().urlBase + "query/product_list2";
    }

    public static String queryModelList() {
        return getInstance().urlBase + "query/Model_list_bgm2";
    }

    public static String queryDesignIdMaps() {
        return getInstance().urlBase + "query/DesignIdMaps2";
    }

    public static String queryPartIdMaps() {
        return getInstance().urlBase + "query/PartIdMaps2";
    }

    public static String queryColorMaps() {
        return getInstance().urlBase + "query/ColorMaps2";
    }

    public static String queryThemes2() {
        return getInstance().urlBase + "query/Themes2";
    }

    public static String queryCategories() {
        return getInstance().urlBase + "query/Categories2";
    }

    public static String queryProductModels() {
        return getInstance().urlBase + "query/ProductModels2";
    }

    public static String userRegister() {
        return getInstance().urlBase + "user/register";
    }

    public static String userLogin() {
        return getInstance().urlBase + "user/login";
    }

    public static String userLoginUnion() {
        return getInstance().urlBase + "user/login_union";
    }

    public static String userSignin() {
				return getInstance().urlBase + "user/sign_in";
    }

    public static String userChangePassword() {
        return getInstance().urlBase + "user/change_pass";
    }

    public static String userForgotPassword() {
        return getInstance().urlBase + "user/lost_pass";
    }

    public static String userUpdateInfo() {
        return getInstance().urlBase + "user/update_user_info";
    }

    public static String userGetInfo() {
        return getInstance().urlBase + "user/get_user_info";
    }

    public static String userUpdateAvatar() {
        return getInstance().urlBase + "user/update_user_avatar";
    }

    public static String userQueryBalance() {
        return getInstance().urlBase + "user/query_balance";
    }

    public static String userQuery() {
        return getInstance().urlBase + "user/query_user";
    }

    public static String userQueryFull() {
        return getInstance().urlBase + "user/query_user_full";
    }

    public static String userQueryFollowedList() {
        return getInstance().urlBase + "user/query_followed_user_list";
    }

    public static String userQueryFanList() {
        return getInstance().urlBase + "user/query_fan_list";
    }

    public static String userQueryMedal() {
        return getInstance().urlBase + "user/query_medal";
    }

    public static String modelComment() {
        return getInstance().urlBase + "model/comment";
    }

    public static String modelQueryComment() {
        return getInstance().urlBase + "model/query_comment";
    }

    public static String modelQueryComment2() {
        return getInstance().urlBase + "model/query_comment2";
    }

    public static String modelQueryDynamic() {
        return getInstance().urlBase + "model/query_dynamic";
    }

    public static String modelQueryPart() {
        return getInstance().urlBase + "model/query_part";
    }

    public static String modelQueryImage() {
        return getInstance().urlBase + "model/query_image";
    }

    public static String productQueryImage() {
        return getInstance().urlBase + "product/query_image2";
    }

    public static String productQueryPart() {
        return getInstance().urlBase + "product/query_part";
    }

    public static String productQueryPdf() {
        return getInstance().urlBase + "product/query_pdf2";
    }

    public static String productQueryPurchase() {
        return getInstance().urlBase + "product/query_purchase2";
    }

    public static String productQueryMinifig() {
        return getInstance().urlBase + "product/query_minifig";
    }

    /** Route of the older full product query (product with its parts), used by PartGridFragment. */
    public static String productQuery() {
        return getInstance().urlBase + "product/query";
    }

    /** Route of the older full model query (model with its parts), used by PartGridFragment. */
    public static String modelQuery() {
        return getInstance().urlBase + "model/query";
    }

    public static String downloadProductImage(String code) {
        // For code "1234" this builds urlDownload + "product/l1234.jpg" before passing it to
        // UrlHelper.webpUrl, whose result is returned.
        String url = getInstance().urlDownload + String.format("product/l%s.jpg", code);
				return UrlHelper.webpUrl(url);
    }

    public static String downloadModelImage(ModelInfo info) {
        // Ids below 10000 sit flat under bgm/. Larger ids go into a numbered folder under moc/;
        // for example, id 12345 gives prefix "12" and the path moc/12/<filename>.png.
        if (info.modelId < 10000) {
            String url = String.format(Locale.getDefault(), "%s%s%s.png",
                    getInstance().urlCloudServerBase, MODEL_PATH, info.filename);
	          return UrlHelper.webpUrl(url);
        } else {
            // MOC models are grouped in folders by id / 1000
            String prefix = Integer.toString(info.getModelId() / 1000);
            String url = String.format(Locale.getDefault(), "%s%s%s/%s.png",
                    getInstance().urlCloudServerBase, MODEL_MOC_PATH, prefix, info.filename);
	          return UrlHelper.webpUrl(url);
        }
    }

    public static String downloadModelData(ModelDownloadItem info) {
        // Uses the same folder layout as downloadModelImage but with a .bgm file and no webpUrl
        // step. Id 9999 maps to bgm/<filename>.bgm, and id 10000 maps to moc/10/<filename>.bgm.
        if (info.getModelId() < 10000) {
            return String.format(Locale.getDefault(), "%s%s%s.bgm",
                    getInstance().urlCloudServerBase, MODEL_PATH, info.filename);
        } else {
            String prefix = Integer.toString(info.getModelId() / 1000);
            return String.format(Locale.getDefault(), "%s%s%s/%s.bgm",
                    getInstance().urlCloudServerBase, MODEL_MOC_PATH, prefix, info.filename);
        }
    }

    public static String downloadThemeImage(String themeId) {
        // For themeId "5" this builds urlDownload + "theme/th_5.jpg" before webpUrl.
        String url = getInstance().urlDownload + String.format("theme/th_%s.jpg", themeId);
				return UrlHelper.webpUrl(url);
    }

    public static String productQueryDynamic() {
        return getInstance().urlBase + "product/query_dynamic";
    }

    public static String productQueryComment2() {
        return getInstance().urlBase + "product/query_comment2";
    }

    /** URL that posts a rating and comment on a product. */
    public static String productComment() {
        return getInstance().urlBase + "product/comment";
    }

    /** URL that reads one page of a product's comments. */
    public static String productQueryComment() {
        return getInstance().urlBase + "product/query_comment";
    }

    /** URL that records a like of a product. */
    public static String productLike() {
        return getInstance().urlBase + "product/like";
    }

    public static String feedbackUserQuery() {
        return getInstance().urlBase + "feedback/user_query";
    }

    public static String feedbackUserSubmit() {
        return getInstance().urlBase + "feedback/user_submit";
    }

    public static String showCreateAlbum() {
        return getInstance().urlBase + "show/create_album";
    }

    public static String showModifyAlbum() {
        return getInstance().urlBase + "show/modify_album";
    }

    public static String showClaimAlbum() {
        return getInstance().urlBase + "show/claim_album";
    }

    public static String showOrderAlbum() {
        return getInstance().urlBase + "show/order_album";
    }

    public static String showSetAlbumCover() {
        return getInstance().urlBase + "show/set_album_cover";
    }

    public static String showQueryAlbum() {
        return getInstance().urlBase + "show/query_album";
    }

    public static String showDeleteAlbum() {
        return getInstance().urlBase + "show/delete_album";
    }

    public static String showQueryImageLatest() {
        return getInstance().urlBase + "show/query_latest_image";
    }

    public static String showQueryAlbumLatest() {
        return getInstance().urlBase + "show/query_latest_album";
    }

    public static String showQueryAlbumTopList() {
        return getInstance().urlBase + "show/query_album_top_list";
    }

    public static String showSearchAlbum() {
        return getInstance().urlBase + "show/search_album";
    }

    public static String showQueryAlbumImage() {
        return getInstance().urlBase + "show/query_album_image";
    }

    public static String showQueryAlbumUser() {
        return getInstance().urlBase + "show/query_album_user";
    }

    public static String showQueryAlbumUser2() {
        return getInstance().urlBase + "show/query_album_user_2";
    }

    public static String showRequireUploadSign() {
        return getInstance().urlBase + "show/require_upload_sign";
    }

    public static String showSubmitImage() {
        return getInstance().urlBase + "show/submit_image";
    }

    /** The UPYUN form upload of a bucket; debug mode 2 posts to its own host instead. */
    public static String upyunFormUpload(String bucket) {
        // The bucket is appended with no separator, so bucket "b" in mode 2 gives urlBaseVM +
        // "upyun/b". This method reads urlBaseVM rather than urlBase, so a setVmHost call shows
        // here immediately without init(), and setUrlBase has no effect on it.
        return (getInstance().debugMode == 2 ? getInstance().urlBaseVM + "upyun/" : "https://v0.api.upyun.com/") + bucket;
    }

    public static String showDeleteImage() {
        return getInstance().urlBase + "show/delete_image";
    }

    public static String showQueryAuditResult() {
        return getInstance().urlBase + "show/query_audit_result";
    }

    public static String commentLike() {
        return getInstance().urlBase + "comment/like";
    }

    public static String commentQueryDynamic() {
        return getInstance().urlBase + "comment/query_dynamic";
    }

    public static String commentQuery() {
        return getInstance().urlBase + "comment/query_comment";
    }

    public static String commentQueryUser() {
        return getInstance().urlBase + "comment/query_comment_user";
    }

    public static String commentSubmit() {
        return getInstance().urlBase + "comment/submit";
    }

    public static String commentReply() {
        return getInstance().urlBase + "comment/reply";
    }

    public static String commentReplyDel() {
        return getInstance().urlBase + "comment/del_reply";
    }

    public static String commentReportBad() {
        return getInstance().urlBase + "comment/report_bad";
    }

    public static String favSubscribe() {
        return getInstance().urlBase + "favorite/subscribe";
    }

    public static String favUnsubscribe() {
        return getInstance().urlBase + "favorite/unsubscribe";
    }

    public static String favQueryUserSubscribed() { return getInstance().urlBase + "favorite/query_user_subscribed"; }

    public static String favQueryItemSubscriber() { return getInstance().urlBase + "favorite/query_item_subscriber"; }

    public static String favQueryItemSubscriberCount() { return getInstance().urlBase + "favorite/query_item_subscriber_count"; }

    public static String messageQuery() {
        return getInstance().urlBase + "message/query";
    }

    public static String messageDelete() {
        return getInstance().urlBase + "message/delete";
    }

    public static String messageWithdraw() { return getInstance().urlBase + "message/withdraw"; }

    public static String messageDeleteAll() {
        return getInstance().urlBase + "message/delete_all";
    }

    public static String messageSendChat() {
        return getInstance().urlBase + "message/send_chat";
    }

    public static String messageQueryBanList() {
        return getInstance().urlBase + "message/query_ban_list";
    }

    public static String messageBanUser() {
        return getInstance().urlBase + "message/ban_user";
    }

    public static String messageUnbanUser() {
        return getInstance().urlBase + "message/unban_user";
    }

    public static String statAddAccessLog() {
        return getInstance().urlBase + "stats/add_access_log";
    }


    public static String getPartImageUrl(int partId) {
        // The file name comes from getPartImageName, so the server must store part images under
        // that derived name.
        return getInstance().urlCloudServerBase + "transform/" + getPartImageName(partId);
    }

    public static String getProductImageUrlLarge(String code, String theme, String number) {
        // Joins base, product path, theme, code and number with "/". number is the last segment
        // exactly as given; no extension or webpUrl step is added.
        return String.format("%s%s%s/%s/%s",
                getInstance().urlCloudServerBase
                , PRODUCT_IMAGE_PATH
                , theme
                , code
                , number);
    }

    public static String getProductImageUrlSmall(String code, String theme, String number) {
        // Same layout as the large image, with "thumbnail/" inserted before the last segment.
        return String.format("%s%s%s/%s/thumbnail/%s",
                getInstance().urlCloudServerBase
                , PRODUCT_IMAGE_PATH
                , theme
                , code
                , number);
    }

    public static String getProductPdfImage(int product_id, int page) {
        // Locale.US keeps %d as ASCII digits whatever the device language. Product 42, page 3
        // gives pdfs/preview/42/3.jpg.
        String url = String.format(Locale.US, "%s%s%d/%d.jpg",
                getInstance().urlCloudServerBase, PDF_IMAGE_PATH, product_id, page);
	      return UrlHelper.webpUrl(url);
    }

    public static String getProductPdfImageThumbnail(int product_id, int page) {
        // Same as getProductPdfImage with "thumbnail/" before the page file; product 42, page 3
        // gives pdfs/preview/42/thumbnail/3.jpg.
        String url =  String.format(Locale.US, "%s%s%d/thumbnail/%d.jpg",
                getInstance().urlCloudServerBase, PDF_IMAGE_PATH, product_id, page);
	      return UrlHelper.webpUrl(url);
    }

    // File name is the part id wrapped in the first four hex digits of an MD5 digest
    private static String getPartImageName(int partId) {
        // The digest is taken over the decimal id followed by a fixed suffix. This assumes
        // MD5Utils.md5 returns at least four characters, or substring throws.
        String digest = MD5Utils.md5(Integer.toString(partId) + "BRICKGUIDE");
        String prefix = digest.substring(0, 2);
        String suffix = digest.substring(2, 4);
        // If the digest started "ab12", part 3001 would be named ab300112.jpg.
        return prefix + Integer.toString(partId) + suffix + ".jpg";
    }

    public static String getSellerImageUrl(String name) {
        // Name "x" gives seller/x.png under the cloud base before webpUrl.
        String url =  String.format(Locale.getDefault(), "%s%s%s.png",
                getInstance().urlCloudServerBase, SELLER_PATH, name);
	      return UrlHelper.webpUrl(url);
    }

    public static String getMinifigImageUrl(Minifig minifig) {
				// minifig.number becomes the file name under minifig/image/, and the cloud base
				// supplies the leading part up to its trailing "/".
				String url = String.format("%sminifig/image/%s.jpg",
						getInstance().urlCloudServerBase, minifig.number);
				return UrlHelper.webpUrl(url);
    }

    public static String getMinifigThumbUrl(Minifig minifig) {
				// Same as getMinifigImageUrl but under minifig/thumb/.
				String url = String.format("%sminifig/thumb/%s.jpg",
						getInstance().urlCloudServerBase, minifig.number);
				return UrlHelper.webpUrl(url);
    }

    public static String pointDeal() {
        return getInstance().urlBase + "point/deal";
    }

    public static String pointQueryList() {
        return getInstance().urlBase + "point/query_list";
    }

    public static String pointQueryItemPurchased() {
        return getInstance().urlBase + "point/query_item_purchased";
    }

    public static String paymentQueryGoods() {
        return getInstance().urlBase + "payment/query_goods";
    }

    public static String paymentWxPreOrder() {
        return getInstance().urlBase + "payment/wx_pre_order";
    }

    public static String bannerQuery() {
        return getInstance().urlBase + "banner/query";
    }

    public static String recommendPost() {
        return getInstance().urlBase + "recommend/post";
    }

    public static String recommendQueryScore() { return getInstance().urlBase + "recommend/query_recommend_score"; }

		public static String mocQueryModelList() {
				// These MocMgr routes keep the capitalized path segment exactly as the server path
				// is spelled here.
				return getInstance().urlBase + "MocMgr/query_model_list";
		}

		public static String mocQueryModelInfo() {
				return getInstance().urlBase + "MocMgr/query_model_info";
		}

		/**
		 * Any url starting with "http", which includes https, is returned unchanged. Otherwise it
		 * is joined to the cloud base with exactly one "/" between them, and a null url throws
		 * NullPointerException.
		 */
		public static String addUrlCloudServerBase(String url) {
				if (url.startsWith("http"))
						return url;
				else {
						StringBuilder sb = new StringBuilder();
						String base = getInstance().getUrlCloudServerBase();
						sb.append(base);
						if (base.endsWith("/")) {
								// When the base ends with "/", a leading "/" on url is dropped:
								// base ".../server/" plus "/a.png" gives ".../server/a.png".
								if(url.startsWith("/"))
										sb.append(url.substring(1));
								else
										sb.append(url);
						} else {
								// When the base lacks "/", one is inserted unless url brings its
								// own, so "a.png" and "/a.png" both join as ".../server/a.png".
								if (!url.startsWith("/"))
										sb.append("/");
								sb.append(url);
						}
						return sb.toString();
				}
		}
}
