/*
 * A screen with no UI: it lets the WeChat SDK read the incoming intent and closes at once, and
 * only the response callback does further work.
 */
package net.britefen.reader.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelUserManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat calls this with the result of a login request; the result goes to the account screens
 * as the PanelManager.WECHAT_MESSAGE_LOGIN_RESULT broadcast.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler passed here receives onReq or onResp for the intent's content.
        WXAPIFactory.createWXAPI(this, PanelUserManager.WX_APP_ID, false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        // Responses other than authorization are dropped.
        if (resp !is SendAuth.Resp) return
        // setPackage limits delivery to this app's own receivers. The extras carry the error code
        // and text, the openId and the authorization code.
        sendBroadcast(Intent(PanelManager.WECHAT_MESSAGE_LOGIN_RESULT).setPackage(packageName)
            .putExtra(PanelManager.WECHAT_RESP_ERROR_CODE, resp.errCode)
            .putExtra(PanelManager.WECHAT_RESP_ERROR_STR, resp.errStr)
            .putExtra(PanelManager.WECHAT_RESP_OPENID, resp.openId)
            .putExtra(PanelManager.WECHAT_RESP_CODE, resp.code))
    }
}
