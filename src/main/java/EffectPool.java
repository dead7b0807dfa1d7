/**
 * Singleton pool for short-lived visual {@link Mover} effects. Manages a
 * re-usable array of {@code Mover}s that are allocated on demand and
 * assigned to active slots through the {@code effectIndices} array.
 *
 * <p>The pool can be bulk-reset via {@link #releaseAll()}, and its active
 * entries are stepped via {@link #refreshAll()}.</p>
 */
public final class EffectPool {

    /** The effect pool itself. Indexed slots hold {@code Mover}s used as visual effects. */
    public Mover[] effects = new Mover[10];

    /** Indices into {@code effects[]} for currently-active entries, valid in [0, activeCount). */
    public short[] effectIndices = new short[10];

    /** Number of currently-active effect slots; used to bound iteration in {@link #refreshAll()}. */
    public int activeCount = 0;

    /** The singleton instance. */
    private static EffectPool instance;

    private EffectPool() {
    }

    /** Returns the singleton instance. */
    public static EffectPool getInstance() {
        if (instance == null)
            instance = new EffectPool();
        return instance;
    }

    /** Deactivates every slot in the pool and resets activeCount to 0. */
    public final void releaseAll() {
        for (int idx = 0; idx < effects.length; idx++)
            if (effects[idx] != null)
                effects[idx].reset();
        activeCount = 0;
    }

    /**
     * Acquires an inactive slot from the pool, growing the pool if needed.
     * Arrays grow by {@code +5} slots when the active count has reached the
     * pool size.
     *
     * @return the acquired {@code Mover}, or {@code null} if no slot is free
     */
    public final Mover acquire() {
        if (activeCount >= effects.length) {
            Mover[] newEffects = new Mover[effects.length + 5];
            short[] newIndices = new short[effectIndices.length + 5];
            System.arraycopy(effects, 0, newEffects, 0, effects.length);
            System.arraycopy(effectIndices, 0, newIndices, 0, effectIndices.length);
            effects = newEffects;
            effectIndices = newIndices;
        }
        int freeSlot = -1;
        for (short idx = 0; idx < effects.length; idx++) {
            if (effects[idx] == null || effects[idx].sprite == null) {
                freeSlot = idx;
                break;
            }
        }
        if (freeSlot == -1)
            return null;
        if (effects[freeSlot] == null)
            effects[freeSlot] = new Mover();
        effectIndices[activeCount++] = (short) freeSlot;
        return effects[freeSlot];
    }

    /**
     * Steps every currently-active effect in the pool.
     */
    public final void refreshAll() {
        for (int idx = 0; idx < activeCount; idx++) {
            effects[effectIndices[idx]].step();
            effects[effectIndices[idx]].advanceFrame();
        }
    }

    /**
     * Adds a standard effect of the given index for a limited lifetime
     * that equals the full loop duration of that effect animation.
     *
     * @param owner      the sprite set as the effect's target
     * @param effectIndex the effect animation index into
     *                   {@code GameData.effectSheet.frameSequences[]}
     */
    public final void addEffect(Sprite owner, int effectIndex) {
        addTimedEffect(owner, effectIndex,
                GameData.effectSheet.frameSequences[effectIndex].length
                * GameData.effectSheet.frameDelay);
    }

    /**
     * Adds a standard effect of the given index for the specified lifetime.
     *
     * @param owner      the sprite set as the effect's target
     * @param effectIndex the effect animation index
     * @param lifetime   lifetime in ticks
     */
    public final void addTimedEffect(Sprite owner, int effectIndex, int lifetime) {
        Mover effect = acquire();
        effect.init(GameData.effectSheet, effectIndex,
                -1, 0, 0, 0, 0, lifetime, 0);
        effect.setBehavior(6, -1, 3, 0, 0);
        effect.target = owner;
    }
}
