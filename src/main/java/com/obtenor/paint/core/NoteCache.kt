package com.obtenor.paint.core

import com.obtenor.paint.gson.NoteInfo
import java.util.concurrent.ConcurrentHashMap

/** The last saved NoteInfo of each note, by id. */
class NoteCache {
    companion object {
        val infos = ConcurrentHashMap<String, NoteInfo>()

        fun update(info: NoteInfo) {
            info.id?.let { infos[it] = info }
        }
    }
}
