/*
 * Lists the supported sites with the host suffixes used to decide which platform a URL belongs to.
 * Each entry also carries its parsing engine and optional login and cookie details. ofHost checks
 * entries in declaration order and returns the first match, so the order of this list decides
 * which platform wins when domains overlap. OTHER has no hosts and serves as the fallback. native
 * is derived only from engine.
 */
package com.syvitra.shiying

/** 支持的平台。hosts 只管"识别归属"，具体能否精确解析另论。 */
/**
 * 契约：最小字段集 = label / hosts / engine，其余全部带默认值。
 */
enum class Platform(
    val label: String,
    val hosts: List<String>,
    /* 解析引擎："ytdlp" 表示整套委托 yt-dlp，其余为原生解析器名。 */
    val engine: String = "ytdlp",
    /** 支持登录时给出登录入口 URL。 */
    val loginUrl: String? = null,
    /** 判定已登录的关键 cookie 名。 */
    val sessionCookies: List<String> = emptyList(),
    /** 该平台 cookie 所属的域。 */
    val cookieDomains: List<String> = emptyList(),
    /** 登录页是否按桌面端打开。 */
    val desktopLogin: Boolean = true,
) {
    /**
     * Douyin uses the native "douyin" engine, and any of its three cookie names counts as a
     * session cookie. desktopLogin keeps its default of true.
     */
    DOUYIN("抖音", listOf("douyin.com", "iesdouyin.com", "douyinvod.com", "snssdk.com", "amemv.com"),
        engine = "douyin", loginUrl = "https://www.douyin.com/",
        sessionCookies = listOf("sessionid", "sessionid_ss", "sid_tt"), cookieDomains = listOf("douyin.com")),
    /**
     * With no loginUrl, Kuaishou is left out of loginable, and it has no session cookies or cookie
     * domains.
     */
    KUAISHOU("快手", listOf("kuaishou.com", "chenzhongtech.com", "gifshow.com", "kuaishouapp.com", "kwai.com", "kwai.net"), engine = "kuaishou"),
    XIAOHONGSHU("小红书", listOf("xiaohongshu.com", "xhslink.com", "xhslink.cn", "xhscdn.com", "rednote.com"),
        engine = "xhs", loginUrl = "https://www.xiaohongshu.com/explore",
        sessionCookies = listOf("web_session"), cookieDomains = listOf("xiaohongshu.com")),
    /**
     * desktopLogin = false here, unlike the default, so the login page is not opened in desktop
     * mode.
     */
    BILIBILI("哔哩哔哩", listOf("bilibili.com", "b23.tv", "bili2233.cn", "bili22.cn", "bili33.cn", "bilibili.tv"),
        engine = "ytdlp", loginUrl = "https://passport.bilibili.com/h5-app/passport/login",
        sessionCookies = listOf("SESSDATA"), cookieDomains = listOf("bilibili.com"), desktopLogin = false),
    WEIBO("微博", listOf("weibo.com", "weibo.cn", "t.cn"),
        engine = "ytdlp", loginUrl = "https://m.weibo.cn/login",
        sessionCookies = listOf("SUB"), cookieDomains = listOf("weibo.com", "weibo.cn"), desktopLogin = false),
    XIGUA("西瓜视频", listOf("ixigua.com"),
        engine = "ytdlp", cookieDomains = listOf("ixigua.com")),
    TOUTIAO("今日头条", listOf("toutiao.com", "toutiaocdn.com", "snssdk.cn"),
        engine = "ytdlp", cookieDomains = listOf("toutiao.com")),
    /**
     * YouTube takes every default: the ytdlp engine, no login entry, no session cookies and no
     * cookie domains.
     */
    YOUTUBE("YouTube", listOf("youtube.com", "youtu.be", "youtube-nocookie.com")),
    TIKTOK("TikTok", listOf("tiktok.com"),
        engine = "ytdlp", cookieDomains = listOf("tiktok.com")),
    INSTAGRAM("Instagram", listOf("instagram.com", "instagr.am"),
        engine = "ytdlp", loginUrl = "https://www.instagram.com/accounts/login/",
        sessionCookies = listOf("sessionid"), cookieDomains = listOf("instagram.com"), desktopLogin = false),
    X("X / Twitter", listOf("x.com", "twitter.com", "t.co", "fxtwitter.com", "vxtwitter.com"),
        engine = "ytdlp", loginUrl = "https://x.com/i/flow/login",
        sessionCookies = listOf("auth_token"), cookieDomains = listOf("x.com", "twitter.com"), desktopLogin = false),
    FACEBOOK("Facebook", listOf("facebook.com", "fb.watch", "fb.com"),
        engine = "ytdlp", loginUrl = "https://m.facebook.com/login/",
        sessionCookies = listOf("c_user"), cookieDomains = listOf("facebook.com"), desktopLogin = false),
    VIMEO("Vimeo", listOf("vimeo.com"),
        engine = "ytdlp", loginUrl = "https://vimeo.com/log_in",
        sessionCookies = listOf("vimeo"), cookieDomains = listOf("vimeo.com")),
    /**
     * Its empty hosts list means matchesHost is always false for OTHER, so it is reached only
     * through the fallback in ofHost.
     */
    OTHER("其他网站", emptyList());

    /** engine 不是 "ytdlp" 即走原生解析。 */
    val native: Boolean get() = engine != "ytdlp"

    /**
     * host 等于某个域名或是其子域名时匹配（忽略大小写和末尾的点）。
     */
    fun matchesHost(host: String): Boolean {
        val h = host.lowercase().trimEnd('.')
        return hosts.any { h == it || h.endsWith(".$it") }
    }

    companion object {
        /* 按 entries 顺序匹配，跳过 OTHER；都不匹配时返回 OTHER。 */
        fun ofHost(host: String): Platform =
            entries.firstOrNull { it != OTHER && it.matchesHost(host) } ?: OTHER
        /**
         * Whatever host string Links.host returns goes through the same ordered lookup, and any
         * host that matches nothing yields OTHER.
         */
        fun ofUrl(url: String): Platform = ofHost(Links.host(url))
        /**
         * The comparison uses the constant name and is case-sensitive, so "DOUYIN" matches while
         * "douyin" or the label "抖音" does not. A null or unknown name returns null.
         */
        fun byName(name: String?): Platform? = entries.firstOrNull { it.name == name }
        /** 按 entries 顺序返回有登录入口的平台。 */
        val loginable: List<Platform> get() = entries.filter { it.loginUrl != null }
    }
}
