package com.talnezo.app.chirp

/**
 * Frame sequence numbers: each line starts from the clock in 100 ms steps (one frame each), so a
 * talker's later line never reuses an earlier line's numbers; the internet route carries only the
 * low 32 bits, so distances are taken modulo 2^32.
 */
object ChirpSeq {
    private const val MASK = 0xFFFFFFFFL

    fun base(now: Long): Long = (now / 100) and MASK

    /** How far [seq] is past [base], across a 32-bit wrap; negative when it lies before. */
    fun rel(seq: Long, base: Long): Long {
        val d = (seq - base) and MASK
        return if (d >= 0x80000000L) d - 0x100000000L else d
    }
}
