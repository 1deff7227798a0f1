package com.syvitra.shiying

/**
 * Exception whose every instance carries the same fixed cancellation message.
 */
class Cancelled : Exception("已取消")
