package com.ralvaza.jdbclib

import scalaz.zio.internal.{Platform, PlatformLive}
import scalaz.zio.{DefaultRuntime, Task}

object Effect {
  private val runtime = new DefaultRuntime {
    // Failures go back to the caller of unsafeRun, so the runtime doesn't print them as unhandled.
    override val Platform: Platform = PlatformLive.Default.withReportFailure(_ => ())
  }

  /**
   * Runs the task and returns its result; a failure is rethrown as the task's own exception.
   */
  def unsafeRun[A](task: Task[A]): A =
    runtime.unsafeRunSync(task).fold(cause => throw cause.squash, identity)
}
