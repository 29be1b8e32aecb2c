// Stand-in for androidx.core's ActivityCompat (an AAR on Google's repository, not reachable here):
// only the member these modules use.
package androidx.core.app

import android.content.Context

object ActivityCompat {
  @JvmStatic
  fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
