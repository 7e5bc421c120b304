package com.talnezo.app.alarms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.talnezo.app.R
import com.talnezo.app.pages.PageActionReceiver
import com.talnezo.app.pages.PageCore
import com.talnezo.app.pages.PagePlan

/**
 * The full-screen ring screen RingService opens, over the lock screen: the alarm's title and
 * body, why no sound plays if none does, and the same actions as its notification. It closes
 * when its id stops ringing.
 */
class RingActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val watch = object : Runnable {
        override fun run() {
            if (id() !in RingService.getRinging()) finish() else main.postDelayed(this, 1000)
        }
    }

    private fun id(): String = intent.getStringExtra("id") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.ring_activity)
        bind()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bind()
    }

    override fun onStart() {
        super.onStart()
        main.postDelayed(watch, 1000)
    }

    override fun onStop() {
        main.removeCallbacks(watch)
        super.onStop()
    }

    private fun bind() {
        val id = id()
        val a = RingService.lookup(this, id) ?: return finish()
        findViewById<TextView>(R.id.ring_title).text = a.title
        findViewById<TextView>(R.id.ring_body).text = a.body
        val err = AlarmCore.soundError(this)
        findViewById<TextView>(R.id.ring_error).apply {
            visibility = if (err == null) View.GONE else View.VISIBLE
            text = err?.let { "No sound could play ($it)" }
        }
        val done = findViewById<Button>(R.id.ring_done)
        val more = findViewById<Button>(R.id.ring_more)
        val snooze = findViewById<Button>(R.id.ring_snooze)
        more.visibility = View.GONE
        val page = PagePlan.pageOfRing(id)
        if (page != null) {
            button(done, "Got it") {
                sendBroadcast(Intent(this, PageActionReceiver::class.java).setAction("gotit:$page").putExtra("page", page))
            }
            button(snooze, "Open") {
                startActivity(PageCore.openIntent(this, PagePlan.convHash(PageCore.ringConv(this, page)), null, null, page))
            }
            return
        }
        val baby = AlarmPlan.babyOf(a.kind)
        when (baby?.first) {
            "feed" -> button(done, "Start feed") { AlarmCore.handle(this, id, "done", 0, "feed") }
            "diaper" -> {
                button(done, "Wet") { AlarmCore.handle(this, id, "done", 0, "wet") }
                button(more, "Poop") { AlarmCore.handle(this, id, "done", 0, "poop") }
            }
            else -> button(done, "Done") { AlarmCore.handle(this, id, "done", 0) }
        }
        // The same snooze the notification offers: a baby alarm's first choice, else 10 minutes; none for a test.
        val minutes = if (baby != null) a.snoozeChoices.firstOrNull() ?: 10 else 10
        if (a.isTest) snooze.visibility = View.GONE
        else button(snooze, "Snooze $minutes min") { AlarmCore.handle(this, id, "snooze", minutes) }
    }

    private fun button(b: Button, label: String, act: () -> Unit) {
        b.visibility = View.VISIBLE
        b.text = label
        b.setOnClickListener { act(); finish() }
    }
}
