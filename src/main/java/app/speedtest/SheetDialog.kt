/*
 * Builds and drives a bottom-sheet dialog whose WebView shows a check page and can later switch to
 * a state row. show must run first, because it creates every lateinit view and sets dialog;
 * showState does nothing until then. dismiss runs at most once and hands the dialog to UiRunnable
 * when the slide-out ends. The WebView uses WebClient kind 0, which injects buildFitScript after
 * each page load. Cancelling the dialog goes to CancelHandler.
 */
package app.speedtest

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import online.meldatro.app.R
import org.json.JSONObject

/**
 * Bottom sheet hosting the reserve channel's check page (a WebView) and its connect state.
 */
class SheetDialog(
    val activity: Activity,
    isDark: Boolean,
    val dismissListener: () -> Any?,
) {

    // ===== Палитра =====
    val dimColor       = if (isDark) -15394775 else -1117697
    val accentColor    = if (isDark) -2146101207 else -2131824129
    val textColor      = if (isDark) -15682682 else -10554686
    val errorColor     = -38037

    /**
     * Handler on the main looper; WebClient posts a delayed UiRunnable on it after each sheet page
     * load.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Pulses the placeholder's alpha from show until dismiss cancels it.
     */
    var animator: ValueAnimator? = null
    /**
     * Non-null once show has run; show, dismiss and showState all use it as their guard.
     */
    var dialog: Dialog? = null
    /**
     * Set by the first dismiss, so a second call during the exit animation returns early.
     */
    var dismissing = false

    /**
     * All views below are created in show; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dim: FrameLayout
    lateinit var sheet: LinearLayout
    lateinit var title: TextView
    lateinit var caption: TextView
    lateinit var frame: FrameLayout
    lateinit var webView: WebView
    lateinit var container: View
    lateinit var hint: TextView
    lateinit var state: LinearLayout
    lateinit var spinner: ProgressBar
    lateinit var stateIcon: TextView
    lateinit var stateText: TextView
    lateinit var stateSub: TextView
    lateinit var footer: TextView

    /**
     * Скрипт, который вставляет на страницу стиль: прозрачный фон, без
     * прокрутки и лишних элементов, карточка по центру.
     */
    fun buildFitScript(): String {
        // The CSS hides page scrollbars and the overlay, dismiss-button and captcha-title
        // elements, centres the root and flattens the card; it is joined into one line for
        // embedding.
        val body = """
            html,body{background:transparent!important;margin:0!important;overflow:hidden!important}
            ::-webkit-scrollbar{display:none!important}
            [class^="overlay__"],[class*=" overlay__"],[class*="dismissButton"],[class*="CheckboxPopupCaptcha__title"]{display:none!important}
            [class^="root__"]{position:fixed!important;inset:0!important;display:flex!important;align-items:center!important;justify-content:center!important}
            [class*="modalCard__"]{position:static!important;margin:0!important;width:100%!important;max-width:none!important;left:auto!important;top:auto!important;transform:none!important}
            [class^="card__"]{background:transparent!important;box-shadow:none!important;border-radius:0!important}
        """.trimIndent().replace("\n", " ")
        // Reusing the style element with id capy-fit makes each injection replace the CSS instead
        // of stacking copies, and JSONObject.quote turns the CSS into a valid JS string literal.
        return "(function(){var id='capy-fit';var s=document.getElementById(id);\n            if(!s){s=document.createElement('style');s.id=id;(document.head||document.documentElement).appendChild(s)}\n            s.textContent=" +
            JSONObject.quote(body) + ";})();"
    }

    /**
     * Builds the sheet once and shows it: accentColor dims the screen, the card in dimColor sits at
     * the bottom with the page frame (a pulsing placeholder and hint until the page has loaded),
     * the state row that showState fills, and the footer.
     */
    fun show() {
        if (dialog != null) return
        // XOR with 0x00ffffff flips the RGB bits and keeps alpha, giving a text colour opposite to
        // the card background.
        val onCard = dimColor xor 0x00ffffff
        fun label(size: Float, color: Int, text: String = "") = TextView(activity).apply {
            textSize = size; setTextColor(color); this.text = text; gravity = Gravity.CENTER
        }
        val pad = dp(20f).toInt()
        dim = FrameLayout(activity).apply { setBackgroundColor(accentColor); alpha = 0f }
        sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(dimColor); setPadding(pad, pad, pad, pad)
        }
        title = label(18f, onCard, "Подтвердите, что вы не робот")
        caption = label(13f, onCard, "Проверка ВКонтакте для резервного канала")
        frame = FrameLayout(activity)
        // ANDing with 0x22ffffff keeps onCard's RGB and limits its alpha to the bits of 0x22, so
        // the placeholder stays faint.
        container = View(activity).apply { setBackgroundColor(onCard and 0x22ffffff) }
        webView = WebView(activity).apply {
            settings.javaScriptEnabled = true; setBackgroundColor(Color.TRANSPARENT); alpha = 0f
            webViewClient = WebClient(0, this@SheetDialog)
        }
        hint = label(14f, onCard, "Загружаем проверку…")
        // The placeholder and the WebView share one 360dp height, so the pulse covers exactly the
        // page area.
        val frameHeight = dp(360f).toInt()
        frame.addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight))
        frame.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight))
        frame.addView(hint, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        spinner = ProgressBar(activity)
        stateIcon = label(26f, textColor).apply { visibility = View.GONE }
        val iconSize = dp(56f).toInt()
        stateText = label(18f, onCard)
        stateSub = label(14f, onCard)
        state = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE
            addView(spinner); addView(stateIcon, LinearLayout.LayoutParams(iconSize, iconSize)); addView(stateText); addView(stateSub)
        }
        footer = label(12f, onCard, "Скорость в резервном канале ниже обычной")
        listOf(title, caption, frame, state, footer).forEach { sheet.addView(it) }
        dim.addView(sheet, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The translucent theme lets the dim view's fading alpha show the activity beneath.
        val d = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        d.setContentView(dim)
        d.setOnCancelListener(CancelHandler(this))
        d.show()
        dialog = d
        dim.animate().alpha(1f).setDuration(220).start()
        // The pulse swings between 35% and full alpha, 900ms each way, with no end until dismiss
        // cancels it.
        animator = ValueAnimator.ofFloat(0.35f, 1f).apply {
            duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { container.alpha = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Закрывает шит анимацией (один раз).
     */
    fun dismiss() {
        val d = dialog ?: return
        if (dismissing) return
        dismissing = true
        animator?.cancel()
        dim.animate().alpha(0f).setDuration(220).start()
        // The sheet slides down by its own height plus 40dp so it leaves the screen fully, and the
        // end action passes the dialog to UiRunnable kind 4.
        sheet.animate().translationY(sheet.height + dp(40f)).setDuration(260)
            .setInterpolator(AccelerateInterpolator(1.6f))
            .withEndAction(app.ui.UiRunnable(this, 4, d)).start()
    }

    /**
     * Callers truncate the result with toInt, so 20dp at density 2.75 gives 55px.
     */
    fun dp(v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics)

    /**
     * Прячет WebView и показывает состояние: спиннер, если иконки нет, иначе иконку в цвете tint.
     */
    fun showState(text: String, sub: String, tint: Int, icon: String?) {
        // Before show the lateinit views do not exist, so the call is ignored.
        if (dialog == null) return
        // Only a still-visible frame fades; once it is gone its alpha is reset to 1, and later
        // calls skip the fade because the frame is GONE.
        if (frame.visibility == View.VISIBLE) frame.animate().alpha(0f).setDuration(180).withEndAction {
            frame.visibility = View.GONE; frame.alpha = 1f
        }.start()
        caption.text = activity.getString(R.string.sheet_state_caption)
        title.visibility = View.GONE
        state.visibility = View.VISIBLE
        state.alpha = 0f
        // The 150ms delay lets the frame's 180ms fade mostly finish before the state fades in.
        state.animate().alpha(1f).setStartDelay(150).setDuration(240).start()
        stateText.text = text; stateSub.text = sub
        if (icon == null) { spinner.visibility = View.VISIBLE; stateIcon.visibility = View.GONE }
        else {
            spinner.visibility = View.GONE; stateIcon.visibility = View.VISIBLE
            stateIcon.text = icon; stateIcon.setTextColor(tint)
            stateIcon.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Keeps the tint's RGB but sets alpha to 0x24 for the fill and 0x55 for the ring,
                // so the outline is stronger than the fill.
                setColor((tint and 0x00ffffff) or 0x24000000)
                setStroke(dp(1f).toInt(), (tint and 0x00ffffff) or 0x55000000)
            }
            // The icon pops from 60% to full size each time a state with an icon is shown.
            stateIcon.scaleX = 0.6f; stateIcon.scaleY = 0.6f
            stateIcon.animate().scaleX(1f).scaleY(1f).setDuration(320)
                .setInterpolator(DecelerateInterpolator()).start()
        }
    }
}
