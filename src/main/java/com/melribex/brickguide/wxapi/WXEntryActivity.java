/*
 * Adds nothing; all behaviour comes from the inherited WXCallbackActivity.
 */
package com.melribex.brickguide.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
