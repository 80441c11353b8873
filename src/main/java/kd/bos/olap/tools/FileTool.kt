/*
 * Collects filesystem helpers for the OLAP server. They create directories, stream an incoming
 * backup into a recovery directory under the redo path, recursively delete or move directory
 * trees, and build a JSON runtime report. The report combines the free disk space of the database
 * path, a version string, and a map of jar names to their modification times. The jars are the
 * ones found beside this class's own code location, and the report is serialized with
 * JsonHelper.mapper.
 */
package kd.bos.olap.tools

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.replication.RecoveryFiles

import org.apache.commons.io.FileUtils

object FileTool {
    fun autoMakeDir(path: String) {
        val f = Paths.toFile(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    fun writeBackupFileToRedoDir(inputStream: InputStream, redoPath: String, fileName: String): File {
        // Any existing file with this name is deleted and recreated, so the copy starts from an
        // empty file.
        val recoveryBackupFile = getOrCreateRecoveryBackupFile(redoPath, fileName)
        Channels.newChannel(FileOutputStream(recoveryBackupFile)).use { out ->
            Channels.newChannel(inputStream).use { inputStream ->
                val buffer = ByteBuffer.allocate(4096)
                while (true){
                    // read returns a negative value only at end of stream, and that ends the copy
                    // loop.
                    if(inputStream.read(buffer) < 0){
                        break
                    }
                    buffer.flip()
                    out.write(buffer)
                    buffer.clear()
                }
            }
        }
        return recoveryBackupFile
    }

    private fun getOrCreateRecoveryBackupFile(redoPath: String, fileName: String): File {
        val recoveryFilePaths = RecoveryFiles.getOrCreatePath(redoPath, true)
        val filePath = Paths.get(recoveryFilePaths, fileName).toString()
        val file = Paths.toFile(filePath)
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        return file
    }

    /**
     * The walk is depth-first: children are deleted before their parent. The first failure stops
     * it and returns false, leaving the rest in place. With deleteRoot false the contents are
     * removed but dir itself is kept.
     */
    fun deleteDir(dir: File, deleteRoot: Boolean = true): Boolean {
        if (dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (element in children) {
                    val success = deleteDir(Paths.toFile(dir, element), true)
                    if (!success) {
                        return false
                    }
                }
            }
        }
        return if (deleteRoot) dir.delete() else true
    }

    private fun getJars(maps: HashMap<String, String>): String {
        return JsonHelper.mapper.writeValueAsString(maps)
    }

    private fun getJarsAndVersionMap(): HashMap<String, String> {
        // Jars are looked up in the parent directory of the location this class was loaded from.
        val path = javaClass.protectionDomain.codeSource.location.path
        val dir = Paths.toFile(path).parentFile

        val jars = HashMap<String, String>()

        if (dir.exists() && dir.isDirectory) {
            val files = dir.listFiles()
            var versionFlag = false
            if (files != null) {
                for (file in files) {
                    if (file.isFile) {
                        if (file.extension.equals("jar", ignoreCase = true)) {
                            jars[file.name] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(file.lastModified()))
                            // The Version entry is the package's specification version, added once
                            // when the first jar is seen; if no jar is found it is never added.
                            if (!versionFlag) {
                                jars.put("Version", javaClass.getPackage().specificationVersion)
                                versionFlag = true
                            }
                        }
                    }
                }
            }
        }
        return jars
    }

    fun getRuntimeInfo(currentServer: HttpOlapServer): String {
        val maps = hashMapOf<String, String>()
        maps["FreeSpace"] = getFreeInfo(currentServer.databasePath)

        val jarsWithVersion = getJarsAndVersionMap()
        // Version is taken out so that Jars lists only jar files. If no jar was found, the current
        // Version value is used instead, or an empty string when that is null.
        val removeVersion = jarsWithVersion.remove("Version")
        maps["Version"] = removeVersion ?: Version.getCurrentVersion()?.stringValue.orEmpty()


        // Jars is itself a JSON string stored as a string value inside the outer JSON, so a reader
        // has to parse it twice.
        maps["Jars"] = getJars(jarsWithVersion)

        return JsonHelper.mapper.writeValueAsString(maps)
    }

    private fun getFreeInfo(rootPath: String): String {
        val dbPath = Paths.toFile(rootPath)
        // Integer division truncates, so 1.9 GiB free is reported as 1 GB.
        return (dbPath.freeSpace / 1024 / 1024 / 1024).toString() + " GB"
    }

    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet: Set<String>, isThrowException: Boolean = false) {
        // A failed require throws IllegalArgumentException before anything is moved.
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!(targetDir.exists() && !targetDir.isDirectory))
        if (!targetDir.exists()) {
            targetDir.mkdir()
        }
        val sourceFileList = sourceDir.listFiles()
        if (null != sourceFileList) {
            for (file in sourceFileList) {
                val targetFile = Paths.toFile(targetDir.absolutePath, file.name)
                if (file.isFile) {
                    // Skip-list names are matched against the bare file name at every level of the
                    // tree, and only for files; directories with those names are still walked and
                    // moved.
                    if (doNotMoveFileSet.contains(file.name)) continue
                    try {
                        FileUtils.moveFile(file, targetFile)
                    } catch (e: Exception) {
                        if (isThrowException) {
                            throw Res.getRuntimeException(Res.FileToolException_3, file.name)
                        }
                    }
                } else {
                    moveDir(file, targetFile, doNotMoveFileSet, isThrowException)
                }
            }
        }
        // The source directory is deleted only if it ended up empty, so skipped or unmoved files
        // keep it in place.
        val files = sourceDir.listFiles()
        if (files != null && files.isEmpty()) {
            val deleteResult = sourceDir.delete()
            if (!deleteResult && isThrowException) {
                throw Res.getRuntimeException(Res.FileToolException_4, sourceDir.name)
            }
        }
    }
}
