package app.crashlytics.components

import D3.u
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Component factory that looks up a qualified [Executor] in the container and wraps it.
 *
 * The variant constants indicate which qualification to use on the Executor request.
 */
class ExecutorFactory(@JvmField val variant: Int) : D3.f_2 {

  /**
   * Every branch looks up an Executor qualified by a different C3 class and wraps it with
   * asCoroutineDispatcher(); the container must be a P3.c_2 or the cast throws.
   */
  override fun create(container: D3.d_2): Any {
    when (variant) {
      1 -> {
        val type =
          u(C3.a_2::class.java, Executor::class.java)
        return ((container as P3.c_2).d(type) as Executor).asCoroutineDispatcher()
      }
      2 -> {
        val type =
          u(C3.c_2::class.java, Executor::class.java)
        return ((container as P3.c_2).d(type) as Executor).asCoroutineDispatcher()
      }
      3 -> {
        val type =
          u(C3.b_2::class.java, Executor::class.java)
        return ((container as P3.c_2).d(type) as Executor).asCoroutineDispatcher()
      }
      else -> {
        val type =
          u(C3.d_2::class.java, Executor::class.java)
        return ((container as P3.c_2).d(type) as Executor).asCoroutineDispatcher()
      }
    }
  }

  companion object {
    @JvmField val blockingExecutor = ExecutorFactory(VARIANT_BLOCKING_EXECUTOR)
    @JvmField val lightweightExecutor = ExecutorFactory(VARIANT_LIGHTWEIGHT_EXECUTOR)
    @JvmField val backgroundExecutor = ExecutorFactory(VARIANT_BACKGROUND_EXECUTOR)
    @JvmField val uiExecutor = ExecutorFactory(VARIANT_UI_EXECUTOR)

    /**
     * Only 1 to 3 are matched explicitly; 4, like any other value, takes the else branch and the
     * C3.d_2 qualifier.
     */
    private const val VARIANT_BLOCKING_EXECUTOR = 1
    private const val VARIANT_LIGHTWEIGHT_EXECUTOR = 2
    private const val VARIANT_BACKGROUND_EXECUTOR = 3
    private const val VARIANT_UI_EXECUTOR = 4
  }
}
