package com.syvitra.shiying

/**
 * 一条作品：文字 + 静图（[images]）+ 可播视频（[videoUrls]）。
 * [isImages] 只说明这主要是一条图集，并非“图和视频互斥”。
 */
data class Post(
    val id: String,
    val isImages: Boolean,
    val desc: String,
    val author: String,
    val cover: String?,
    val durationMs: Long,          // 视频时长
    val videoUrls: List<String>,   // 候选播放地址
    val images: List<ImageItem>,   // 图集顺序
    val source: String,            // 解析结论，用于界面标注
    /** 所属平台；默认抖音。 */
    val platform: Platform = Platform.DOUYIN,
    /** 该作品的分享页 URL；为空时 [link] 按 isImages 拼抖音规范链接。 */
    val pageUrl: String = "",
    /** 产出本条目的探测引擎；默认 "native"。 */
    val engine: String = "native",
    /** 原始探测结果 JSON；没有时为 null。 */
    val infoJson: String? = null,
    /** 拉取视频时需附带的请求头；默认空。 */
    val headers: Map<String, String> = emptyMap(),
    /** 作品下条目数；默认 1。 */
    val entries: Int = 1,
    /** 视频流高度（px）；默认 0 表示未知。 */
    val height: Int = 0
) {
    /** 标题 = 文本内容的首个非空行（去首尾空白）；没有时为「（无标题）」。 */
    val title: String get() = desc.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        .ifEmpty { "（无标题）" }

    /** 带实况视频的图项数。 */
    val liveCount: Int get() = images.count { it.liveVideoUrls.isNotEmpty() }

    /** 该作品的分享页 URL：[pageUrl] 优先，空才按 isImages 拼抖音规范链接。 */
    val link: String get() =
        pageUrl.ifEmpty { "https://www.douyin.com/" + (if (isImages) "note" else "video") + "/" + id }
}
