/*
 * Tells the operating system apart by the lower-cased os.name prefix and picks a per-system data
 * folder from it; any system other than Windows or Linux counts as Other.
 */
package com.ralvaza

import java.nio.file.{Path, Paths}

sealed trait Platform

object Platform {
  case object Windows extends Platform
  case object Linux extends Platform
  case object Other extends Platform

  def getPlatform: Platform = {
    val osName = System.getProperty("os.name").toLowerCase
    if (osName.startsWith("windows")) Windows
    else if (osName.startsWith("linux")) Linux
    else Other
  }

  /**
   * The ProgramData folder on Windows, the user's home folder elsewhere.
   */
  def getProgramDataPath: Path = getPlatform match {
    // When the ProgramData variable is not set, the usual Windows default path is used instead.
    case Windows => Paths.get(Option(System.getenv("ProgramData")).getOrElse("C:\\ProgramData"))
    case _ => Paths.get(System.getProperty("user.home"))
  }
}
