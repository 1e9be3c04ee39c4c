/*
 * Integer result codes shared by responses and NetworkManager.getErrorMessage: 1 means OK and
 * every error value is negative. Values are not sequential and leave gaps such as -9 and -12.
 */
package com.melribex.brickguide.network;

public interface ResultCodes {
    int OK = 1;
    int ERROR_EMAIL_EXISTS = -1;
    int ERROR_USER_NOT_EXISTS = -2;
    int ERROR_USER_PASSWORD_NOT_MATCH = -3;
    int ERROR_INVALID_SESSION = -4;
    int ERROR_NICKNAME_EXISTS = -5;
    int ERROR_USER_ALREADY_SIGNED = -6;
    int ERROR_DIRTY_WORD_DETECTED = -7;
    int ERROR_PERMISSION_DENIED = -8;
    int ERROR_ITEM_NOT_FOUND = -10;
    /**
     * Same value as ERROR_ITEM_NOT_FOUND, so the two cannot be told apart and share one message in
     * getErrorMessage.
     */
    int ERROR_PRODUCT_NOT_FOUND = -10;
    int ERROR_LIKE_DUPLICATE = -11;
    int ERROR_NO_MORE_DATA = -13;
    int ERROR_SPAM_DETECTED = -14;
    int ERROR_MODEL_NOT_VIEWED = -15;
    int ERROR_BANNED_USER = -16;
    int ERROR_MESSAGE_BANNED_BY_PEER = -17;
    int ERROR_MESSAGE_BANNED_BY_SELF = -18;
    int ERROR_MESSAGE_TOO_OLD_TO_WITHDRAW = -19;
    int ERROR_ALBUM_TOO_MANY = -31;
    int ERROR_ALBUM_INVALID_ID = -32;
    int ERROR_ALBUM_INVALID_CONTENT = -36;
    int ERROR_ALBUM_USER_DISABLED = -33;
    int ERROR_ALBUM_INVALID_IMAGE_ID = -34;
    int ERROR_REPORT_ITEM_STATUS_INVALID = -22;
    int ERROR_SUBSCRIPTION_DUPLICATED = -41;
    int ERROR_SUBSCRIPTION_NOT_FOUND = -42;
    int ERROR_PAY_INVALID_GOODS = -61;
    int ERROR_PAY_INVALID_AMOUNT = -62;
    int ERROR_PAY_PRE_ORDER_FAILED = -63;
    int ERROR_SMS_SEND_FAILED = -51;
    int ERROR_EMAIL_SEND_FAILED = -52;
    int ERROR_POINT_NOT_ENOUGH = -53;
    int ERROR_POINT_ACTION_INVALID = -54;
    int ERROR_POINT_ACTION_UNAVAILABLE = -55;
    int ERROR_POINT_ACTION_LIMITED = -57;
    int ERROR_POINT_ITEM_PURCHASED = -56;
    int ERROR_RCD_NO_RIGHT = -70;
    int ERROR_RCD_NOT_AVAILABLE = -71;
    int ERROR_RCD_DUPLICATED = -72;
    int ERROR_APP_VERSION_TOO_LOW = -90;

    /**
     * This group sits apart from the rest: -998 and -999 map to network and unknown texts, while
     * -997 has no case in getErrorMessage and yields "".
     */
    int ERROR_NETWORK = -998;
    int ERROR_UNKNOWN = -999;
    int ERROR_SERVER_DATABASE = -997;
}
