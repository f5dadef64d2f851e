/*
 * An Activity that builds its whole screen in code and acts as a phone remote for paired glasses,
 * talking to them through a LinkClient. Link callbacks are posted onto the main-thread handler,
 * where they update a few status fields and the last received "state" JSON and then call render(),
 * which rebuilds the dynamic parts of the view tree from those fields. User actions become JSON
 * messages ("set", "display" or "secret") that go through send(), which reports a failed send on
 * the status line. Pairing and last route live in the "remote" SharedPreferences via linkStore,
 * along with up to five recent situation/terms pairs. buildUi must run before render, since render
 * reads views that buildUi assigns.
 */
package com.qualerix.livetranslate.remote

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.qualerix.livetranslate.link.LinkClient
import com.qualerix.livetranslate.link.Pairing
import com.qualerix.livetranslate.link.PhoneLinkStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-side remote for the glasses: pairs over [LinkClient] and controls
 * mode, target language, context, display and API keys.
 */
class RemoteActivity : Activity() {

    /**
     * Assigned at the start of buildUi; input, group and the other view helpers all read them, so
     * no view can be built before that.
     */
    private lateinit var p: Palette
    private lateinit var u: Ui

    /**
     * Listener callbacks post through this handler so that fields and views only change on the
     * main thread; onDestroy empties its queue before closing the link.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The lazy delegate defers the lookup until first use, which happens once the Activity has its
     * context; a plain initializer would run at construction time.
     */
    private val prefs by lazy { getSharedPreferences("remote", MODE_PRIVATE) }

    /** Keeps [LinkClient]'s pairing and last route in the "remote" preferences. */
    private val linkStore = object : PhoneLinkStore() {
        // Clearing stores an empty string rather than removing the key, so the getter always gets
        // a string (the "" default covers the never-set case), and the !! cannot fail.
        override var pairing: Pairing?
            get() = Pairing.decode(prefs.getString("linkPairing", "")!!)
            set(v) {
                prefs.edit().putString("linkPairing", v?.encode() ?: "").apply()
            }
        // An empty string means no route is stored; the unpair action writes it back to empty.
        override var lastRoute: String
            get() = prefs.getString("linkRoute", "")!!
            set(v) {
                prefs.edit().putString("linkRoute", v).apply()
            }
    }

    private lateinit var link: LinkClient

    /**
     * Last "state" message received from the glasses. It is null until one arrives and is reset on
     * disconnect or unpair; changeDisplay does nothing while it is null, and render shows
     * placeholders.
     */
    private var state: JSONObject? = null
    /**
     * Set true only by onConnected and cleared by disconnect, fatal errors, onStop and unpair;
     * render uses it to dim and disable every control that sends.
     */
    private var glassesOnline = false
    /**
     * Route name from onConnected; render only tests it for "bluetooth" and shows every other
     * value as Wi-Fi.
     */
    private var via = ""
    /**
     * Transient message for the connection line; while it is non-empty it takes priority over
     * every other connection text in render.
     */
    private var linkStatus = ""
    /**
     * Whether the API-key card shows its input body. A header tap toggles it, and a successful
     * save resets it to false.
     */
    private var keyOpen = false

    // views we keep references to
    private lateinit var statusDot: View
    private lateinit var connLabel: TextView
    private lateinit var glassesStatus: TextView
    private lateinit var pairBox: LinearLayout
    private lateinit var codeInput: EditText
    private lateinit var addressInput: EditText
    private lateinit var controls: LinearLayout
    private lateinit var modeRow: LinearLayout
    private lateinit var targetRow: LinearLayout
    private lateinit var situationInput: EditText
    private lateinit var termsInput: EditText
    private lateinit var recentBox: LinearLayout
    private lateinit var fontValue: TextView
    private lateinit var posValue: TextView
    private lateinit var keyLabel: TextView
    private lateinit var sonioxInput: EditText
    private lateinit var openaiInput: EditText
    private lateinit var mirror: LinearLayout
    private lateinit var keyCard: LinearLayout
    /**
     * Collects every button created by displayButton so that render can enable or disable all of
     * them together.
     */
    private val displayButtons = ArrayList<View>()

    private data class Target(val code: String, val label: String)
    private val targets = listOf(
        Target("ko", "한국어"), Target("en", "English"), Target("ja", "日本語"),
        Target("zh", "中文"), Target("es", "Español"), Target("fr", "Français"),
        Target("de", "Deutsch"),
    )

    /**
     * Each pair holds the value sent as "mode" and the segment label shown; list order fixes the
     * segment index used in render.
     */
    private val modes = listOf(
        "Dictation" to "원문",
        "Translate" to "번역",
        "Both" to "원문+번역",
        "Off" to "끄기",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears a "pair" entry from the same preferences on every creation; nothing else in this
        // class reads that key.
        prefs.edit().remove("pair").apply()

        // linkListener is already initialized here because property initializers run at
        // construction, before onCreate.
        link = LinkClient(this, linkStore, linkListener)
        buildUi()
        render()

        // From API 31, BLUETOOTH_CONNECT is a runtime permission. When it is missing it is
        // requested here, and onRequestPermissionsResult starts the link afterwards.
        if (Build.VERSION.SDK_INT >= 31 &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQ_BT)
        }
    }

    /**
     * The link only starts when a pairing is stored; a first pairing is started from connect()
     * with the typed code.
     */
    override fun onStart() {
        super.onStart()
        if (linkStore.pairing != null) link.start()
    }

    override fun onStop() {
        link.stop()
        // Marked offline directly so the screen does not show the glasses as connected when the
        // Activity returns, until a new onConnected arrives.
        glassesOnline = false
        super.onStop()
    }

    /**
     * Starts the link after the Bluetooth request whatever the grant result, provided a pairing is
     * stored.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_BT && linkStore.pairing != null) link.start()
    }

    override fun onDestroy() {
        // Pending posts are dropped first so that no queued render touches the views after the
        // link is closed.
        ui.removeCallbacksAndMessages(null)
        link.close()
        super.onDestroy()
    }

    private val linkListener = object : LinkClient.Listener {
        override fun onStatus(text: String) {
            // Status text is ignored while online, so progress messages cannot overwrite the
            // "connected" line.
            ui.post { if (!glassesOnline) { linkStatus = text; render() } }
        }
        override fun onConnected(via: String) {
            ui.post {
                glassesOnline = true; this@RemoteActivity.via = via; linkStatus = ""; render()
            }
        }
        override fun onDisconnected() {
            ui.post {
                // Clearing state sends the display and key sections back to their placeholders
                // until a fresh state arrives.
                glassesOnline = false; state = null; linkStatus = "연결 끊김 · 다시 연결 중"; render()
            }
        }
        override fun onMessage(msg: JSONObject) {
            ui.post { onGlassesMessage(msg) }
        }
        override fun onFatal(reason: String, text: String) {
            ui.post {
                // Unlike a disconnect, a fatal error keeps the last state but replaces the
                // connection line with the given text.
                glassesOnline = false; linkStatus = text; render()
            }
        }
    }

    /**
     * The address field may be empty; the typed code and address are handed to LinkClient.start
     * together, and the status is shown before any callback arrives.
     */
    private fun connect(code: String) {
        linkStatus = "연결 중…"
        link.start(code, addressInput.text.toString())
        render()
    }

    /**
     * Only "state" messages replace the stored state, but every message triggers a full render.
     */
    private fun onGlassesMessage(msg: JSONObject) {
        if (msg.optString("type") == "state") {
            state = msg
            // don't fight the user while they are typing into a field
            if (!situationInput.hasFocus()) situationInput.setText(msg.optString("situation"))
            if (!termsInput.hasFocus()) termsInput.setText(msg.optString("terms"))
        }
        render()
    }

    /**
     * Returns whether LinkClient accepted the message; on failure the status line says so, and
     * callers can use the result, as the key save does.
     */
    private fun send(msg: JSONObject): Boolean {
        if (!link.send(msg)) {
            linkStatus = "보내지 못했습니다(연결 끊김)"
            render()
            return false
        }
        return true
    }

    /** Sends a "set" message filled in by [build]. */
    private fun sendSet(build: JSONObject.() -> Unit) {
        // For example, sendSet { put("mode", "Both") } sends {"type":"set","mode":"Both"}; the
        // send result is ignored here.
        send(JSONObject().put("type", "set").apply(build))
    }

    // --- layout ---

    private fun group(parent: LinearLayout, title: String, trailing: View? = null): LinearLayout {
        val box = u.col(8f)
        val head = u.row()
        head.addView(u.label(title), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (trailing != null) head.addView(trailing)
        box.addView(head, u.lp())
        parent.addView(box, u.lp())
        return box
    }

    private fun input(hintText: String, password: Boolean = false, number: Boolean = false) =
        EditText(this).apply {
            hint = hintText
            setSingleLine()
            textSize = 15f
            setTextColor(p.text)
            setHintTextColor(p.faint)
            background = u.round(p.bg, 12f)
            setPadding(u.dpi(14f), u.dpi(12f), u.dpi(14f), u.dpi(12f))
            // number wins over password when both flags are given.
            inputType = when {
                number -> InputType.TYPE_CLASS_NUMBER
                password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else -> InputType.TYPE_CLASS_TEXT
            }
            // If loading the font fails, the field keeps its default typeface.
            runCatching { typeface = resources.getFont(R.font.ibm_plex_sans_kr_regular) }
        }

    private fun smallButton(label: String, primary: Boolean, onClick: () -> Unit) =
        u.button(label, primary, 44f, onClick).also {
            if (!primary) {
                // Non-primary buttons get the page background colour as a rounded fill.
                it.background = u.round(p.bg, 14f)
            }
        }

    private fun buildUi() {
        p = Palette.of(this)
        u = Ui(this, p)
        val dark = (resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // The night-mode bit from the configuration is passed to Bars.style along with the
        // background colour.
        Bars.style(window, p.bg, dark)

        val root = u.col(22f)
        u.pad(root, 20f, 16f, 20f, 32f)

        // header

        val head = u.col(6f)
        head.addView(u.text("번역 리모컨", 24f, p.text, 600))
        val statusRow = u.row(8f)
        statusDot = View(statusRow.context)
        statusRow.addView(statusDot, LinearLayout.LayoutParams(u.dpi(8f), u.dpi(8f)))
        connLabel = u.text("", 14f, p.muted, maxLines = 2)
        statusRow.addView(connLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(statusRow)
        glassesStatus = u.text("", 13f, p.faint, maxLines = 1)
        head.addView(glassesStatus)
        root.addView(head, u.lp())

        // --- pairing panel (shown while the glasses are not connected) ---

        pairBox = u.card().apply {
            setPadding(u.dpi(18f), u.dpi(18f), u.dpi(18f), u.dpi(18f))
        }
        pairBox.addView(u.text("안경과 연결", 17f, p.text, 600))
        val instructions = u.text(
            "안경에서 탭 → 메뉴 '폰 연결'에 보이는 6자리 코드를 입력하세요. " +
                "블루투스로 먼저 찾고, 안 되면 같은 Wi-Fi에서 찾습니다.",
            14f, p.muted, line = 1.25f,
        )
        instructions.setPadding(0, u.dpi(6f), 0, u.dpi(14f))
        pairBox.addView(instructions)

        codeInput = input("123456", number = true).apply {
            textSize = 24f
            letterSpacing = 0.3f
            gravity = Gravity.CENTER
        }
        pairBox.addView(codeInput, u.lp())
        addressInput = input("안경 주소(선택) · 예: 192.168.0.12").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        pairBox.addView(addressInput, u.lp().apply { topMargin = u.dpi(8f) })
        val addressHelp = u.text(
            "자동으로 못 찾을 때만 넣으세요. 같은 Wi-Fi이면 안경 메뉴 '폰 연결'에 코드와 함께 보입니다.",
            12f, p.faint, line = 1.25f,
        )
        addressHelp.setPadding(0, u.dpi(6f), 0, 0)
        pairBox.addView(addressHelp)
        // The code is trimmed and must be exactly six characters; otherwise only a prompt appears
        // on the status line and nothing is sent.
        pairBox.addView(u.button("연결", true, onClick = {
            val code = codeInput.text.toString().trim()
            if (code.length == 6) { hideKeyboard(); connect(code) }
            else { linkStatus = "6자리 코드를 입력하세요"; render() }
        }), u.lp().apply { topMargin = u.dpi(12f) })
        root.addView(pairBox, u.lp())

        // --- controls (shown once paired) ---

        controls = u.col(22f)

        val modeBox = group(controls, "표시 방식")
        modeRow = LinearLayout(this)
        modeBox.addView(modeRow, u.lp())

        val targetBox = group(controls, "번역 언어")
        val targetScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        targetRow = u.row(6f)
        targetScroll.addView(targetRow)
        targetBox.addView(targetScroll, u.lp())

        // situation + terms, applied together

        val ctx = group(controls, "지금 상황")
        val ctxCard = u.card().apply { setPadding(u.dpi(14f), u.dpi(14f), u.dpi(14f), u.dpi(14f)) }
        situationInput = input("상황 한 줄 · 예: 내과 진료").also { ctxCard.addView(it, u.lp()) }
        termsInput = input("이름·용어 (쉼표로) · 예: Jamie Lee, 메트포르민").also {
            ctxCard.addView(it, u.lp().apply { topMargin = u.dpi(8f) })
        }

        // The clear button sends empty situation and terms, which applyContext does not add to
        // recents; the apply button gets twice the width through weights 1:2.
        val ctxButtons = u.row(8f).apply {
            setPadding(0, u.dpi(12f), 0, 0)
            addView(smallButton("지우기", false) {
                situationInput.setText(""); termsInput.setText("")
                applyContext("", "")
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(smallButton("안경에 적용", true) {
                applyContext(situationInput.text.toString(), termsInput.text.toString())
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
        }
        ctxCard.addView(ctxButtons, u.lp())
        val ctxHelp = u.text("적용하면 안경이 1~2초 다시 연결됩니다.", 12f, p.faint)
        ctxHelp.setPadding(0, u.dpi(8f), 0, 0)
        ctxCard.addView(ctxHelp)
        ctx.addView(ctxCard, u.lp())

        // recently used contexts
        recentBox = u.card()
        ctx.addView(recentBox, u.lp())

        // --- glasses display ---

        val resetDisplay = u.text("기본값", 13f, p.accent, 600).apply {
            setPadding(u.dpi(8f), u.dpi(4f), 0, u.dpi(4f))
            setOnClickListener { changeDisplay(reset = true) }
        }
        val display = group(controls, "안경 화면", resetDisplay)
        val card = u.card().apply { setPadding(u.dpi(16f), u.dpi(14f), u.dpi(16f), u.dpi(16f)) }

        val sizeRow = u.row(10f).apply {
            addView(u.text("글씨 크기", 15f, p.text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Each press changes the size by 1; changeDisplay clamps the result to 10..32.
            addView(displayButton("−", 40f) { changeDisplay(font = -1f) })
            fontValue = u.text("13", 16f, p.text, 600).apply { gravity = Gravity.CENTER; minWidth = u.dpi(44f) }
            addView(fontValue)
            addView(displayButton("+", 40f) { changeDisplay(font = 1f) })
        }
        card.addView(sizeRow, u.lp())
        card.addView(u.divider(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
            topMargin = u.dpi(14f); bottomMargin = u.dpi(14f)
        })

        val posRow = u.row(16f)
        val posInfo = u.col(4f)
        posInfo.addView(u.text("자막 위치", 15f, p.text))
        posValue = u.text("", 13f, p.faint, line = 1.2f)
        posInfo.addView(posValue)
        posRow.addView(posInfo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Each arrow moves by STEP (8). Up and left are negative, and the centre button zeroes
        // both offsets while keeping the font size.
        val pad = u.col(6f).apply {
            addView(cellRow(null, displayButton("▲", 48f) { changeDisplay(dy = -STEP) }, null))
            addView(cellRow(
                displayButton("◀", 48f) { changeDisplay(dx = -STEP) },
                displayButton("●", 48f) { changeDisplay(center = true) }
                    .apply { contentDescription = "가운데" },
                displayButton("▶", 48f) { changeDisplay(dx = STEP) },
            ))
            addView(cellRow(null, displayButton("▼", 48f) { changeDisplay(dy = STEP) }, null))
        }
        posRow.addView(pad)
        card.addView(posRow, u.lp())
        display.addView(card, u.lp())

        // --- what the glasses are showing, as text ---

        val mirrorBox = group(controls, "안경에 나온 최근 문장")
        mirror = u.card().apply { setPadding(u.dpi(16f), u.dpi(14f), u.dpi(16f), u.dpi(14f)) }
        mirrorBox.addView(mirror, u.lp())

        // --- api keys ---

        keyCard = u.card()
        val keys = group(controls, "API 키")
        keys.addView(keyCard, u.lp())

        // Created here but placed by renderKeyCard, which moves them into the card each time it
        // rebuilds.
        keyLabel = u.text("", 14f, p.muted, maxLines = 2)
        sonioxInput = input("Soniox API 키 붙여넣기", password = true)
        openaiInput = input("OpenAI API 키(선택, 문맥 다듬기)", password = true)

        // Unpairing stops the link and wipes the stored pairing and route; the following render
        // shows the pairing panel and hides these controls.
        controls.addView(u.text("짝 해제", 14f, p.danger, 600).apply {
            gravity = Gravity.CENTER
            setPadding(0, u.dpi(8f), 0, u.dpi(8f))
            setOnClickListener {
                link.stop()
                linkStore.pairing = null
                linkStore.lastRoute = ""
                glassesOnline = false
                state = null
                linkStatus = ""
                render()
            }
        }, u.lp())
        root.addView(controls, u.lp())

        val scroll = ScrollView(this).apply {
            setBackgroundColor(p.bg)
            isVerticalScrollBarEnabled = false
            addView(root)
        }
        Bars.fit(scroll)
        setContentView(scroll)
    }

    /**
     * Null cells become blank 48dp views so the three rows stay aligned; for example,
     * cellRow(null, up, null) puts the up button in the middle column.
     */
    private fun cellRow(vararg cells: View?) = u.row(6f).apply {
        for (c in cells) {
            addView(
                c ?: View(context),
                LinearLayout.LayoutParams(u.dpi(48f), u.dpi(48f)),
            )
        }
    }

    /** Collapsed by default. */
    private fun renderKeyCard() {
        keyCard.removeAllViews()
        val head = u.row(10f).apply {
            setPadding(u.dpi(16f), u.dpi(14f), u.dpi(14f), u.dpi(14f))
        }
        (keyLabel.parent as? ViewGroup)?.removeView(keyLabel)
        head.addView(keyLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(u.text(
            if (keyOpen) "닫기" else "관리", 13f, p.accent, 600,
        ).apply {
            background = u.round(p.bg, 999f)
            setPadding(u.dpi(12f), u.dpi(6f), u.dpi(12f), u.dpi(6f))
        })
        // The whole header toggles keyOpen and rebuilds the card.
        head.setOnClickListener { keyOpen = !keyOpen; renderKeyCard() }
        keyCard.addView(head, u.lp())
        // When collapsed, only the header with the saved-key summary is shown.
        if (!keyOpen) return

        val body = u.col(10f).apply { setPadding(u.dpi(16f), 0, u.dpi(16f), u.dpi(16f)) }
        (sonioxInput.parent as? ViewGroup)?.removeView(sonioxInput)
        (openaiInput.parent as? ViewGroup)?.removeView(openaiInput)
        body.addView(sonioxInput, u.lp())
        body.addView(openaiInput, u.lp())
        val actions = u.row(8f)
        actions.addView(smallButton("안경에서 삭제", false) {
            // Deleting sends both keys as empty strings.
            sendSecret(JSONObject().put("soniox", "").put("openai", ""))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(smallButton("안경에 저장", true) {
            // All whitespace is stripped. Both empty gives a prompt, and a non-empty key shorter
            // than 16 characters, such as "abc" (3), gives "too short"; in either case nothing is
            // sent.
            val key = sonioxInput.text.toString().replace(Regex("\\s"), "")
            val oai = openaiInput.text.toString().replace(Regex("\\s"), "")
            when {
                key.isEmpty() && oai.isEmpty() -> {
                    linkStatus = "키를 넣어 주세요"; render(); return@smallButton
                }
                (key.isNotEmpty() && key.length < 16) || (oai.isNotEmpty() && oai.length < 16) -> {
                    linkStatus = "키가 너무 짧습니다"; render(); return@smallButton
                }
            }
            val msg = JSONObject()
            // Only the non-empty keys are included, so saving just one key leaves the field for
            // the other out of the message.
            if (key.isNotEmpty()) msg.put("soniox", key)
            if (oai.isNotEmpty()) msg.put("openai", oai)
            // The fields are cleared and the card is collapsed only when the send succeeded; on
            // failure the typed keys stay so they can be sent again.
            if (sendSecret(msg)) {
                // never leave raw keys sitting in a text field
                sonioxInput.setText(""); openaiInput.setText("")
                hideKeyboard()
                keyOpen = false
                renderKeyCard()
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(actions, u.lp())
        body.addView(u.text(
            "키는 이 폰에 남기지 않고, 암호화한 직접 연결로 안경 앱에만 저장합니다. " +
                "Soniox 키는 번역에 꼭 필요하고, OpenAI 키가 있으면 안경이 문장을 문맥에 맞게 한 번 더 다듬습니다.",
            12f, p.faint, line = 1.25f,
        ))
        keyCard.addView(body, u.lp())
    }

    /**
     * Adds "type":"secret" to the caller's object and sends that same object.
     */
    private fun sendSecret(fields: JSONObject): Boolean =
        send(fields.put("type", "secret"))

    private fun displayButton(label: String, size: Float, onClick: () -> Unit): View =
        u.iconButton(label, size, p.bg, p.text, label, onClick).apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 0)
            // Registered so that render can enable or disable these buttons as a group.
            displayButtons.add(this)
        }

    /**
     * Computes absolute values from the last state and sends them. For example, fontSp 13 with
     * font +1 gives 14, clamped to 10..32; offsetX 40 with dx +8 and maxOffsetX 44 gives 48,
     * clamped to 44. A missing max reads as 0, which pins that offset to 0. reset sends
     * DEFAULT_FONT with both offsets at 0, while center zeroes only the offsets.
     */
    private fun changeDisplay(
        font: Float = 0f,
        dx: Int = 0,
        dy: Int = 0,
        center: Boolean = false,
        reset: Boolean = false,
    ) {
        val s = state ?: return
        val nextFont = if (reset) DEFAULT_FONT else
            (s.optDouble("fontSp", DEFAULT_FONT.toDouble()).toFloat() + font).coerceIn(10f, 32f)
        val maxX = s.optInt("maxOffsetX", 0)
        val maxY = s.optInt("maxOffsetY", 0)
        val nextX = if (center || reset) 0 else (s.optInt("offsetX") + dx).coerceIn(-maxX, maxX)
        val nextY = if (center || reset) 0 else (s.optInt("offsetY") + dy).coerceIn(-maxY, maxY)
        send(JSONObject().put("type", "display")
            .put("fontSp", nextFont)
            .put("offsetX", nextX)
            .put("offsetY", nextY))
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The decor view's window token covers whichever field currently has focus.
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /** Sends situation and terms together in one "set" and remembers them. */
    private fun applyContext(situation: String, terms: String) {
        hideKeyboard()
        sendSet { put("situation", situation.trim()).put("terms", terms.trim()) }
        // remember what was used, so switching back is one tap
        val s = situation.trim()
        val t = terms.trim()
        if (s.isNotEmpty() || t.isNotEmpty()) {
            val kept = recents().filterNot { it.first == s && it.second == t }.toMutableList()
            kept.add(0, s to t)
            val arr = JSONArray()
            for ((a, b) in kept.take(5)) arr.put(JSONObject().put("s", a).put("t", b))
            prefs.edit().putString("recent", arr.toString()).apply()
        }
        render()
    }

    /**
     * Reads the stored JSON array of {"s","t"} objects; a malformed value yields an empty list
     * instead of an exception.
     */
    private fun recents(): List<Pair<String, String>> = try {
        val arr = JSONArray(prefs.getString("recent", "[]"))
        (0 until arr.length()).map { val o = arr.getJSONObject(it); o.optString("s") to o.optString("t") }
    } catch (e: Exception) { emptyList() }

    // --- rendering ---

    private fun render() {
        val paired = linkStore.pairing != null
        // While paired but offline, both the pairing panel and the controls are visible, so the
        // code can be re-entered.
        pairBox.visibility = if (paired && glassesOnline) View.GONE else View.VISIBLE
        controls.visibility = if (paired) View.VISIBLE else View.GONE

        // connection line
        connLabel.text = when {
            linkStatus.isNotEmpty() -> linkStatus
            !paired -> "아직 안경과 짝지어지지 않았어요"
            glassesOnline -> "안경 연결됨 · " + (if (via == "bluetooth") "블루투스" else "Wi-Fi")
            else -> "안경이 꺼져 있거나 연결되지 않았어요"
        }
        statusDot.background = u.round(if (paired && glassesOnline) p.accent else p.faint, 4f)

        val s = state
        val mode = s?.optString("mode").orEmpty()
        val target = s?.optString("target").orEmpty()

        // Shown only when there is a state, the glasses are online and the status string is
        // non-empty; otherwise the line is hidden.
        glassesStatus.text = if (s != null && glassesOnline) {
            val st = s.optString("status")
            if (st.isNotEmpty()) "안경 상태 · $st" else ""
        } else ""
        glassesStatus.visibility = if (glassesStatus.text.isEmpty()) View.GONE else View.VISIBLE

        // mode segmented control
        modeRow.removeAllViews()
        // The selected index is -1 when there is no state or the mode is not in modes. Taps send
        // the wire value only while online.
        modeRow.addView(u.segmented(
            modes.map { it.second }, modes.indexOfFirst { it.first == mode },
        ) { i -> if (glassesOnline) sendSet { put("mode", modes[i].first) } }.apply {
            background = u.round(p.surface, 14f)
            alpha = if (glassesOnline) 1f else 0.45f
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // target language chips; only relevant when something is being translated
        targetRow.removeAllViews()
        // Language chips only respond when online and the mode includes translation; otherwise
        // they are dimmed and taps are ignored.
        val transl = mode == "Translate" || mode == "Both"
        for (t in targets) {
            val selected = t.code == target
            targetRow.addView(u.text(t.label, 14f,
                color = if (selected) p.onAccent else p.text,
                weight = if (selected) 600 else 400,
            ).apply {
                background = u.round(if (selected) p.accent else p.surface, 999f)
                setPadding(u.dpi(14f), u.dpi(9f), u.dpi(14f), u.dpi(9f))
                val ok = glassesOnline && transl
                alpha = if (ok) 1f else 0.45f
                setOnClickListener {
                    if (ok) sendSet { put("target", t.code) }
                }
            })
        }

        // recently used contexts; tapping one fills the fields and applies it
        recentBox.removeAllViews()
        val recent = recents()
        recentBox.visibility = if (recent.isEmpty()) View.GONE else View.VISIBLE
        // Rows are separated by dividers. Tapping a row fills both fields and re-applies the pair,
        // which also moves it to the front of recents.
        recent.forEachIndexed { i, (a, b) ->
            if (i > 0) recentBox.addView(u.divider(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            recentBox.addView(u.row(10f).apply {
                setPadding(u.dpi(14f), u.dpi(12f), u.dpi(14f), u.dpi(12f))
                addView(u.text("↺", 14f, p.accent))
                addView(u.col(2f).apply {
                    addView(u.text(a.ifEmpty { "상황 없음" }, 14f, p.text, maxLines = 1))
                    if (b.isNotEmpty()) addView(u.text(b, 12f, p.faint, maxLines = 1))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }.apply {
                alpha = if (glassesOnline) 1f else 0.45f
                setOnClickListener {
                    if (!glassesOnline) return@setOnClickListener
                    situationInput.setText(a); termsInput.setText(b)
                    applyContext(a, b)
                }
            }, u.lp())
        }

        // display
        fontValue.text = s?.optDouble("fontSp", DEFAULT_FONT.toDouble())?.toInt()?.toString() ?: "–"
        posValue.text = if (s == null) "안경 연결 후 조절할 수 있어요"
        else "좌우 ${s.optInt("offsetX")} · 상하 ${s.optInt("offsetY")}\n" +
                "최대 ±${s.optInt("maxOffsetX")} · ±${s.optInt("maxOffsetY")}"
        // The buttons are disabled while offline, but a stale state can still exist after onStop
        // or a fatal error, so changeDisplay also checks state itself.
        for (b in displayButtons) {
            b.isEnabled = glassesOnline
            b.alpha = if (glassesOnline) 1f else 0.4f
        }

        // keys
        keyLabel.text = if (s == null) "안경 연결 후 확인할 수 있어요"
        else "Soniox " + (if (s.optBoolean("hasSonioxKey")) "저장됨" else "없음 · 번역하려면 필요") +
            "\nOpenAI " + (if (s.optBoolean("hasOpenaiKey")) "저장됨 · 다듬기 켜짐" else "없음 · 다듬기 꺼짐")
        // Built once here; rebuilding on every state would detach a key field while it is typed in.
        if (keyCard.childCount == 0) renderKeyCard()

        // what the glasses are showing
        mirror.removeAllViews()
        // Each item shows its "src" text, plus a larger "tgt" line when that line is non-empty; an
        // absent or empty array shows a placeholder.
        val items = s?.optJSONArray("recent")
        if (items == null || items.length() == 0) {
            mirror.addView(u.text("아직 없어요", 14f, p.faint))
        } else {
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val box = u.col(3f)
                if (i > 0) box.setPadding(0, u.dpi(12f), 0, 0)
                box.addView(u.text(item.optString("src"), 13f, p.faint))
                val tgt = item.optString("tgt")
                if (tgt.isNotEmpty()) box.addView(u.text(tgt, 16f, p.text, line = 1.25f))
                mirror.addView(box, u.lp())
            }
        }
    }

    /**
     * REQ_BT matches the permission request to its result, STEP is the offset change per arrow
     * press, and DEFAULT_FONT is used for reset and whenever the state lacks fontSp.
     */
    companion object {
        private const val REQ_BT = 1
        private const val STEP = 8
        private const val DEFAULT_FONT = 13f
    }
}
