package com.ralvaza.jdbclib

import scalaz.zio.{DefaultRuntime, Task}

object Effect {
  private val runtime = new DefaultRuntime {}

  /**
   * Runs the task and returns its result; a failure is rethrown as the task's own exception.
   */
  def unsafeRun[A](task: Task[A]): A =
    runtime.unsafeRunSync(task).fold(cause => throw cause.squash, identity)
}
