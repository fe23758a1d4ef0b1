/*
 * Saves and loads text files under the "saved.4.5.0" subfolder of the app's external files
 * directory. Writes replace the whole file. Reads return the content as one string or null. When
 * no saved file exists, a read falls back to a raw resource bundled with the app, so the first
 * read can succeed before anything was written. Errors are logged with the context's string as tag
 * rather than thrown.
 */
package fr.aldalio.app.helper

import android.content.Context
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class LocalFileManagement {
    companion object {
        fun writeToFile(fileName: String, data: String, context: Context) {
            val file = File(context.getExternalFilesDir("saved.4.5.0"), fileName)
            writeToFileOnLocalDirectory(file, data, context)
        }

        private fun writeToFileOnLocalDirectory(myFile: File, data: String, context: Context) {
            try {
                // Open output stream
                FileOutputStream(myFile).use { fOut ->
                    // write data to file
                    fOut.write(data.toByteArray())
                    // close streams (use closes it, also on error)
                }
            } catch (e: IOException) {
                Log.e(context.toString(), "Error on writing " + myFile.name + e.toString())
            }
        }

        fun readFromFile(fileName: String, context: Context): String? {
            val file = File(context.getExternalFilesDir("saved.4.5.0"), fileName)
            return readFromFile(file, fileName, context)
        }

        private fun readFromFile(myFile: File, fileName: String, context: Context): String? {
            var inputStream: InputStream? = null
            try {
                val iS = FileInputStream(myFile)
                inputStream = DataInputStream(iS)
            } catch (e: FileNotFoundException) {
                // In case the local file is not found,
                // get the bundled raw resource of the same name
                try {
                    // The resource name is the part before the first dot, so "magasins.json" gives
                    // "magasins". An unknown name gives id 0, and the openRawResource failure is
                    // caught below, leaving the stream null.
                    val fileNameOnly = fileName.split('.')
                    val resourceId = context.resources.getIdentifier(fileNameOnly[0], "raw", context.packageName)
                    inputStream = context.resources.openRawResource(resourceId)
                } catch (fNFE: Exception) {
                    Log.e(context.toString(), "Error on reading " + myFile.name + " local resource not found" + fNFE.toString())
                }

            } catch (e: Exception) {
                Log.e(context.toString(), "Error on reading " + myFile.name + e.toString())
            }

            var response: String? = null
            if (inputStream != null) {
                // Decodes with the platform default charset.
                val reader = BufferedReader(InputStreamReader(inputStream))
                var receiveString: String? = ""
                val stringBuilder = StringBuilder()

                // readLine drops line terminators, so lines are joined with nothing between them.
                // An empty file gives an empty string, not null.
                receiveString = reader.readLine()
                while (receiveString != null) {
                    stringBuilder.append(receiveString)
                    receiveString = reader.readLine()
                }

                // Closing the outer stream also releases the underlying file or resource.
                inputStream.close()
                response = stringBuilder.toString()

            }
            return response
        }
    }
}
