package com.syvitra.shiying

/** Message built for direct display to the user. */
class UserError(message: String) : Exception(message)
