/*
 * Holds one pointer's touch state: position, contact size and time at touch-down, plus the latest
 * sample and the one before it. The constructor records the down state and a DOWN or OUT_DOWN
 * phase. move, up and lift each shift the current sample into the prev fields through update, then
 * advance the phase through TouchPhase.
 */
package app.storage

class TouchPointer {
    var toolType: ToolType = ToolType.FINGER
        private set
    var pointerId: Int = -1
        private set

    var phase: TouchPhase
        private set
    var downX: Float
        private set
    var downY: Float
        private set
    private var downMajor: Float
    private var downMinor: Float
    var downTime: Long
        private set
    var x: Float
        private set
    var y: Float
        private set
    private var major: Float
    private var minor: Float
    var eventTime: Long
        private set
    /**
     * NaN until the first update, so a new pointer has no previous sample.
     */
    var prevX = Float.NaN
        private set
    var prevY = Float.NaN
        private set
    var prevTime: Long = 0
        private set
    /**
     * reset sets pointerId to -1, which makes this false but leaves the coordinates in place.
     */
    val isActive: Boolean
        get() = pointerId >= 0
    /**
     * Counts samples including the down sample, so it starts at 1 and each update adds one.
     */
    private var sampleCount: Long = 1


    // 重置对象状态
    fun reset() {
        toolType = ToolType.UNKNOWN
        pointerId = -1
    }

    /**
     * Copies all 17 stored fields, private ones included, so the clone reproduces this pointer's
     * full state.
     */
    fun copyTo(clone: TouchPointer) {
        clone.toolType = toolType
        clone.pointerId = pointerId
        clone.phase = phase
        clone.downX = downX
        clone.downY = downY
        clone.downMajor = downMajor
        clone.downMinor = downMinor
        clone.downTime = downTime
        clone.x = x
        clone.y = y
        clone.major = major
        clone.minor = minor
        clone.eventTime = eventTime
        clone.prevX = prevX
        clone.prevY = prevY
        clone.prevTime = prevTime
        clone.sampleCount = sampleCount
    }

    constructor(
        pointerId: Int = -1,
        x: Float = Float.NaN,
        y: Float = Float.NaN,
        major: Float = Float.NaN, minor: Float = major,
        eventTime: Long = 0,
        trackType: ToolType = ToolType.FINGER,
        outside: Boolean = false
    ) {
        this.pointerId = pointerId
        // The outside flag is decided once here through the starting phase; later transitions keep
        // it.
        this.phase = if (outside) TouchPhase.OUT_DOWN else TouchPhase.DOWN
        this.downX = x
        this.downY = y
        this.downMajor = major
        this.downMinor = minor
        this.downTime = eventTime
        this.x = x
        this.y = y
        this.major = major
        this.minor = minor
        this.eventTime = eventTime
        this.toolType = trackType
    }

    fun update(x: Float, y: Float, major: Float, minor: Float, eventTime: Long) {
        this.prevX = this.x
        this.prevY = this.y
        this.prevTime = this.eventTime
        this.x = x
        this.y = y
        this.major = major
        this.minor = minor
        this.eventTime = eventTime
        sampleCount++
    }

    fun move(x: Float, y: Float, major: Float, minor: Float, eventTime: Long) {
        update(x, y, major, minor, eventTime)
        this.phase = phase.afterMove()
    }

    fun up(x: Float, y: Float, major: Float, minor: Float, eventTime: Long) {
        update(x, y, major, minor, eventTime)
        this.phase = phase.afterUp()
    }

    /**
     * Ends the pointer without new coordinates by repeating the last position and size with a new
     * time, so prevX and prevY equal x and y afterwards; for example, a MOVING pointer becomes UP.
     */
    fun lift(eventTime: Long) {
        update(x, y, major, minor, eventTime)
        this.phase = phase.afterUp()
    }
}
