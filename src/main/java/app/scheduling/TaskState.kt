package app.scheduling

/**
 * Allows to track the state of a repeating task.
 */
enum class TaskState {
    /**
     * Allows to identify the repeated task's inactivity.
     */
    STOPPED,

    /**
     * Allows to identify the repeated task's activity.
     */
    RUNNING,

    /**
     * Allows to identify the repeated task's inactivity without resetting its state.
     */
    PAUSED;

}
