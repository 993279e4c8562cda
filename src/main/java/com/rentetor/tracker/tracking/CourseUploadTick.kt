package com.rentetor.tracker.tracking

import com.rentetor.tracker.coach.CourseUpload

/** Runs one [CourseUpload] tick, ignoring any failure. */
internal class CourseUploadTick {
    suspend operator fun invoke() {
        // Exceptions from tick are caught and dropped, so none reach the caller.
        runCatching { CourseUpload.tick() }
    }
}
