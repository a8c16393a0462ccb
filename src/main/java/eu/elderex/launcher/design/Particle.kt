package eu.elderex.launcher.design

/**
 * One falling snow particle.
 * radius/dx/dy are already in scaled px; alpha is derived from the remaining life, faded
 * linearly but clamped so alpha never goes negative.
 */
class Particle(
    var x: Float,
    var y: Float,
    var dx: Float,
    var dy: Float,
    var radius: Float,
    private var life: Float,
) {
    /** Derived, not stored — read fresh on every draw. */
    val alpha: Float get() = (life / 255f).coerceIn(0f, 1f)

    /**
     * Advances one frame at [scale]. Once life hits zero the particle respawns back up near
     * the top instead of drifting invisibly.
     */
    fun advance(scale: Float) {
        // The respawn frame only resets, without moving, so a dead particle is never drawn at its
        // old position.
        if (life <= 0f) {
            reset(scale)
            return
        }
        x += dx
        y += dy
        // Life counts frames. At 120 life the alpha is 120/255 ≈ 0.47, so particles never reach
        // full opacity.
        life -= 1f
    }

    fun reset(scale: Float) {
        // Spawns within ±24 of the origin, scaled. For example, at scale 2, x falls in [-48, 48).
        x = (Math.random() * 48.0 - 24.0).toFloat() * scale
        y = 0f
        dx = (Math.random() - 0.5).toFloat() * scale
        dy = Math.random().toFloat() * 3f * scale
        radius = (Math.random() * 2.0 + 2.0).toFloat() * scale
        // Life is 40 to 120 frames and is not scaled.
        life = (Math.random() * 80.0 + 40.0).toFloat()
    }

    /**
     * Keep these ranges in step with reset().
     */
    companion object {
        /** A fresh particle with randomized start position/size. */
        fun random(scale: Float): Particle = Particle(
            x = (Math.random() * 48.0 - 24.0).toFloat() * scale,
            y = 0f,
            dx = (Math.random() - 0.5).toFloat() * scale,
            dy = Math.random().toFloat() * 3f * scale,
            radius = (Math.random() * 2.0 + 2.0).toFloat() * scale,
            life = (Math.random() * 80.0 + 40.0).toFloat(),
        )
    }
}
