/*
 * Holds the string keys used in network requests and responses. As interface fields they are
 * implicitly public static final, so any class can use them as DataFields.NAME.
 */
package com.melribex.brickguide.network;

/**
 * for network
 */
public interface DataFields {

    String RESULT_CODE = "result_code";
    String RECORD_UPDATED = "record_updated";

    // basic
    String SESSION_ID = "session_id";
    String EMAIL = "email";
    String NICKNAME = "nickname";
    String MOBILE = "mobile";
    String MAC = "mac";
    String REGISTER_TIME = "register_time";

    // comments
    String USER_ID = "user_id";
    String ITEM_ID = "item_id";
    String ITEM_NAME = "item_name";
    String COMMENT = "comment";
    String LIKE = "like";
    String ITEM_TYPE = "item_type";

    // store package
    String RATING = "rating";


    String PREVIEW = "preview";
    String URL = "url";
    String SMALL_URL = "small_url";
    String LARGE_URL = "large_url";

    String TIME = "time";
    String VERSION = "version";
    String BALANCE = "balance";

    /**
     * Paging keys for list results.
     */
    String PAGE = "page";
    String PAGES = "pages";
    String TOTAL = "total";
    String HAS_MORE = "has_more";

    // models
    String ID = "id";
    String FILENAME = "filename";
    String SIZE = "size";
    String PRODUCT = "product";
    String MODEL = "model";
    String USER = "user";
    String DESCRIPTION = "description";

    String PDF_PREVIEWS = "pdf_previews";
    String AVATAR_LINK = "avatar_link";
    String PRODUCT_IMAGES = "product_images";
    String COMMENTS = "comments";
    String PRODUCT_PDFS = "product_pdfs";
    /**
     * The key string is purchases, not product_purchases, so match on the value when reading data.
     */
    String PRODUCT_PURCHASES = "purchases";
    String MODEL_ID = "model_id";
    String RATE_TIMES = "rate_times";

    /**
     * Keys for action records, their payload, time, message text and amount.
     */
    String ACTION_TYPE = "action_type";
    String DATA = "data";
    String TIMESTAMP = "timestamp";
    String MESSAGE = "message";
    String AMOUNT = "amount";
}
