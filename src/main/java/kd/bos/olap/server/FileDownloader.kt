/*
 * Lists and zips the files under one root folder for download. Every path a caller passes goes
 * through resolve, which normalizes it against the root and rejects it if it leaves the root.
 * Every path handed back goes through relative, so callers see slash-separated paths relative to
 * the root on any platform.
 */
package kd.bos.olap.server

import java.io.File
import java.io.OutputStream
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kd.bos.olap.server.executor.FileTreeCommandExecutor.FileItemInfo

class FileDownloader(private val root: Path) {
    companion object {
        // the database folder lies under the root, so the root alone bounds both
        fun createFileDownloader(rootPath: String, databasePath: String): FileDownloader {
            // The root is made absolute and normalized once, so the startsWith check in resolve
            // compares paths in the same form.
            return FileDownloader(File(rootPath).toPath().toAbsolutePath().normalize())
        }
    }

    /**
     * the children of root/directory, folders first
     */
    fun getFiles(directory: String): List<FileItemInfo> {
        val dir = resolve(directory).toFile()
        // listFiles returns null when the path is not a readable folder, and that case gives an
        // empty list instead of an error.
        val children = dir.listFiles() ?: return emptyList()
        // Folders sort before files because false orders before true; within each group, names
        // compare case-sensitively.
        return children.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name })).map { file ->
            if (file.isDirectory) {
                // Folders report zero for modified time and size.
                FileItemInfo(file.name, relative(file), true, 0, 0)
            } else {
                FileItemInfo(file.name, relative(file), false, file.lastModified(), file.length())
            }
        }
    }

    /**
     * a zip of the files and folders (paths relative to the root); `out` is finished, not closed
     */
    fun downloadFiles(paths: List<String>, out: OutputStream) {
        val files = paths.map { resolve(it).toFile() }
        // Not closed, because closing the zip stream would also close out; finish writes the end
        // of the archive.
        val zip = ZipOutputStream(out)
        for (file in files) {
            addEntry(zip, file)
        }
        zip.finish()
        zip.flush()
    }

    private fun addEntry(zip: ZipOutputStream, file: File) {
        val name = relative(file)
        if (file.isDirectory) {
            // The root itself has an empty relative name and gets no entry, so downloading "/"
            // puts its children at the top level of the zip.
            if (name.isNotEmpty()) {
                // A trailing slash marks a folder entry in the zip format, which keeps empty
                // folders in the archive.
                zip.putNextEntry(ZipEntry("$name/"))
                zip.closeEntry()
            }
            file.listFiles()?.sortedBy { it.name }?.forEach { addEntry(zip, it) }
        } else if (file.isFile) {
            zip.putNextEntry(ZipEntry(name).apply { time = file.lastModified() })
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    private fun resolve(path: String): Path {
        // Leading slashes are stripped so the path resolves under the root. For example,
        // "/logs/../conf" becomes root/conf, while "../x" normalizes to a path outside the root
        // and is rejected.
        val target = root.resolve(path.trimStart('/', '\\')).normalize()
        // Path.startsWith compares whole name elements, so a sibling such as /srv/olap2 does not
        // pass for the root /srv/olap.
        if (!target.startsWith(root)) {
            throw RuntimeException("The path is outside the root folder: $path")
        }
        return target
    }

    private fun relative(file: File): String {
        return root.relativize(file.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/')
    }
}
