package com.evtator.pokemonleague.profile

import kotlinx.serialization.Serializable

@Serializable
data class BadgeCollection(
    var rockBadge: Badge = Badge("Badge Roche", "rock_badge"),
    var cascadeBadge: Badge = Badge("Badge Cascade", "cascade_badge"),
    var thunderBadge: Badge = Badge("Badge Foudre", "thunder_badge"),
    var rainbowBadge: Badge = Badge("Badge Prisme", "rainbow_badge"),
    var marshBadge: Badge = Badge("Badge Marais", "marsh_badge"),
    var volcanoBadge: Badge = Badge("Badge Volcan", "volcano_badge")
) {
    // Nombre de badges actifs obtenus
    fun getCount(): Int = getActiveBadges().count { it.obtained }

    // Vérifie si le joueur a tous les badges (donne accès à la ligue)
    fun hasAllBadges(): Boolean = getCount() == 5

    // Alias de hasAllBadges
    fun canAccessLeague(): Boolean = hasAllBadges()

    // Récupère un badge actif par son ID
    fun getBadgeById(badgeId: String): Badge? {
        // "volcano_badge" falls to else and returns null, so it can never be awarded.
        return when (badgeId) {
            "rock_badge" -> rockBadge
            "cascade_badge" -> cascadeBadge
            "thunder_badge" -> thunderBadge
            "rainbow_badge" -> rainbowBadge
            "marsh_badge" -> marshBadge
            else -> null
        }
    }

    // Attribue un badge
    fun awardBadge(badgeId: String): Boolean {
        val badge = getBadgeById(badgeId)
        // Returns false for unknown IDs and for badges already obtained, so obtainedDate keeps its
        // first award time.
        return if (badge != null && !badge.obtained) {
            badge.obtained = true
            badge.obtainedDate = System.currentTimeMillis()
            true
        } else {
            false
        }
    }

    // Retourne les badges actifs (sans le badge Volcan)
    fun getActiveBadges(): List<Badge> {
        // Exactly five entries; hasAllBadges compares getCount() to 5, so adding or removing one
        // here changes league access.
        return listOf(
            rockBadge,
            cascadeBadge,
            thunderBadge,
            rainbowBadge,
            marshBadge
        )
    }

    // Retourne la liste des badges actifs
    fun getAllBadges(): List<Badge> {
        // Same list as getActiveBadges, so volcanoBadge is left out here too.
        return getActiveBadges()
    }

    // Retourne uniquement les badges obtenus
    fun getObtainedBadges(): List<Badge> {
        return getActiveBadges().filter { it.obtained }
    }

    // Retourne uniquement les badges non obtenus
    fun getMissingBadges(): List<Badge> {
        return getActiveBadges().filter { !it.obtained }
    }
}
