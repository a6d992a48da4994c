package com.welnevo

import android.app.Application
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.pow

/**
 * This archiver is responsible for archiving logs coming in from the SDK and packaging them
 * into a Zip file. During this archiving process the existing archive is moved to a temp location,
 * a new archive is built at the original location from the entries of the old one, and the
 * new file is then added to it.
 */
internal class LogArchiver(private val application: Application) {

    /**
     * Archive the file into the list of archives that have aleady been created
     *
     * @param fileToArchive - The file to persist in the list of archived files.
     */
    @Throws(IOException::class)
    fun archiveFile(fileToArchive: File): File {
        // The logs directory is not created here; FileOutputStream throws if it is missing.
        val logDirectory = application.filesDir.absolutePath + "/logs/"
        var destinationFile = File(logDirectory + "mlvis.zip")
        if (!destinationFile.exists()) {
            // Create fresh (first time write attempt)
            FileInputStream(fileToArchive).use { fileInputStream ->
                ZipOutputStream(FileOutputStream(destinationFile)).use { zipOutputStream ->
                    writeEntry(zipOutputStream, fileToArchive, fileInputStream)
                }
            }
        } else {

            // Take existing archive and create a Temp storage location
            val tempZippedLogLocation = logDirectory + "temp-mlvis.zip"
            val tempFile = File(tempZippedLogLocation)
            if (tempFile.exists()) {
                tempFile.delete()
            }
            // The existing archive moves aside so a fresh one can be written at the same path. The
            // result of renameTo is not checked.
            destinationFile.renameTo(tempFile)

            // 2^10 = 1024-byte copy buffer.
            val buffer = ByteArray(2.0.pow(10.0).toInt())
            ZipInputStream(FileInputStream(tempFile)).use { zipInputStream ->
                ZipOutputStream(FileOutputStream(destinationFile)).use { zipOutputStream ->
                    var zipEntry = zipInputStream.nextEntry
                    while (zipEntry != null) {
                        val zipEntryName = zipEntry.name
                        // An entry named like the incoming file is dropped, so the new copy
                        // replaces it. Entries reporting a compressed size of 0 are also dropped;
                        // the size is -1 when unknown, so those are still copied.
                        if (fileToArchive.name != zipEntryName && zipEntry.compressedSize != 0L) {
                            zipOutputStream.putNextEntry(ZipEntry(zipEntryName))
                            var len: Int
                            while (zipInputStream.read(buffer).also { len = it } > 0) {
                                zipOutputStream.write(buffer, 0, len)
                            }
                            zipOutputStream.closeEntry()
                        }
                        // A corrupt entry ends the copy; entries already copied are kept and the
                        // new file is still appended.
                        zipEntry = try {
                            zipInputStream.nextEntry
                        } catch (ze: Exception) {
                            null
                        }
                    }
                    FileInputStream(fileToArchive).use { fileInputStream ->
                        writeEntry(zipOutputStream, fileToArchive, fileInputStream)
                    }
                }
            }
            // The temp archive is deleted only after both streams are closed.
            File(tempZippedLogLocation).delete()
        }
        return destinationFile
    }

    @Throws(IOException::class)
    private fun writeEntry(
        zipOutputStream: ZipOutputStream, file: File, fileInputStream: FileInputStream
    ) {
        // Same 1024-byte buffer size as the copy loop; reads until end of stream.
        val buffer = ByteArray(2.0.pow(10.0).toInt())
        zipOutputStream.putNextEntry(ZipEntry(file.name))
        var len: Int
        while (fileInputStream.read(buffer).also { len = it } > 0) {
            zipOutputStream.write(buffer, 0, len)
        }
        zipOutputStream.closeEntry()
    }
}
