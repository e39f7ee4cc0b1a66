package com.evtator.pokemonleague.gui

/**
 * GUI pour la Ligue Pokemon
 * Le GUI est géré par LeagueContainerMenu qui hérite de ChestMenu
 */
object LeagueGUI {
    // No-op object - actual GUI logic is in LeagueContainerMenu
}
