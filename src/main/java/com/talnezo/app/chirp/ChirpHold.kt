package com.talnezo.app.chirp

/** Holds frames up to a cap while holding is on, then sends them
 *  in order on flush. */
class ChirpHold<T>(private val max: Int = MAX_FRAMES) {
  /**
   * Volatile, so holding can be read without taking the lock.
   */
  @Volatile var holding = false
    private set
  private val buf = ArrayList<T>()
  var dropped = 0
    private set

  /** Starts holding, clearing held frames and the drop count. */
  @Synchronized fun start() { holding = true; buf.clear(); dropped = 0 }

  /** Holds one frame while holding; sends it live otherwise.
   *  Over the cap the oldest frame is dropped. */
  @Synchronized fun take(f: T, send: (T, Boolean) -> Unit) {
    // The flag passed to send is false for live frames and true for frames sent from the hold.
    if (!holding) { send(f, false); return }
    // At the cap, frame max + 1 evicts the oldest frame and counts it in dropped.
    if (buf.size >= max) { buf.removeAt(0); dropped++ }
    buf.add(f)
  }

  /** Stops holding and sends every held frame in order.  Returns the count. */
  @Synchronized fun flush(send: (T, Boolean) -> Unit): Int {
    holding = false; val n = buf.size
    // send runs under the lock. A concurrent take waits, and then goes live after all held frames.
    for (f in buf) send(f, true)
    buf.clear(); return n
  }

  /** Stops holding and discards the held frames.  Returns the count. */
  @Synchronized fun drop(): Int { holding = false; val n = buf.size; buf.clear(); return n }

  @Synchronized fun size() = buf.size

  companion object {
    // A press is held while connecting over the near route and not yet joined.
    fun repress(state: String, route: String, joined: Boolean): String =
      if (state == "connecting" && route == "near" && !joined) "hold" else "take"

    fun toneOn(event: String) = event == "join"

    /**
     * Waiting continues only until the link comes up.
     */
    fun keepWaiting(waiting: Boolean, linkUp: Boolean) = waiting && !linkUp

    const val MAX_FRAMES = 300
  }
}
