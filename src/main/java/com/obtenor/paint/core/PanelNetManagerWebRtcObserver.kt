/*
 * Rx observer of a Long tick stream: it gives its Disposable to the net manager, adds 1 to the
 * room time on each tick while ignoring failures, and logs stream errors.
 */
package com.obtenor.paint.core

import com.obtenor.paint.utils.XLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class PanelNetManagerWebRtcObserver(
    val netManager: PanelNetManager,
    val manager: PanelManager
) : Observer<Long> {
    override fun onSubscribe(d: Disposable) {
        netManager.mRoomTimeDisposable = d
    }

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
