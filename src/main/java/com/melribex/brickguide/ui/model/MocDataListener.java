/*
 * Lets the activity pass the fetched model data to each tab fragment that implements this
 * interface.
 */
package com.melribex.brickguide.ui.model;

import com.melribex.brickguide.network.command.CmdMocQueryModelInfo;

/*
由 MocInfoActivity 在获取模型数据后调用，把数据交给各个 Fragment。
*/
interface MocDataListener {
    void setModelData(CmdMocQueryModelInfo.Data data);
}
