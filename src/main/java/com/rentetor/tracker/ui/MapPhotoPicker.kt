/*
 * Bundles two no-argument callbacks, one to take a photo and one to pick from the gallery.
 */
package com.rentetor.tracker.ui

class MapPhotoPicker(
    val takePhoto: () -> Unit,
    val pickFromGallery: () -> Unit,
)
