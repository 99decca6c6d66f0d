/*
 * A Room row for one shown playable: the default id 0 lets Room assign the key on insert, and the
 * date defaults to the moment the object is built.
 */
package com.applovin.apps.test.playables.data

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.applovin.apps.test.playables.core.PlayableHtml
import com.applovin.apps.test.playables.utils.UserSettingsManager
import java.util.Date

/**
 * A playable as the history keeps it.
 */
@Entity
data class PlayableAd(
        @PrimaryKey(autoGenerate = true) val id: Long = 0,
        val url: String,
        val html: String,
        val showVideo: Boolean,
        val date: Date = Date()) {

    companion object {
        /**
         * Reads the show-video setting at conversion time, so changing the setting later leaves
         * saved rows as they were.
         */
        fun fromPlayableHtml(playableHtml: PlayableHtml, context: Context) =
                PlayableAd(url = playableHtml.url, html = playableHtml.html,
                        showVideo = UserSettingsManager.getInstance(context).showVideo.get())
    }
}
