/*
 * Bundles a clip's id, from, name, ms, ts and ShortArray PCM samples.
 */
package com.rentetor.tracker.group

class VoiceClip(val id: String, val from: String, val name: String, val ms: Int, val ts: Long, val pcm: ShortArray)
