/*
 * Writes an analysed track as a GPX 1.1 file and hands it to another app. export builds the file
 * under the cache "export" folder, with one track segment for each run or lift segment and idle
 * segments dropped. share then takes that file, wraps it in a content URI through FileProvider and
 * opens a send chooser, so export must run first.
 */
package com.rentetor.tracker.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.SegType
import java.io.BufferedWriter
import java.io.File
import java.time.Instant
import java.util.Locale

object GpxExporter {

    fun export(ctx: Context, name: String, a: Analysis): File {
        val dir = File(ctx.cacheDir, "export").apply { mkdirs() }
        val file = File(dir, "$name.gpx")
        BufferedWriter(file.writer(Charsets.UTF_8)).use { w ->
            w.write("""<?xml version="1.0" encoding="UTF-8"?>""")
            w.write("\n")
            w.write("""<gpx version="1.1" creator="SkiTracker" xmlns="http://www.topografix.com/GPX/1/1">""")
            // the track name is user text, so escape XML markup characters
            val safeName = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            w.write("\n<trk><name>$safeName</name>\n")
            // emit each segment separately
            var runIdx = 0
            for (s in a.segments) {
                if (s.type == SegType.IDLE) continue
                val label = if (s.type == SegType.RUN) {
                    val n = ++runIdx
                    L("滑行 $n", "Run $n")
                } else L("缆车", "Lift")
                w.write("<trkseg><!-- $label -->\n")
                // start and end are both inclusive indices into a.fixes.
                for (i in s.start..s.end) {
                    val f = a.fixes[i]
                    // Locale.US keeps a dot as the decimal mark on any device, so 1234.56 becomes
                    // "1234.6", and Instant prints ISO-8601 UTC time ending in Z.
                    w.write("""<trkpt lat="${f.lat}" lon="${f.lon}"><ele>${
                        "%.1f".format(Locale.US, f.alt)
                    }</ele><time>${Instant.ofEpochMilli(f.t)}</time></trkpt>""")
                    w.write("\n")
                }
                w.write("</trkseg>\n")
            }
            w.write("</trk></gpx>\n")
        }
        return file
    }

    fun share(ctx: Context, f: File) {
        // The authority must match a provider declared under the package name plus
        // ".fileprovider", or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "application/gpx+xml"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser intent gets FLAG_ACTIVITY_NEW_TASK because ctx may not be an Activity.
        ctx.startActivity(Intent.createChooser(i, L("导出 GPX", "Export GPX")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
