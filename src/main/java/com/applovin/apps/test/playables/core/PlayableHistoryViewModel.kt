/*
 * Keeps an in-memory copy of the DAO's newest-first list, loaded once at construction, and writes
 * each change through to the database, so that list positions and stored rows stay in step.
 */
package com.applovin.apps.test.playables.core

import android.content.Context
import com.applovin.apps.test.playables.data.PlayableAd
import com.applovin.apps.test.playables.data.PlayableDatabase

/**
 * The recorded playables, newest first, kept in step with the database.
 */
class PlayableHistoryViewModel(context: Context) {

    private val playableAdDao = PlayableDatabase.getInstance(context).playableAdDao()
    private val playableAds = playableAdDao.getAll().toMutableList()

    val count: Int
        get() = playableAds.size

    fun getPlayableAd(position: Int) = playableAds[position]

    fun savePlayableAd(playableAd: PlayableAd) {
        // The copy takes the id that Room generated, so a later delete by position hands Room a
        // row whose key matches the stored one.
        playableAds.add(0, playableAd.copy(id = playableAdDao.insert(playableAd)))
    }

    fun deletePlayableAd(position: Int) {
        playableAdDao.delete(playableAds.removeAt(position))
    }

    fun deleteAllPlayableAds() {
        playableAdDao.deleteAll()
        playableAds.clear()
    }
}
