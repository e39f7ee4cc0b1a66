/*
 * Holds one badge's identity and its mutable progress, serializable with kotlinx.serialization.
 */
package com.evtator.pokemonleague.profile

import kotlinx.serialization.Serializable

/**
 * Progress fields have defaults, so serialized input may omit them.
 */
@Serializable
data class Badge(
    val badgeName: String,
    val badgeId: String,
    var obtained: Boolean = false,
    var obtainedDate: Long? = null,
    var attempts: Int = 0,
)
