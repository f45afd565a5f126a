package uz.softbm.uzbkeyboard

/**
 * Categories of key-press sounds.
 */
enum class KeySoundType {
    /**
     * Each constant is a kind of key that gets its own press sound.
     */
    STANDARD,
    SPACEBAR,
    DELETE,
    RETURN
}
