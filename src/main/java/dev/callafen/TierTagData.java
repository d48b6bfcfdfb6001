package dev.callafen;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Tier tags per player, as RankedTagger renders them. */
final class TierTagData {
    private TierTagData() { }

    /** Website mode names; a kit's mode is the ranked website-kit-map entry or the kit id itself. */
    static final List<String> MODES = List.of("No Debuff", "Sword", "Axe", "Crystal", "UHC", "SMP", "Pot", "Mace");
    static final List<String> CORE = List.of("No Debuff", "Sword", "Axe", "Crystal", "UHC");

    record KitTag(int tier, String mode) { }

    /** kits holds only tested kits, keyed by kit id; position is 1-based by score (ties share a place). */
    record PlayerTag(Map<String, KitTag> kits, int position, int score, int testedCoreCount) {
        /** BEST_CORE, BEST_SUBTIER, OVERALL: the highest tier among core, non-core or all kits; NONE: null; a MODES name: that mode; else a kit id. */
        KitTag select(String source) {
            if (source == null) return null;
            return switch (source) {
                case "NONE" -> null;
                case "BEST_CORE" -> best(t -> CORE.contains(t.mode()));
                case "BEST_SUBTIER" -> best(t -> !CORE.contains(t.mode()));
                case "OVERALL" -> best(t -> true);
                default -> MODES.contains(source) ? best(t -> t.mode().equals(source)) : kits.get(source);
            };
        }
        private KitTag best(Predicate<KitTag> filter) { return kits.values().stream().filter(filter).max(Comparator.comparingInt(KitTag::tier)).orElse(null); }
    }
}
