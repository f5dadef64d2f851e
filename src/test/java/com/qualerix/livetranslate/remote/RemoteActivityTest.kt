package com.qualerix.livetranslate.remote

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.widget.ScrollView
import com.qualerix.livetranslate.glasses.Glasses
import com.qualerix.livetranslate.link.LinkClient
import com.qualerix.livetranslate.link.Pairing
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class RemoteActivityTest {
    /**
     * Tests expecting refusal store or type a code other than this one.
     */
    private val glasses = Glasses("246810")
    /**
     * A getter, so the port is read each time it is used.
     */
    private val address get() = "127.0.0.1:${glasses.port}"
    private val screens = ArrayList<Screen>()

    @After
    fun tearDown() {
        screens.forEach { it.controller.pause().stop().destroy() }
        glasses.close()
    }

    private fun screen() = Screen().also { screens += it }

    /** A screen started with a pairing and route already stored, as after an earlier session. */
    private fun storedScreen(code: String = glasses.code, route: String = "tcp:$address"): Screen {
        // commit writes synchronously, so the values are in place before the activity reads them
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("remote", 0).edit()
            .putString("linkPairing", Pairing.fromCode(code).encode()).putString("linkRoute", route).commit()
        return screen()
    }

    private fun paired() = screen().apply { pair(glasses.code, address) }

    /**
     * Compares whole JSON strings, so the order of fields matters.
     */
    private fun Screen.expectSent(json: String) = waitFor(json) { glasses.received.any { it.toString() == json } }

    private val sent get() = glasses.received.map { it.toString() }

    // --- the screen ---

    @Test
    fun opensOnThePairingPanelInLightAndDarkPalettes() {
        val light = screen()
        assertTrue(light.has("아직 안경과 짝지어지지 않았어요"))
        assertTrue(light.has("안경과 연결") && light.has("연결"))
        assertFalse(light.has("표시 방식"))
        // Opening the screen requests exactly one permission, BLUETOOTH_CONNECT.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
            shadowOf(light.activity).lastRequestedPermission.requestedPermissions.single())
        val lightBg = (light.views().first { it is ScrollView }.background as ColorDrawable).color

        // Applies to screens built afterwards, so the second screen gets the night palette.
        RuntimeEnvironment.setQualifiers("+night")
        val dark = screen()
        val darkBg = (dark.views().first { it is ScrollView }.background as ColorDrawable).color
        assertNotEquals(lightBg, darkBg)
        // Example: a luminance below 0.1 for the dark background and above 0.8 for the light one.
        assertTrue(Color.luminance(darkBg) < 0.1f && Color.luminance(lightBg) > 0.8f)
    }

    // --- pairing ---

    @Test
    fun pairsByCodeAndAddressAndStoresThePairing() {
        val s = paired()
        assertFalse(s.has("안경과 연결"))
        // LinkClient stores the pairing only after the glasses' reply opens, so this also shows
        // the hello was answered.
        assertEquals(Pairing.fromCode(glasses.code).encode(), s.prefs.getString("linkPairing", ""))
        assertEquals("tcp:$address", s.prefs.getString("linkRoute", ""))
    }

    @Test
    fun aShortCodeOnlyAsksAgainAndAWrongCodeStoresNothing() {
        val s = screen()
        // Types into the field whose hint is 123456; five digits after trimming are asked for
        // again without any connection attempt.
        s.type("123456", " 12345 ")
        s.tap("연결")
        assertTrue(s.has("6자리 코드를 입력하세요"))

        s.type("123456", "135790")
        // With an address, only the TCP route is tried, so the refusal arrives without any search.
        s.type("안경 주소(선택) · 예: 192.168.0.12", address)
        s.tap("연결")
        s.waitFor("refusal") { s.has("코드가 맞지 않습니다 · 안경에 보이는 코드를 확인하세요") }
        assertEquals("", s.prefs.getString("linkPairing", ""))
        assertTrue(s.has("안경과 연결"))
        // Nothing reaches the glasses' received list after a refusal.
        assertTrue(glasses.received.isEmpty())
    }

    @Test
    fun pairsOverABondedBluetoothDevice() {
        val app = RuntimeEnvironment.getApplication()
        // Without this grant, adapter() returns null on API 31 and up, and the Bluetooth route is
        // skipped.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(LinkClient.SERVICE_UUID))
        // The glasses serve over the shadow socket's streams, so the RFCOMM connect reaches them.
        glasses.serve(socket.outputStreamSink, socket.inputStreamFeeder)

        val s = screen()
        s.type("123456", glasses.code)
        s.tap("연결")
        s.online("블루투스")
        // The stored route is "bt:" plus the device address, which becomes the first route tried
        // on the next start.
        assertEquals("bt:00:11:22:33:44:55", s.prefs.getString("linkRoute", ""))
    }

    @Test
    fun pairsWithGlassesFoundOnTheSameWifi() {
        val s = screen()
        s.type("123456", glasses.code)
        s.tap("연결")
        val nsd = shadowOf(s.activity.getSystemService(NsdManager::class.java))
        // The listener can only be called once the Run has registered it.
        s.waitFor("discovery") { nsd.getDiscoveryListeners(LinkClient.SERVICE_TYPE)!!.isNotEmpty() }
        val found = NsdServiceInfo().apply { serviceName = "glasses"; serviceType = LinkClient.SERVICE_TYPE }
        nsd.getDiscoveryListeners(LinkClient.SERVICE_TYPE)!!.single().onServiceFound(found)
        // Resolving to loopback and the glasses' port makes the stored route equal tcp:$address.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "glasses"; serviceType = LinkClient.SERVICE_TYPE
            host = InetAddress.getLoopbackAddress(); port = glasses.port
        })
        s.online()
        assertEquals("tcp:$address", s.prefs.getString("linkRoute", ""))
    }

    // --- staying connected ---

    @Test
    fun reconnectsOnStartByTheLastRouteAndAfterADrop() {
        val s = storedScreen()
        s.online()
        // After the drop, the Run retries at once with the stored route and shows the drop text
        // first.
        glasses.drop()
        s.waitFor("drop shown") { s.has("연결 끊김 · 다시 연결 중") }
        s.online()
        s.tap("끄기")
        // A control still sends after the reconnect, so the new session is the one in use.
        s.expectSent("""{"type":"set","mode":"Off"}""")
    }

    @Test
    fun aStoredPairingTheGlassesRefuseIsCleared() {
        // A pairing from another code is refused, which clears both stored values.
        val s = storedScreen(code = "999999")
        s.waitFor("refusal") { s.has("안경이 이 폰을 모릅니다 · 코드로 다시 연결하세요") }
        // Default "x" distinguishes values set to "" from keys that are missing.
        assertEquals("", s.prefs.getString("linkPairing", "x"))
        assertEquals("", s.prefs.getString("linkRoute", "x"))
        assertTrue(s.has("안경과 연결"))
        assertFalse(s.has("표시 방식"))
    }

    // --- mode and target ---

    @Test
    fun modeSegmentsSendTheMode() {
        val s = paired()
        s.tap("원문+번역")
        s.expectSent("""{"type":"set","mode":"Both"}""")
    }

    @Test
    fun languageChipsSendTheTargetOnlyWhileTranslating() {
        glasses.mode = "Dictation"
        glasses.soniox = "abcdefghijklmnop"
        val s = paired()
        // Deutsch is tapped before translating; sent holds only two messages, so that tap sent
        // nothing.
        s.tap("Deutsch")
        s.tap("번역")
        s.waitFor("translating") { s.has("안경 상태 · 번역 중 · en") }
        s.tap("日本語")
        s.expectSent("""{"type":"set","target":"ja"}""")
        assertEquals(listOf("""{"type":"set","mode":"Translate"}""", """{"type":"set","target":"ja"}"""), sent)
    }

    // --- context and recents ---

    @Test
    fun contextIsAppliedAndClearedInOneSet() {
        val s = paired()
        // The surrounding spaces are trimmed from the situation.
        s.type("상황 한 줄 · 예: 내과 진료", " 내과 진료 ")
        s.type("이름·용어 (쉼표로) · 예: Jamie Lee, 메트포르민", "Jamie Lee, 메트포르민")
        s.tap("안경에 적용")
        s.expectSent("""{"type":"set","situation":"내과 진료","terms":"Jamie Lee, 메트포르민"}""")
        s.tap("지우기")
        s.expectSent("""{"type":"set","situation":"","terms":""}""")
        assertEquals("""[{"s":"내과 진료","t":"Jamie Lee, 메트포르민"}]""", s.prefs.getString("recent", ""))
    }

    @Test
    fun recentsKeepTheLastFiveDistinctAndATapReappliesOne() {
        val s = paired()
        // Seven applies with B repeated leave the five latest distinct situations, newest first.
        for (c in listOf("A", "B", "C", "D", "E", "F", "B")) {
            s.type("상황 한 줄 · 예: 내과 진료", c)
            s.tap("안경에 적용")
        }
        fun situations() = JSONArray(s.prefs.getString("recent", "")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("s") } }
        assertEquals(listOf("B", "F", "E", "D", "C"), situations())
        s.tap("D")
        s.expectSent("""{"type":"set","situation":"D","terms":""}""")
        // Reapplying D moves it to the front without duplicating it.
        assertEquals(listOf("D", "B", "F", "E", "C"), situations())
    }

    // --- glasses display ---

    @Test
    fun displayButtonsSendAbsoluteValues() {
        val s = paired()
        s.tap("+")
        // Each message carries all three values rather than a change; the font goes from 13 to 14.
        s.expectSent("""{"type":"display","fontSp":14,"offsetX":0,"offsetY":0}""")
        s.waitFor("font 14") { s.has("14") }
        s.tap("▶")
        s.expectSent("""{"type":"display","fontSp":14,"offsetX":8,"offsetY":0}""")
        s.waitFor("x 8") { s.texts().any { it.startsWith("좌우 8") } }
        s.tap("●")
        // ● sends both offsets as 0 and keeps the font at 14; 기본값 sends font 13.
        s.expectSent("""{"type":"display","fontSp":14,"offsetX":0,"offsetY":0}""")
        s.tap("기본값")
        s.expectSent("""{"type":"display","fontSp":13,"offsetX":0,"offsetY":0}""")
    }

    @Test
    fun displayValuesStayWithinTheirLimits() {
        glasses.fontSp = 32.0
        glasses.offsetX = 60
        glasses.offsetY = -36
        val s = paired()
        s.tap("+")
        // At font 32, + still sends 32.
        s.expectSent("""{"type":"display","fontSp":32,"offsetX":60,"offsetY":-36}""")
        s.tap("▶")
        // offsetX 60 plus a step of 8 would be 68; 64 is sent.
        s.expectSent("""{"type":"display","fontSp":32,"offsetX":64,"offsetY":-36}""")
        s.waitFor("x 64") { s.texts().any { it.startsWith("좌우 64") } }
        s.tap("▲")
        // offsetY -36 becomes -40.
        s.expectSent("""{"type":"display","fontSp":32,"offsetX":64,"offsetY":-40}""")
    }

    // --- mirror ---

    @Test
    fun mirrorListsTheGlassesRecentSentences() {
        val s = paired()
        assertTrue(s.has("아직 없어요"))
        glasses.heard("Where is the station?", "역이 어디예요?")
        glasses.heard("Thanks", "")
        s.waitFor("mirror") { s.has("Where is the station?") && s.has("역이 어디예요?") && s.has("Thanks") }
        assertFalse(s.has("아직 없어요"))
    }

    // --- API keys ---

    @Test
    fun keysAreSentToTheGlassesAndDeleted() {
        val s = paired()
        assertTrue(s.has("Soniox 없음 · 번역하려면 필요\nOpenAI 없음 · 다듬기 꺼짐"))
        s.tap("관리")
        val field = s.field("Soniox API 키 붙여넣기").apply { requestFocus() }
        glasses.heard("Hello", "")
        s.waitFor("state while typing") { s.has("Hello") }
        // The field keeps focus while a state update redraws the screen.
        assertTrue(field.isFocused)
        // The spaces and newline are removed before sending, leaving 16 characters.
        s.type("Soniox API 키 붙여넣기", "abcd efgh\nijkl mnop")
        s.tap("안경에 저장")
        s.expectSent("""{"soniox":"abcdefghijklmnop","type":"secret"}""")
        s.waitFor("stored") { s.has("Soniox 저장됨\nOpenAI 없음 · 다듬기 꺼짐") }
        s.tap("관리")
        assertEquals("", s.field("Soniox API 키 붙여넣기").text.toString())
        s.tap("안경에서 삭제")
        // Deleting sends both keys empty.
        s.expectSent("""{"soniox":"","openai":"","type":"secret"}""")
        s.waitFor("deleted") { s.has("Soniox 없음 · 번역하려면 필요\nOpenAI 없음 · 다듬기 꺼짐") }
    }

    @Test
    fun keysMissingOrShorterThanSixteenAreNotSent() {
        val s = paired()
        s.tap("관리")
        s.tap("안경에 저장")
        assertTrue(s.has("키를 넣어 주세요"))
        s.type("Soniox API 키 붙여넣기", "abcdefghijklmnop")
        // This key has 15 characters, one fewer than the 16 required, so neither key is sent.
        s.type("OpenAI API 키(선택, 문맥 다듬기)", "sk-0123456789ab")
        s.tap("안경에 저장")
        assertTrue(s.has("키가 너무 짧습니다"))
        assertTrue(sent.none { "secret" in it })
    }

    // --- unpairing ---

    @Test
    fun unpairStopsTheLinkAndForgetsTheGlasses() {
        val s = paired()
        s.tap("짝 해제")
        assertTrue(s.has("아직 안경과 짝지어지지 않았어요"))
        assertTrue(s.has("안경과 연결"))
        assertFalse(s.has("표시 방식"))
        assertEquals("", s.prefs.getString("linkPairing", "x"))
        assertEquals("", s.prefs.getString("linkRoute", "x"))
    }

    // --- offline ---

    @Test
    fun sendingWhileOfflineSaysSoAndKeepsTheKeys() {
        // The glasses are closed before the screen starts, so the stored pairing shows the
        // controls with no session.
        glasses.close()
        val s = storedScreen()
        assertTrue(s.has("표시 방식"))
        s.tap("기본값")
        s.tap("번역")
        // These two taps show no failure message, but saving keys does, and the typed key stays in
        // the field.
        assertFalse(s.has("보내지 못했습니다(연결 끊김)"))
        s.tap("관리")
        s.type("Soniox API 키 붙여넣기", "abcdefghijklmnop")
        s.tap("안경에 저장")
        assertTrue(s.has("보내지 못했습니다(연결 끊김)"))
        assertEquals("abcdefghijklmnop", s.field("Soniox API 키 붙여넣기").text.toString())
    }
}
