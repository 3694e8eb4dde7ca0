/*
 * Returns the text of manifest.json from the working directory, or an empty string when the file
 * cannot be located or read.
 */
package com.ralvaza.connectors

import java.io.File

import com.ralvaza.ConfigPaths

import scala.io.Source
import scala.util.Try

object ManifestReader {
  def getManifestData: String = {
    val manifestContents: Option[String] = for {
      manifestFile <- getManifestFile
      contents <- readTextFromFile(manifestFile)
    } yield {
      contents
    }

    manifestContents match {
      case Some(c) =>
        c
      case _ => "" //omit manifest data if not available
    }
  }

  private def getManifestFile: Option[File] = Try(ConfigPaths.fileInWorkingDir("manifest.json")).toOption

  private def readTextFromFile(file: File): Option[String] = {
    Try {
      val bufferedSource = Source.fromFile(file)
      // The source is closed even when mkString throws, and any such exception becomes None
      // through the enclosing Try.
      try bufferedSource.mkString finally bufferedSource.close()
    }.toOption
  }
}
