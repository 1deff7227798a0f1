package com.syvitra.shiying

/**
 * Pure URL / share-text plumbing (no Android, no network).
 */
object Links {

    private val URL_RE = Regex("""https?://[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+""")
    // Bare host/path without scheme ("v.douyin.com/abc", "youtu.be/…").
    private val BARE_RE = Regex("""(?<![A-Za-z0-9@./])((?:[A-Za-z0-9-]+\.)+(?:com|cn|tv|be|am|co|net|watch)/[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+)""")

    // Id extractors (douyin share URLs carry a bare numeric id).
    private val ID_RES = listOf(
        Regex("""/(?:video|note|slides|gallery|share/video|share/note|share/slides|shipin|lvdetail|vsdetail)/(\d{8,21})"""),
        Regex("""[?&#](?:modal_id|aweme_id|item_id|vid|group_id)=(\d{8,21})"""),
        Regex("""item_ids=%5B(\d{8,21})"""),
        Regex("""item_ids=(\d{8,21})"""),
    )

    private val DOUYIN_HOST = Regex("""(^|\.)(douyin\.com|iesdouyin\.com|douyinvod\.com|snssdk\.com|amemv\.com)$""", RegexOption.IGNORE_CASE)

    /** Every URL-ish token, in appearance order, trailing share-text punctuation stripped. */
    fun allUrls(text: String): List<String> {
        // Scheme-qualified URLs win outright; bare hosts are tried only when no http(s) URL exists
        // at all.
        val raw = URL_RE.findAll(text).map { trimTail(it.value) }.toList()
        if (raw.isNotEmpty()) return raw
        // Bare hosts are kept only for a recognised platform, so ordinary words like "a.com/x" are
        // not taken as links.
        return BARE_RE.findAll(text).map { "https://" + trimTail(it.groupValues[1]) }
            .filter { Platform.ofUrl(it) != Platform.OTHER }.toList()
    }

    /**
     * Pick the best URL: the first Douyin link, then the first link of any
     * supported platform, then the first URL at all.
     */
    fun findUrl(text: String): String? {
        val all = allUrls(text)
        return all.firstOrNull { isDouyin(it) }
            ?: all.firstOrNull { Platform.ofUrl(it) != Platform.OTHER }
            ?: all.firstOrNull()
    }

    /** Detect a supported platform from pasted text (URL or id). */
    fun detect(text: String): Platform? {
        // A lone 15-21 digit number counts as a Douyin id before any URL lookup.
        bareId(text)?.let { return Platform.DOUYIN }
        val u = findUrl(text) ?: return null
        return Platform.ofUrl(u)
    }

    internal fun trimTail(u: String): String {
        var s = u
        while (s.isNotEmpty() && s.last() in ".,;:!?)]'*".toSet()) s = s.dropLast(1)
        return s
    }

    fun host(url: String): String =
        Regex("""^https?://([^/:?#]+)""", RegexOption.IGNORE_CASE).find(url)?.groupValues?.get(1)?.lowercase() ?: ""

    fun isDouyin(url: String): Boolean = DOUYIN_HOST.containsMatchIn(host(url))

    fun looksLikeDouyin(text: String?): Boolean {
        if (text == null || text.isBlank()) return false
        return URL_RE.findAll(text).any { isDouyin(trimTail(it.value)) }
    }

    /** Does this text reference any supported platform? */
    fun looksSupported(text: String?): Boolean {
        if (text == null || text.isBlank()) return false
        return allUrls(text).any { Platform.ofUrl(it) != Platform.OTHER }
    }

    fun idFromUrl(url: String): String? {
        // Patterns are tried in list order, so a path id beats a query-string id.
        for (re in ID_RES) re.find(url)?.let { return it.groupValues[1] }
        return null
    }

    /** A bare douyin id (15-21 digits, possibly surrounded by whitespace). */
    fun bareId(text: String): String? =
        Regex("""^\s*(\d{15,21})\s*$""").find(text)?.groupValues?.get(1)

    /**
     * URLs with no extractable id, such as short share links, must be resolved first.
     */
    fun needsResolve(url: String): Boolean = idFromUrl(url) == null

    // ── download file naming ────────────────────────────────────────────

    /** Strip hashtags / mentions / path-illegal chars, collapse whitespace; clamp length. */
    private fun clean(s: String, max: Int): String {
        var t = s.replace(Regex("""#\S+"""), " ").replace(Regex("""@\S+"""), " ")
        t = t.replace(Regex("""[\\/:*?"<>|\u0000-\u001f\u007f]"""), " ") // path-illegal + control
        t = t.replace(Regex("""\s+"""), " ").trim().trim('.', ' ', '-')
        // Trims again because the cut can leave a trailing space.
        if (t.length > max) t = t.substring(0, max).trim()
        return t
    }

    /** "<作者>-<标题>-<视频id>", sanitized for use as a file name. */
    fun fileBase(author: String, title: String, id: String, fallbackAuthor: String = "抖音"): String {
        val a = clean(author, 24).ifEmpty { fallbackAuthor }
        var t = clean(title, 50)
        // A title made only of hashtags cleans to empty; retrying without '#' keeps the words,
        // e.g. "#cat #dog" gives "cat dog".
        if (t.isEmpty()) t = clean(title.replace("#", " "), 50)
        if (t.isEmpty()) t = "作品"
        val safeId = id.replace(Regex("""[^A-Za-z0-9_\-]"""), "").take(40)
        // Structure: creator-title-id.
        return if (safeId.isEmpty()) "$a-$t" else "$a-$t-$safeId"
    }
}
