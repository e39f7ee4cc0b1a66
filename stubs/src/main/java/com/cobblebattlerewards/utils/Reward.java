// Stand-in for the battle-rewards mod's Reward: a reward of its config, its name and the message it sends.
package com.cobblebattlerewards.utils;

public record Reward(String name, String message) {}
