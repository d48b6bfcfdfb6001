/*
 * Builds translatable components for tier and kit icons, keyed from CompetitiveLedger.LABELS or
 * from a normalised kit id.
 */
package dev.callafen;

import java.util.Locale;

import net.kyori.adventure.text.Component;

/** Client-side icon translation keys for ranked tiers and kits. */
final class RankedIconPack {
    private RankedIconPack() { }

    /**
     * Tiers are 1-based; values outside 1..LABELS.length give an empty component.
     */
    static Component tier(int rank) {
        return rank < 1 || rank > CompetitiveLedger.LABELS.length
                ? Component.empty()
                : Component.translatable("riftranked.icon.rank." + CompetitiveLedger.LABELS[rank - 1]
                .toLowerCase(Locale.ROOT), "");
    }

    /**
     * Each run of non-alphanumeric characters becomes one underscore: Sword PvP becomes sword_pvp.
     */
    static Component kit(String kitId) {
        return Component.translatable("riftranked.icon.kit." + kitId.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_"), kitId);
    }
}
