package com.applovin.apps.test.playables.core

/**
 * A downloaded playable page: the URL it came from and its HTML.
 */
data class PlayableHtml(val url: String, val html: String)
