/*
 * Models a touch lifecycle as two parallel three-state chains, one for pointers that went down
 * inside the area and one for those that went down outside. A move turns DOWN into MOVING, a lift
 * turns DOWN or MOVING into UP, and UP absorbs both. No transition crosses chains, so isOutside
 * stays fixed for a pointer's life.
 */
package app.storage

enum class TouchPhase : PhaseTransition, OutsideCheck {
    DOWN {
        override fun afterMove() = MOVING
        override fun afterUp() = UP
        override val isOutside = false
    },
    MOVING {
        override fun afterMove() = this
        override fun afterUp() = UP
        override val isOutside = false
    },
    UP {
        override fun afterMove() = this
        override fun afterUp() = this
        override val isOutside = false
    },
    OUT_DOWN {
        override fun afterMove() = OUT_MOVING
        override fun afterUp() = OUT_UP
        override val isOutside = true
    },
    OUT_MOVING {
        override fun afterMove() = this
        override fun afterUp() = OUT_UP
        override val isOutside = true
    },
    OUT_UP {
        override fun afterMove() = this
        override fun afterUp() = this
        override val isOutside = true
    };
}
