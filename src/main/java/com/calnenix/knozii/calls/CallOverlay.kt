package com.calnenix.knozii.calls

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One overlay window at most; view and shownFor are touched only on the main looper.
 */
object CallOverlay {

  private var view: View? = null

  /**
   * Call id of the visible overlay, 0 when none is shown.
   */
  private var shownFor = 0

  private val main = Handler(Looper.getMainLooper())

  fun canShow(ctx: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(ctx)

  /**
   * then runs after the attempt whether or not the window was added.
   */
  fun show(ctx: Context, callId: Int, name: String, sig: String, ringSeconds: Long, then: () -> Unit) {
    main.post {
      try {
        // A newer call replaces any overlay still showing.
        hideNow(ctx)
        val wm = ctx.getSystemService(WindowManager::class.java)

        val v = build(ctx, callId, name, sig)
        wm.addView(
          v,
          WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT,
          ),
        )
        view = v
        shownFor = callId
        // The timer hides only if the same call is still shown, so it cannot remove a later call's
        // overlay.
        main.postDelayed({ if (shownFor == callId) hideNow(ctx) }, ringSeconds * 1000)
      } catch (_: Exception) {
        view = null
      }
      then()
    }
  }

  fun hide(ctx: Context, callId: Int = 0) {
    main.post {
      // callId 0 hides whatever is shown; any other id hides only its own overlay.
      if (callId != 0 && callId != shownFor) return@post
      hideNow(ctx)
    }
  }

  private fun hideNow(ctx: Context) {
    val v = view ?: return
    try {
      ctx.getSystemService(WindowManager::class.java).removeView(v)
    } catch (_: Exception) {
    }
    view = null
    shownFor = 0
  }

  private fun build(ctx: Context, callId: Int, caller: String, declineSig: String): View {
    // Converts dp to pixels; at density 2.0, dp(32) is 64 px.
    fun dp(n: Int) = (n * ctx.resources.displayMetrics.density).toInt()
    fun pill(label: String, color: Int, onTap: () -> Unit) =
      Button(ctx).apply {
        text = label
        setTextColor(Color.WHITE)
        textSize = 17f
        isAllCaps = false
        background = GradientDrawable().apply {
          cornerRadius = dp(32).toFloat()
          setColor(color)
        }
        setOnClickListener { onTap() }
      }

    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setBackgroundColor(Color.parseColor("#F00B2A1E"))
      setPadding(dp(24), dp(120), dp(24), dp(72))

      addView(TextView(ctx).apply {
        text = "Knozii Chat+"
        setTextColor(Color.parseColor("#9FE3C1"))
        textSize = 15f
        gravity = Gravity.CENTER
      })
      addView(TextView(ctx).apply {
        text = caller
        setTextColor(Color.WHITE)
        textSize = 34f
        gravity = Gravity.CENTER
        setPadding(0, dp(16), 0, dp(8))
      })
      addView(TextView(ctx).apply {
        text = "Incoming video call"
        setTextColor(Color.parseColor("#DDFFFFFF"))
        textSize = 17f
        gravity = Gravity.CENTER
      })

      // The weighted spacer takes the free height and pushes the buttons to the bottom.
      addView(View(ctx), LinearLayout.LayoutParams(1, 0, 1f))

      addView(
        LinearLayout(ctx).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER
          val slot = LinearLayout.LayoutParams(0, dp(64), 1f).apply { setMargins(dp(10), 0, dp(10), 0) }
          addView(
            pill("Decline", Color.parseColor("#DE0B04")) {
              // Both buttons remove the overlay and notification before declining or opening the
              // call.
              hideNow(ctx)
              CallNotifier.cancel(ctx, callId)
              CallActionReceiver.declineAsync(callId, declineSig)
            },
            slot,
          )
          addView(
            pill("Answer", Color.parseColor("#028A49")) {
              hideNow(ctx)
              CallNotifier.cancel(ctx, callId)
              CallNotifier.openCall(ctx, callId, answer = true)
            },
            slot,
          )
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
      )
    }
  }
}
