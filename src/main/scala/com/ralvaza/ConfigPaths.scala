package com.ralvaza

import java.io.File
import java.nio.file.Paths

object ConfigPaths {
  /**
   * The file in the folder that the unit-test property names when it is set, else in the process's
   * working directory.
   */
  def fileInWorkingDir(name: String): File = {
    val folder = Option(System.getProperty(Constants.unitTestsWorkingFolderKey)).getOrElse(System.getProperty("user.dir"))
    Paths.get(folder, name).toFile
  }
}

object Constants {
  /**
   * System property naming the folder that tests keep the connector's files in.
   */
  val unitTestsWorkingFolderKey = "com.ralvaza.unitTestsWorkingFolder"
}
