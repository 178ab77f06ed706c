package com.obtenor.paint.core

import com.obtenor.paint.utils.XLog
import qa.g_2
import ta.b_2

class PanelNetManagerWebRtcObserver(
    val netManager: PanelNetManager,
    val manager: PanelManager
) : g_2<Long> {
    override fun onSubscribe(d: b_2) {
        netManager.mRoomTimeDisposable = d
    }

    /**
     * Each tick adds 1 to the current room's time. Exceptions are swallowed here, so they never
     * reach onError.
     */
    override fun onNext(t: Long) {
        try {
            manager.getPanelUserManager().updateRoomTime(netManager.roomName, 1)
        } catch (e: Exception) {
        }

    }

    override fun onError(e: Throwable) {
        XLog.error("update room time", e)
    }

    override fun onComplete() {
    }
}
