package com.syvitra.shiying

/** 作品不可用；[reason] 为原因，[final] 标记是否为最终结论。 */
class PostUnavailable(
    val reason: String,
    message: String,
    val final: Boolean
) : Exception(message)
