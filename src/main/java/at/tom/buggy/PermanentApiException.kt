/*
 * An IOException holding the HTTP status code and response body.
 */
package at.tom.buggy

import java.io.IOException

class PermanentApiException(val code: Int, val body: String) : IOException("HTTP $code (permanent): $body")
