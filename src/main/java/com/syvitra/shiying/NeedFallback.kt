package com.syvitra.shiying

/**
 * The native resolver could not get a definitive answer. [likelyImages] hints
 * that the post is an image post; [filtered] carries the platform-level
 * rejection, if any.
 */
class NeedFallback(
    val id: String,
    val likelyImages: Boolean,
    val why: String,
    val filtered: PostUnavailable?
) : Exception(why)
