@file:JvmName("VlcMediaPlayerAdapterKt")

package com.npaw.vlc

import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * Gets the media if the player has one
 */
internal fun MediaPlayer.getMediaIfHasMedia(): IMedia? = if (hasMedia()) media else null
