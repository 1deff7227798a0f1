/*
 * Holds one bit_rate variant's short side, bitrate, H.265 flag and URLs for ranking.
 */
package com.syvitra.shiying

internal data class VideoCandidate(val h: Int, val rate: Long, val h265: Boolean, val urls: List<String>)
