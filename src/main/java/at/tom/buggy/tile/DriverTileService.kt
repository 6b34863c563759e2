/*
 * Provides a Quick Settings tile that starts a trip for the configured user through SyncManager.
 * Each time the panel starts listening, the tile is reset to an inactive label built from
 * Prefs.me. A click enqueues a manual start with source "Tile" and marks the tile active until the
 * next refresh.
 */
package at.tom.buggy.tile

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import at.tom.buggy.Prefs
import at.tom.buggy.R
import at.tom.buggy.SyncManager

/**
 * Quick-Settings Tile: Auf "Ich fahre" tippen starte deine Fahrt direkt aus
 * der Kontrollleiste.
 */
class DriverTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        val ctx = applicationContext
        val me = Prefs.me(ctx) ?: return  // nicht eingerichtet: No-Op
        SyncManager.enqueueStart(ctx, me, "manual", "Tile")
        qsTile?.apply {
            label = "${me.replaceFirstChar { it.uppercase() }} fährt"
            state = Tile.STATE_ACTIVE
            // Inside apply this resolves to the receiver's Tile.updateTile(), not the private
            // method, and pushes the new label and state to the system UI.
            updateTile()
        }
    }

    private fun updateTile() {
        val ctx = applicationContext
        val me = Prefs.me(ctx)
        qsTile?.apply {
            icon = Icon.createWithResource(ctx, R.drawable.ic_buggy)
            if (me == null) {
                label = "Buggy: nicht eingerichtet"
                state = Tile.STATE_INACTIVE
            } else {
                label = "Ich fahre (${me.replaceFirstChar { it.uppercase() }})"
                // The state is inactive in both branches, so the active state set by onClick lasts
                // only until the panel is shown again.
                state = Tile.STATE_INACTIVE
            }
            updateTile()
        }
    }
}
