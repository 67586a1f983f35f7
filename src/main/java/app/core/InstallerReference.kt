package app.core

/**
 * The "ipl." token found in the APK signing block, with the channel kind named by its header.
 */
internal class InstallerReference(
    val kind: ChannelKind,
    val rawToken: String,
)
