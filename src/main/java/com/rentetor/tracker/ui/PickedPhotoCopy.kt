/*
 * Wraps ImageUtil.copyUriToCache, so UI code has a suspend entry point for copying a picked Uri.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.net.Uri
import com.rentetor.tracker.util.ImageUtil
import java.io.File

internal suspend fun copyPickedPhoto(ctx: Context, uri: Uri): File = ImageUtil.copyUriToCache(ctx, uri)
