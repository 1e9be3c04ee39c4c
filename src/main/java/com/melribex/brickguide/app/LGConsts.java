/*
 * Holds shared constants: integer codes for debug modes, recommendation flags, account record
 * kinds, user roles, notification items and audit kinds; string keys for linked items, point
 * actions, goods, settings, sort state and broadcasts; and pixel sizes for list items and avatars.
 * As interface fields they are implicitly public static final, and the compile-time constants are
 * inlined into callers, so changing a value needs callers rebuilt.
 */
package com.melribex.brickguide.app;

/**
 * 系统常量
 */
public interface LGConsts {

    // 调试模式
    int DEBUG_MODE_NORMAL = 0;
    int DEBUG_MODE_TEST = 1;
    int DEBUG_MODE_VM = 2;

    // 推荐
    int RECOMMEND_FEATURED = 1;  // 精选
    int RECOMMEND_STICK = 2;  // 置顶

    // 账户数据表
    int ACC_TYPE_MODEL = 1;
    int ACC_TYPE_PRODUCT = 2;
    int ACC_TYPE_PDF = 3;
    int ACC_TYPE_ALBUM = 4;
    int ACC_TYPE_PART = 5;
    int ACC_TYPE_MINIFIG = 6;
    /**
     * The search codes sit 100 above their base types (101 for model, 102 for product), and the
     * purchase code starts a 200 range, so neither group overlaps the base types 1 to 6.
     */
    int ACC_TYPE_MODEL_SEARCH = 101;
    int ACC_TYPE_PRODUCT_SEARCH = 102;
    int ACC_TYPE_BUY_PRODUCT = 201;

    // 用户等级
    int USER_ROLE_NORMAL = 0;  // 普通用户
    int USER_ROLE_MANAGER = 1;  // 普通管理员
    /**
     * Role values are not consecutive: admin is 9, and no role here uses 2 to 8.
     */
    int USER_ROLE_ADMIN = 9;  // 系统管理员

    // 系统通知类型
    int ITEM_SYS_NOTIFY = 0;
    /**
     * Notification item codes run from 0 to 11 with no gaps, 0 being the system notice.
     */
    int ITEM_MODEL = 1;
    int ITEM_PRODUCT = 2;
    int ITEM_ALBUM = 3;
    int ITEM_ALBUM_IMAGE = 4;
    int ITEM_USER = 5;
    int ITEM_URL = 6;
    int ITEM_PDF = 7;
    int ITEM_COMMENT = 8;
    int ITEM_VIP = 9;
    int ITEM_POINT = 10;
    int ITEM_MEDAL = 11;
    // 关联物品的类型
    String ITEM_TYPE_MODEL = "model";
    String ITEM_TYPE_PRODUCT = "product";
    /**
     * Album and album image map to "show_album" and "show_image" rather than their bare names, so
     * comparisons must use these exact strings.
     */
    String ITEM_TYPE_ALBUM = "show_album";
    String ITEM_TYPE_ALBUM_IMAGE = "show_image";
    String ITEM_TYPE_COMMENT = "comment";

    // 审核类型
    int AUDIT_TYPE_SYSTEM = 1;  // 系统（自动）审核
    int AUDIT_TYPE_MANUAL = 2;  // 人工审核
    int AUDIT_TYPE_BAIDU_AI = 3;  // 百度云AI审核

    // 积分行为
    String POINT_ACTION_BUY = "buy";  // 购买
    String POINT_ACTION_SHARE = "share";  // 分享
    String POINT_ACTION_REWARD_VIDEO_AD = "reward_video_ad";  // 观看广告
    String POINT_ACTION_SUBSCRIBE_VIP = "subscribe_vip";  // VIP激活
    String POINT_ACTION_USER_SIGN_IN = "user_sign_in";  // 用户每日签到

    // 物品类型
    String GOODS_POINT = "POINT";  // 积分
    String GOODS_VIP = "VIP";  // VIP
    String GOODS_ITEM_BG_REMOVE_AD = "BG_REMOVE_AD";  // 背景去广告
    String GOODS_DEAL = "DEAL";  // 交易

    //启动画面
    String SETTING_IS_FIRST_RUN = "is_first_run";  //是否首次运行
    //正面模型第一幅图
    String SETTING_FIRST_VIEW_MODEL = "first_view_model";

    //用户签到时间
    String SIGN_IN_DATE = "sign_in_date";

    // ----------------------------------------------------------------------
    //
    //   账户中心广播消息
    //
    // ----------------------------------------------------------------------
    String BROADCAST_FAVORITE_MODEL_CHANGED = "com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_MODEL_CHANGED";
    /**
     * A receiver only gets an intent whose action equals a string it registered for, so sender and
     * receiver must use these same constants.
     */
    String BROADCAST_FAVORITE_PRODUCT_CHANGED = "com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_PRODUCT_CHANGED";
    String BROADCAST_USER_WX_LOGIN = "com.melribex.brickguide.ui.payment.BROADCAST_USER_WX_LOGIN";
    String BROADCAST_USER_LOGIN_CHANGED = "com.melribex.brickguide.ui.payment.BROADCAST_USER_LOGIN_CHANGED";
    String BROADCAST_USER_STATE_CHANGED = "com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED";
    String BROADCAST_WX_SHARED = "com.melribex.brickguide.ui.payment.BROADCAST_WX_SHARED";
    String BROADCAST_PAY_OK = "com.melribex.brickguide.ui.payment.BROADCAST_PAY_OK";

    // ----------------------------------------------------------------------
    //
    //   静态常量定义
    //
    // ----------------------------------------------------------------------
    // 调试模式
    String DEBUG_MODE = "debug_mode";

    // 模型排序状态
    String STATE_BRICKSET_SORT_FIELD    = "brickset_sort_field";
    /**
     * Sort state keys come in pairs, one for the sort field and one for the direction, for each of
     * the brickset and model lists.
     */
    String STATE_MODEL_SORT_FIELD       = "model_sort_field";
    String STATE_BRICKSET_SORT_ASCENDING = "brickset_sort_ascending";
    String STATE_MODEL_SORT_ASCENDING    = "model_sort_ascending";

    // 上传头像的相关常量
    String TEMP_PHOTO_FILE_NAME  = "temp_avatar_photo.jpg";
    float USER_ITEM_WIDTH        = 80;
    int AVATAR_LARGE_WIDTH 		= 512;  // oss avatar large size
    int AVATAR_LARGE_HEIGHT 		= 512;
    int AVATAR_NORMAL_WIDTH        = 96;
    int AVATAR_NORMAL_HEIGHT      = 96;

    // 模型列表项的相关常量
    int MODEL_ITEM_WIDTH = 150;

    // 零件谱列表项的相关常量
    int PART_ITEM_WIDTH = 80;

    // 创意作品列表项的相关常量
    float PRODUCT_ITEM_WIDTH = 300; // 原图尺寸(宽)
    int ALBUM_ITEM_WIDTH   = 80; // 缩略图尺寸(宽)

    // 创意作品图片的相关常量
    float PRODUCT_IMAGE_WIDTH = 100; // 缩略图尺寸(宽)
    int ALBUM_IMAGE_WIDTH   = 160; // 图片集缩略图片尺寸(宽)
}
