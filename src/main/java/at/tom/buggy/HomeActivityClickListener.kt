/*
 * Forwards each click, with coordinates fixed at construction, to the activity's map opener.
 */
package at.tom.buggy

import android.view.View

internal class HomeActivityClickListener(
  private val activity: HomeActivity, private val lat: Double,
  private val lng: Double
) : View.OnClickListener {
  override fun onClick(view: View) {
    activity.openInMapApp(view, lat, lng)
  }
}
