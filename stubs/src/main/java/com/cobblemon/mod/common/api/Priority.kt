// Stand-in for Cobblemon's event Priority: listeners run from HIGHEST to LOWEST.
package com.cobblemon.mod.common.api

enum class Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
