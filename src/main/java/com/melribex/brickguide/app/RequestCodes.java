/*
 * Holds integer request codes grouped by feature, mostly one hundreds range per group. Every value
 * here is distinct, so one result handler can tell requests apart, and all stay below 65536, the
 * 16-bit limit androidx fragments place on request codes.
 */
package com.melribex.brickguide.app;

/**
 * 系统中使用的请求码
 */
public interface RequestCodes {
    // 过滤排序
    int MODEL_SORT_BY = 1;
    int PRODUCT_SORT_BY = 2;
    int PRODUCT_FILTER_BY_THEME = 3;
    int PRODUCT_FILTER_BY_THEME_ALL = 4;
    // 用户个人
    int PROFILE_TAKE_PICTURE = 100;
    int PROFILE_PICK_PICTURE = 101;
    int PROFILE_CROP_IMAGE = 102;
    int PROFILE_EDIT = 103;
    int FEEDBACK = 104;
    int SHOW_FOLLOWED_LIST = 105;
    int SHOW_FAN_LIST = 106;
    int SHOW_BANNED_LIST = 107;
    int SHOW_USER_LEVEL = 108;
    int SHOW_USER_MEDAL = 109;
    // 用于用户登录
    int USER_LOGIN = 51;
    int USER_REGISTER = 52;
    int USER_RESET_PASSWORD = 53;
    int USER_LOGOUT = 54;
    // 用于微信登錄
    int USER_LOGIN_WX = 61;
    // 相册相关
    int ALBUM_EDIT = 501;
    int ALBUM_VIEW = 502;
    int ALBUM_IMAGE_VIEW = 503;
    int ALBUM_UPLOAD = 504;
    int ALBUM_PICK_IMAGE = 505;
    int ALBUM_PREVIEW_IMAGE = 506;
    int ALBUM_SAVE_IMAGE = 507;
    int ALBUM_SEARCH = 508;
    int ALBUM_TOP_LIST = 509;
    int ALBUM_CLAIM = 510;  // 图片申诉
    int ALBUM_IMAGE_ORDER = 511;  // 编辑图片次序
    // 物品分享（用于腾讯分享系统）
    int SHARE_TO = 301;
    // 下载目录模型
    int DOWNLOAD_MODEL = 401;
    // 下载APK
    int DOWNLOAD_APK = 402;
    // 请求权限
    int REQUEST_PERMISSIONS = 400;
    // 评论
    int COMMENT = 601;
    /**
     * These comment and info codes use the 200 range rather than the 600 range of COMMENT, so they
     * do not clash with it.
     */
    int MODEL_COMMENT = 201;
    int PRODUCT_COMMENT = 202;
    int MODEL_VIEW_INFO = 203;
    int PRODUCT_VIEW_INFO = 204;
    // WebApi相关
    int VIEW_CONVERSATION = 700;
    int VIEW_SYSTEM_MSG = 701;
    int VIEW_CHAT_MSG = 702;
    int VIEW_USER = 703;
    // 购买
    int PAYMENT = 801;
    int SHOW_GOODS = 802;
    // 推荐列表
    int RECOMMEND_SHOW = 901;
}
