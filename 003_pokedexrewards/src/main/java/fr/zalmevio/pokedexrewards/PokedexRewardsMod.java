/*
 * Pays in-game money for Pokedex progress on a server. When the server starts, it loads each
 * player's claimed 2% milestones from a JSON file in the server's save directory. It saves that
 * record after every claim or reset and again when the server stops. Three operator subcommands of
 * /pokedexreward find a connected player by name and read the caught and seen counts from
 * Cobblemon. The caught share of 1025 becomes the highest 2% step reached: check reports the
 * pending total, claim records pending steps and credits money through a guishop console command,
 * and reset forgets a player's claims. The server, file path and claim map are instance state that
 * every handler shares.
 */
package fr.zalmevio.pokedexrewards;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokedex.CaughtCount;
import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import com.cobblemon.mod.common.api.pokedex.SeenCount;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pokedex Rewards Mod for Zoo Academy (Server-Side)
 *
 * Gives PokeDollars to players when they reach milestones:
 * - Every 2% of Pokedex completed
 * - The reward per milestone grows with each 10% completion range
 *
 * Uses guishop to add money via command.
 */
public class PokedexRewardsMod implements ModInitializer {
	public static final String MOD_ID = "pokedex-rewards";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	// Total Pokemon in National Pokedex
	private static final int TOTAL_POKEMON = 1025;

	// Gson for JSON persistence
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	// Reward per 2% milestone, by completion range [from, to)
	private static final Map<int[], Integer> REWARDS_BY_RANGE = new LinkedHashMap<>();
	static {
		// Keys are int[] arrays, which compare by identity, so the map is only iterated in
		// insertion order by getRewardForMilestone and never queried with get. The ranges do not
		// overlap and together cover 0 to 99, and step 100 is handled separately there.
		REWARDS_BY_RANGE.put(new int[]{0, 10}, 2000);
		REWARDS_BY_RANGE.put(new int[]{10, 20}, 4000);
		REWARDS_BY_RANGE.put(new int[]{20, 30}, 6000);
		REWARDS_BY_RANGE.put(new int[]{30, 40}, 8000);
		REWARDS_BY_RANGE.put(new int[]{40, 50}, 10000);
		REWARDS_BY_RANGE.put(new int[]{50, 60}, 12000);
		REWARDS_BY_RANGE.put(new int[]{60, 70}, 14000);
		REWARDS_BY_RANGE.put(new int[]{70, 80}, 16000);
		REWARDS_BY_RANGE.put(new int[]{80, 90}, 18000);
		REWARDS_BY_RANGE.put(new int[]{90, 100}, 20000);
	}

	// File to store claimed milestones for each player
	private Path claimedFilePath;

	// In-memory cache: playerUUID -> list of claimed milestones (percentages)
	private Map<String, List<Integer>> claimedMilestones = new HashMap<>();

	/**
	 * Set once the server has started; every command handler dereferences it, so commands work
	 * only after SERVER_STARTED has fired.
	 */
	private MinecraftServer server;

	@Override
	public void onInitialize() {
		LOGGER.info("Initializing Pokedex Rewards Mod for Zoo Academy");

		// Register server lifecycle events
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			this.server = server;
			// The file path depends on the started server, so it is known only from this point,
			// and both load and save rely on it.
			this.claimedFilePath = server.method_27050(class_5218.field_24188).resolve("pokedex_rewards_claimed.json");
			// Replaces the claim map only if the file exists.
			loadClaimedMilestones();
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// Writes the whole map once more so claims survive a restart; claim and reset also
			// save immediately.
			saveClaimedMilestones();
		});

		// Register commands
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			registerCommands(dispatcher);
		});
	}

	/**
	 * Register commands for checking and claiming rewards
	 */
	private void registerCommands(CommandDispatcher<class_2168> dispatcher) {
		// Each subcommand takes a player argument and passes that player's name to its handler,
		// which looks the player up again among connected players.
		dispatcher.register(
			class_2170.method_9247("pokedexreward")
				.requires(source -> source.method_9259(2)) // OP level 2
				// /pokedexreward check <player>
				.then(class_2170.method_9247("check")
					.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(ctx -> executeCheck(ctx, class_2186.method_9315(ctx, "player").method_5477().getString())))
				)
				// /pokedexreward claim <player>
				.then(class_2170.method_9247("claim")
					.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(ctx -> executeClaim(ctx, class_2186.method_9315(ctx, "player").method_5477().getString())))
				)
				// /pokedexreward reset <player>
				.then(class_2170.method_9247("reset")
					.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(ctx -> executeReset(ctx, class_2186.method_9315(ctx, "player").method_5477().getString())))
				)
		);
	}

	/**
	 * Check command - show pending rewards
	 */
	private int executeCheck(CommandContext<class_2168> ctx, String playerName) {
		// Returns 0 with an error to the command source when no connected player has that name.
		class_3222 player = server.method_3760().method_14566(playerName);
		if (player == null) {
			ctx.getSource().method_9213(class_2561.method_43470("Joueur non trouve: " + playerName));
			return 0;
		}

		PokedexStats stats = getPokedexStats(player);
		// Only reads the claim map, so check never marks anything as claimed.
		int pendingReward = calculatePendingReward(player.method_5845(), stats.currentMilestone);

		// Send to player
		player.method_43496(class_2561.method_43470(""));
		// Messages go to the target player, not to the command source; the § codes set colour and
		// bold.
		player.method_43496(class_2561.method_43470("\u00a76\u00a7l\u2605 Assistant de Chen \u00a7r\u00a77:"));
		player.method_43496(class_2561.method_43470("\u00a77Tu as capture \u00a7e" + stats.caught + "\u00a77 Pokemon et vu \u00a7b" + stats.seen + "\u00a77!"));
		player.method_43496(class_2561.method_43470("\u00a77Completion: \u00a7a" + String.format("%.1f", stats.completionPercent) + "%\u00a77 du Pokedex National!"));

		if (pendingReward > 0) {
			player.method_43496(class_2561.method_43470(""));
			player.method_43496(class_2561.method_43470("\u00a7eRecompenses en attente: \u00a76+" + pendingReward + " PokeDollars\u00a7e!"));
			player.method_43496(class_2561.method_43470("\u00a77Parle-moi encore pour les recuperer!"));
		} else {
			player.method_43496(class_2561.method_43470(""));
			player.method_43496(class_2561.method_43470("\u00a77Tu as deja recupere toutes tes recompenses."));
			player.method_43496(class_2561.method_43470("\u00a77Continue a capturer des Pokemon et reviens me voir!"));
		}

		return 1;
	}

	/**
	 * Claim command - give pending rewards via guishop add
	 */
	private int executeClaim(CommandContext<class_2168> ctx, String playerName) {
		class_3222 player = server.method_3760().method_14566(playerName);
		if (player == null) {
			ctx.getSource().method_9213(class_2561.method_43470("Joueur non trouve: " + playerName));
			return 0;
		}

		String uuid = player.method_5845();
		PokedexStats stats = getPokedexStats(player);
		// Each entry is {milestone, reward}. For example, 300 caught gives step 28, and with
		// nothing claimed there are fourteen entries, 2 to 28, worth 58000 in total.
		List<int[]> pendingMilestones = getPendingMilestones(uuid, stats.currentMilestone);

		if (pendingMilestones.isEmpty()) {
			player.method_43496(class_2561.method_43470(""));
			player.method_43496(class_2561.method_43470("\u00a76\u00a7l\u2605 Assistant de Chen \u00a7r\u00a77:"));
			player.method_43496(class_2561.method_43470("\u00a77Tu n'as pas de nouvelles recompenses pour le moment."));
			player.method_43496(class_2561.method_43470("\u00a77Continue ton aventure et reviens me voir!"));
			// Returns 0 when nothing is pending, and no money command is run.
			return 0;
		}

		// Calculate total reward
		int totalReward = 0;
		// computeIfAbsent creates the player's list here, unlike getPendingMilestones, which only
		// reads it.
		List<Integer> claimed = claimedMilestones.computeIfAbsent(uuid, k -> new ArrayList<>());
		for (int[] milestone : pendingMilestones) {
			// All 50 steps from 2 to 100 add up to at most 568000, so even after the later ×100
			// the amount stays well inside int range.
			totalReward += milestone[1];
			claimed.add(milestone[0]);
		}

		// Keeps the stored list ascending. Claims are recorded and written to disk before the
		// guishop command is sent.
		Collections.sort(claimed);

		// Save claimed milestones
		saveClaimedMilestones();

		// Multiply by 100 because the amount is given with 2 decimal places (600 = 6 PokeDollars)
		int amountWithDecimals = totalReward * 100;

		// Execute guishop add command
		server.method_3734().method_44252(
			server.method_3739(),
			"guishop balance guishop:credit add " + playerName + " " + amountWithDecimals
		);

		// Confirm to player
		player.method_43496(class_2561.method_43470(""));
		player.method_43496(class_2561.method_43470("\u00a76\u00a7l\u2605 Assistant de Chen \u00a7r\u00a77:"));
		player.method_43496(class_2561.method_43470("\u00a77Tu as capture \u00a7e" + stats.caught +
			"\u00a77 Pokemon (\u00a7a" + String.format("%.1f", stats.completionPercent) + "%\u00a77)!"));
		player.method_43496(class_2561.method_43470("\u00a7aRecompense: \u00a7e+" + totalReward + " PokeDollars\u00a7a!"));
		player.method_43496(class_2561.method_43470("\u00a77Continue ton aventure et reviens me voir!"));

		// Logs the total in whole PokeDollars, not the ×100 amount sent to guishop.
		LOGGER.info("Player {} claimed {} PokeDollars for Pokedex milestones", playerName, totalReward);
		return 1;
	}

	/**
	 * Reset command - clear claimed milestones for a player
	 */
	private int executeReset(CommandContext<class_2168> ctx, String playerName) {
		class_3222 player = server.method_3760().method_14566(playerName);
		if (player == null) {
			ctx.getSource().method_9213(class_2561.method_43470("Joueur non trouve: " + playerName));
			return 0;
		}

		// Removing the entry makes every step up to the player's current one pending again. A
		// player with no entry is not an error.
		claimedMilestones.remove(player.method_5845());
		saveClaimedMilestones();

		// Confirmation goes to the command source, not the player.
		ctx.getSource().method_9226(
			() -> class_2561.method_43470("\u00a7aRecompenses Pokedex reinitialisees pour " + playerName),
			true
		);
		return 1;
	}

	/**
	 * Get Pokedex statistics for a player
	 */
	private PokedexStats getPokedexStats(class_3222 player) {
		// Only the caught count drives completion; the seen count is just displayed.
		PokedexManager pokedex = Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player);
		int caught = pokedex.getGlobalCalculatedValue(CaughtCount.INSTANCE);
		int seen = pokedex.getGlobalCalculatedValue(SeenCount.INSTANCE);
		// Example: 300 caught gives 300 × 100 / 1025 ≈ 29.27%. The cast on the next line binds
		// before the division, so 29.27 becomes 29, then 29 / 2 * 2 = 28. A full dex of 1025 gives
		// exactly 100.
		double completionPercent = (caught * 100.0) / TOTAL_POKEMON;

		// Round down to the last reached 2% step
		int currentMilestone = (int) completionPercent / 2 * 2;

		return new PokedexStats(caught, seen, completionPercent, currentMilestone);
	}

	/**
	 * Get the reward for a specific milestone percentage
	 */
	private int getRewardForMilestone(int milestone) {
		// Linear scan over the ten ranges; for example, milestone 28 falls in [20, 30) and pays
		// 6000.
		for (Map.Entry<int[], Integer> entry : REWARDS_BY_RANGE.entrySet()) {
			int[] range = entry.getKey();
			if (milestone >= range[0] && milestone < range[1]) {
				return entry.getValue();
			}
		}
		// Step 100 lies outside the last half-open range [90, 100), so it is matched here and pays
		// the same as the 90s.
		if (milestone >= 100) {
			return 20000;
		}
		// Reached only for negative input, which the step loop never produces.
		return 0;
	}

	/**
	 * Get list of pending milestones (not yet claimed)
	 */
	private List<int[]> getPendingMilestones(String uuid, int currentMilestone) {
		// getOrDefault with a fresh list reads without adding an entry, so players who never
		// claimed stay out of the saved file.
		List<Integer> claimed = claimedMilestones.getOrDefault(uuid, new ArrayList<>());
		List<int[]> pending = new ArrayList<>();

		// Steps start at 2 because 0% pays nothing, and they include currentMilestone itself. When
		// currentMilestone is 0 or 1 the loop never runs and the list is empty. Claimed steps are
		// skipped even if the stored list holds duplicates.
		for (int milestone = 2; milestone <= currentMilestone; milestone += 2) {
			if (!claimed.contains(milestone)) {
				int reward = getRewardForMilestone(milestone);
				pending.add(new int[]{milestone, reward});
			}
		}

		return pending;
	}

	/**
	 * Calculate total pending reward for a player
	 */
	private int calculatePendingReward(String uuid, int currentMilestone) {
		// Sums the reward half of each pending pair, so the total shown by check matches what
		// claim would pay.
		return getPendingMilestones(uuid, currentMilestone).stream()
			.mapToInt(m -> m[1])
			.sum();
	}

	/**
	 * Pokedex statistics record
	 */
	private record PokedexStats(int caught, int seen, double completionPercent, int currentMilestone) {}

	/**
	 * Load claimed milestones from file
	 */
	private void loadClaimedMilestones() {
		// If the file is missing, the map keeps its current contents, which are empty at first
		// start.
		if (Files.exists(claimedFilePath)) {
			try (Reader reader = Files.newBufferedReader(claimedFilePath)) {
				Type type = new TypeToken<Map<String, List<Integer>>>(){}.getType();
				claimedMilestones = GSON.fromJson(reader, type);
				// Gson returns null for an empty file, so an empty map is put in its place to keep
				// later calls from failing.
				if (claimedMilestones == null) {
					claimedMilestones = new HashMap<>();
				}
				LOGGER.info("Loaded claimed milestones for {} players", claimedMilestones.size());
			} catch (Exception e) {
				LOGGER.error("Failed to load claimed milestones", e);
				// A corrupt file leaves an empty map, and the next save overwrites the file with
				// only new claims.
				claimedMilestones = new HashMap<>();
			}
		}
	}

	/**
	 * Save claimed milestones to file
	 */
	private void saveClaimedMilestones() {
		try {
			// Creates the parent directory if needed, then rewrites the whole file from the map.
			// Failures are only logged, and the claims kept in memory stay as they are.
			Files.createDirectories(claimedFilePath.getParent());
			try (Writer writer = Files.newBufferedWriter(claimedFilePath)) {
				GSON.toJson(claimedMilestones, writer);
			}
			LOGGER.info("Saved claimed milestones for {} players", claimedMilestones.size());
		} catch (Exception e) {
			LOGGER.error("Failed to save claimed milestones", e);
		}
	}
}
