package de.cydalin.stammbaum.brickbuilder.relation;

import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.TextModule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Compares the user's modules with the shipped standard modules.
 * <p>
 * A module taken over from the standard set keeps the id of its standard module (origin id) and
 * the content hash the standard module had when it was taken over (origin hash). A module is
 * <em>customized</em> when its own content no longer gives that hash; the standard module has
 * <em>changed</em> when its current hash differs from the stored one.
 */
public class ModuleDefaults {

    /**
     * Sorts the standard modules against the local ones:
     * <ul>
     *   <li>new: standard modules that no local module was taken over from;</li>
     *   <li>updated: the standard module changed and the local copy is not customized, so the
     *       update can be taken over without asking;</li>
     *   <li>conflicts: the standard module changed and the local copy is customized too;</li>
     *   <li>local only: local modules without a standard module (own modules, and copies whose
     *       standard module was withdrawn);</li>
     *   <li>unchanged: copies whose standard module was withdrawn; they stay as they are and are
     *       detached from the standard set.</li>
     * </ul>
     * Standard modules whose hash equals the stored origin hash need nothing and are not listed.
     */
    public SyncResult compare(final RuleSet local, final RuleSet defaults) {
        SyncResult result = new SyncResult();
        Map<Integer, TextModule> localByOrigin = new HashMap<>();
        for (TextModule m : local.getModules()) {
            // When several local modules share an origin id, only the first in list order is
            // compared with the standard module.
            if (m.getOriginId() != null) localByOrigin.putIfAbsent(m.getOriginId(), m);
        }
        Map<Integer, TextModule> standardById = new HashMap<>();
        for (TextModule standard : defaults.getModules()) {
            // Kept so the second loop can find local copies whose standard module is no longer
            // shipped.
            standardById.put(standard.getId(), standard);
            TextModule existing = localByOrigin.get(standard.getId());
            if (existing == null) {
                result.newModules.add(standard);
            } else if (!Objects.equals(existing.getOriginHash(), standard.getOriginHash())) {
                // Each call scans all local modules again to map ids to origin ids.
                if (isCustomized(existing, local.getModules())) {
                    result.conflicts.add(new ConflictModule(existing, standard));
                } else {
                    result.updatedModules.add(new UpdatedModule(existing, standard));
                }
            }
        }
        for (TextModule m : local.getModules()) {
            if (m.getOriginId() == null) {
                result.localOnlyModules.add(m);
            } else if (!standardById.containsKey(m.getOriginId())) {
                // A withdrawn copy is listed both as local only and as unchanged.
                result.localOnlyModules.add(m);
                result.unchangedModules.add(m);
            }
        }
        return result;
    }

    /**
     * True when a module taken over from the standard set was changed by the user since, that is
     * when its content no longer gives its origin hash. Own modules are never customized.
     *
     * @param localModules all local modules; needed to express suppressed ids as standard ids
     */
    public static boolean isCustomized(final TextModule module, final List<TextModule> localModules) {
        // A module without a stored origin hash cannot be compared, so it counts as not
        // customized.
        if (module == null || module.getOriginId() == null || module.getOriginHash() == null) return false;
        Map<Integer, Integer> originOf = new HashMap<>();
        for (TextModule m : localModules) {
            if (m.getOriginId() != null) originOf.put(m.getId(), m.getOriginId());
        }
        // Suppressed ids are written as the standard ids they stand for. If a copy suppresses
        // local module 57, which was taken over from standard 12, it hashes "12", just like the
        // standard module. Own modules become "local:57", which never equals a standard id.
        String hash = contentHash(module, id -> originOf.containsKey(id) ? String.valueOf(originOf.get(id)) : "local:" + id);
        return !hash.equals(module.getOriginHash());
    }

    /**
     * Hash over the content that the standard set defines: name, section, scope, priority,
     * condition, template and the suppressed modules. Suppressed ids are written through
     * {@code reference}, so local ids can be expressed as the standard ids they stand for. The
     * activation is the user's choice and not part of the hash.
     */
    public static String contentHash(final TextModule module, final Function<Integer, String> reference) {
        List<String> parts = new ArrayList<>();
        parts.add(module.getName());
        parts.add(module.getSection() == null ? null : module.getSection().name());
        parts.add(module.getScope() == null ? null : module.getScope().name());
        parts.add(String.valueOf(module.getPriority()));
        parts.add(module.getCondition());
        parts.add(module.getTemplate());
        // The ids are sorted, so their order does not change the hash. They are sorted as strings,
        // so "10" comes before "9".
        module.getSuppressedIds().stream().map(reference).sorted().forEach(parts::add);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                digest.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
                // The zero byte separates the parts. Without it, "ab","c" and "a","bc" would give
                // the same hash.
                digest.update((byte) 0);
            }
            // Only the first 16 hex characters (64 bits) are kept. Changing this length makes
            // every stored origin hash differ, so every copy looks customized and every standard
            // module looks changed.
            return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** A local copy whose standard module changed while the copy is customized too. */
    public static class ConflictModule {
        private final TextModule local;
        private final TextModule standard;

        public ConflictModule(final TextModule local, final TextModule standard) {
            this.local = local;
            this.standard = standard;
        }

        public TextModule getLocal() {
            return local;
        }

        public TextModule getStandard() {
            return standard;
        }
    }

    /** A local copy, not customized, whose standard module changed. */
    public static class UpdatedModule {
        private final TextModule local;
        private final TextModule standard;

        public UpdatedModule(final TextModule local, final TextModule standard) {
            this.local = local;
            this.standard = standard;
        }

        public TextModule getLocal() {
            return local;
        }

        public TextModule getStandard() {
            return standard;
        }
    }

    /** Result of {@link #compare(RuleSet, RuleSet)}. */
    public static class SyncResult {
        private final List<TextModule> newModules = new ArrayList<>();
        private final List<UpdatedModule> updatedModules = new ArrayList<>();
        private final List<ConflictModule> conflicts = new ArrayList<>();
        private final List<TextModule> localOnlyModules = new ArrayList<>();
        private final List<TextModule> unchangedModules = new ArrayList<>();

        /** Standard modules not yet taken over. */
        public List<TextModule> getNewModules() {
            return newModules;
        }

        public List<UpdatedModule> getUpdatedModules() {
            return updatedModules;
        }

        public List<ConflictModule> getConflicts() {
            return conflicts;
        }

        public List<TextModule> getLocalOnlyModules() {
            return localOnlyModules;
        }

        /** Local copies of withdrawn standard modules. */
        public List<TextModule> getUnchangedModules() {
            return unchangedModules;
        }

        /** True when nothing is new, updated or in conflict. */
        public boolean isUpToDate() {
            // Local-only and unchanged modules need no action, so they do not count here.
            return newModules.isEmpty() && updatedModules.isEmpty() && conflicts.isEmpty();
        }
    }
}
