package app.coroutine2

/**
 * Completion handler node registered in a job.
 */
internal abstract class JobNode : CompletionHandlerBase(), Incomplete, DisposableHandle {

    /**
     * Must be assigned before dispose or toString is called; reading it earlier throws.
     */
    lateinit var job: JobSupport

    /**
     * A null list with isActive true makes the node a single active incomplete state.
     */
    override val list: NodeList?
        get() = null // empty (always active) by default

    override val isActive: Boolean
        get() = true

    override fun dispose() = job.removeNode(this)

    override fun toString(): String = "${this.simpleClassName}@${this.hexAddress}[job@${job.hexAddress}]"
}
