/*
 * Parameter names for server requests; each constant's string is the exact key the server
 * receives, so a constant can be renamed freely but its value must stay in step with the server.
 * Fields declared in an interface are implicitly public static final, so these need no modifiers.
 */
package com.melribex.brickguide.network;

public interface RequestFields {
    String MESSAGE = "message";
    String TITLE = "title";
    String NICKNAME = "nickname";
    String EMAIL = "email";
    String MOBILE = "mobile";
    String ROLE = "role";
    String UNIQUE_ID = "unique_id";
    String PASSWORD = "password";
    String NEW_PASSWORD = "new_password";
    String SESSION_ID = "session_id";
    String DEVICE_TYPE = "device_type";
    String DEVICE_ID = "device_id";
    String USER_ID = "user_id";
    String LANGUAGE = "lang";
    String SIZE = "size";
    String MD5 = "md5";
    String FILENAME = "filename";
    String FILE_EXT = "file_ext";
    String WIDTH = "width";
    String HEIGHT = "height";
    String AVATAR = "avatar";
    String REG_TYPE = "reg_type";

    String MESSAGE_ID = "message_id";
    String DESCRIPTION = "description";
    String PRODUCT_ID = "product_id";
    String ITEM_ID = "item_id";
    String RAW_RESULT = "raw_result";
    String IMAGE_ID = "image_id";
    String IMAGE_IDS = "image_ids";
    String AMOUNT = "amount";
    String ALBUM_ID = "album_id";
    String CONTENT = "content";
    String START_ID = "start_id";
    String LEVEL = "level";
    /**
     * KEYWORDS and KEYWORD (below) are separate keys, keywords and keyword; use the one the
     * endpoint expects.
     */
    String KEYWORDS = "keywords";
    String COMMENT_ID = "comment_id";
    String COMMENT = "comment";
    String ACTION = "action";
    String LIKE = "like";
    String RATING = "rating";
    String SORT_FIELD = "sort_field";
    String SORT_ORDER = "sort_order";
    String PAGE_SIZE = "page_size";
    String ITEM_TYPE = "item_type";
    String QUANTITY = "quantity";
    String GOODS_CODE = "goods_code";
    String ITEM_VALUE = "item_value";
    String MODEL_ID = "model_id";
    String VERSION = "version";
    String SET_NUMBER = "set_number";
    String REPLY_ID = "reply_id";
    String SRC_USER_ID = "src_user_id";
    String RECEIVER_ID = "receiver_id";
    String PEER_ID = "peer_id";
    String BAN_USER_ID = "ban_user_id";
    String AUDIT_USER_ID = "audit_user_id";
    String STATUS = "status";
    String AUDIT_TYPE = "audit_type";
    String PAGE = "page";
    String ITEM_NAME = "item_name";
    String PART_ID = "part_id";
    String PDF_ID = "pdf_id";
    String KEYWORD = "keyword";
    String CATEGORY = "category";

    /**
     * Keys here are shortened forms: RECOMMEND_DATA sends rcd_date, RECOMMEND_TYPE rcd_type,
     * RECOMMEND_DESCRIPTION rcd_des, PACKAGE_NAME pkg_name.
     */
    String RECOMMEND_DATA = "rcd_date";
    String RECOMMEND_TYPE = "rcd_type";
    String BAD_TYPE = "bad_type";
    String RECOMMEND_DESCRIPTION = "rcd_des";
    String APP_VER_CODE = "app_ver_code";
    String APP_VER_NAME = "app_ver_name";
    String URL = "url";
    String TIMESTAMP = "timestamp";
    String PACKAGE_NAME = "pkg_name";

    /**
     * Device and app description keys, each prefixed dev_ except APP_NAME.
     */
    String DEV_BRAND = "dev_brand";
    String DEV_MODEL = "dev_model";
    String DEV_OS_NAME = "dev_os_name";
    String DEV_OS_VER = "dev_os_ver";
    String DEV_SDK_VER = "dev_sdk_ver";
    String DEV_UUID = "dev_uuid";
    String APP_NAME = "app_name";
}
