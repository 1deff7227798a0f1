package com.syvitra.shiying

/** 一张（实况）图片资源 */
data class ImageItem(val urls: List<String>, val liveVideoUrls: List<String>)
