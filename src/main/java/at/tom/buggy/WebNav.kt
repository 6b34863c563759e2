package at.tom.buggy

import android.content.Context
import android.net.Uri

/**
 * Entscheidet, ob eine URL zum eigenen Server gehört.
 */
object WebNav {

    private fun serverUri(ctx: Context): Uri? {
        val s = Prefs.serverUrl(ctx).trim()
        return if (s.isNotEmpty()) Uri.parse(s) else null
    }

    /** true = Host und Port entsprechen dem konfigurierten eigenen Server. */
    fun isOwnServer(ctx: Context, uri: Uri): Boolean {
        val s = serverUri(ctx) ?: return false
        return uri.host.equals(s.host, ignoreCase = true) && uri.port == s.port
    }

    /** true = eigener Server UND Stammpfad. */
    fun isAppRoot(ctx: Context, uri: Uri): Boolean {
        if (!isOwnServer(ctx, uri)) return false
        val p = uri.path ?: ""
        return p.isEmpty() || p == "/"
    }
}
