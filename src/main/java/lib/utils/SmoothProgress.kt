package lib.utils

/**
 * EventBus events for com.rendatro.core.SmoothProgressManager.
 */
object SmoothProgress {
    /**
     * @param duration milliseconds before the bar stops by itself.
     */
    open class SmoothProgressStartEvent @JvmOverloads constructor(val duration: Int = 3000)

    open class SmoothProgressStopEvent
}
