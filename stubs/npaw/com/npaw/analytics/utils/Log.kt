// Stand-in for the analytics SDK's logger of its analytics module. It is not the SDK's own code.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log.Logger

object Log {
    val com.npaw.shared.extensions.Log.analytics: Logger by lazy { Logger("Analytics") }
}
