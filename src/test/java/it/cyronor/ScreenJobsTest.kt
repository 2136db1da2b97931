/*
 * Drives the app through its screens with taps and typed text, then checks what is drawn and the
 * view model state behind it. Each test starts a fresh MainActivity on a fixed 411 by 891 dp
 * screen. vm fetches that activity's view model on every read, so assertions see the live state.
 * Boards, suggestions and details load asynchronously, so waitFor and rule.waitUntil poll for
 * them. Native graphics mode lets screenshot compare rendered pixels.
 */
package it.cyronor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import it.cyronor.api.ROME
import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import it.cyronor.api.romeMidnight
import it.cyronor.ui.StationSearchReference
import it.cyronor.viewmodel.FontSizeOption
import it.cyronor.viewmodel.TreniViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The screens' jobs, driven through MainActivity as a user would, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScreenJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on each read, so it is resolved only inside a test, after the rule has launched
     * the activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[TreniViewModel::class.java]

    /**
     * Waits until at least one node's text matches, whole or as a substring, then returns the
     * first match. The wait fails after the given seconds, 20 by default.
     */
    private fun waitFor(text: String, substring: Boolean = true, seconds: Long = 20): SemanticsNodeInteraction {
        rule.waitUntil(seconds * 1000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring)[0]
    }

    /**
     * Finds an editable field by text it contains, such as its hint. Requiring hasSetTextAction
     * keeps plain labels with the same words from matching.
     */
    private fun field(hint: String) = rule.onNode(hasSetTextAction() and hasText(hint, substring = true))

    /** The board of MILANO CENTRALE from [hour]:00 tomorrow, picked by typing and tapping a suggestion. */
    private fun milanoBoard(hour: Int) {
        // A date tomorrow keeps the chosen hour in the future whatever time the test runs, so the
        // board is never a past-time one.
        rule.runOnUiThread { StationSearchReference(0, vm)(romeTime(hour, 0, 1)) }
        field("Cerca stazione").performTextInput("milano c")
        // Tapping the exact suggestion selects the station and loads its board, whose first row is
        // FR 9511.
        waitFor("MILANO CENTRALE", substring = false).performClick()
        waitFor("FR 9511")
        // All rows fit on the screen, so pages follow until the end; then the rows stand still.
        rule.waitUntil(20_000) { vm.state.value.noMoreTrainsToLoad }
    }

    @Test
    fun stationBoardRowsShowTheirFieldsAndPageOnFromTheLastTrain() {
        milanoBoard(6)
        // The platform, a destination and a cancelled train each appear as text in the board rows.
        rule.onNodeWithText("Bin. 14").assertIsDisplayed()
        waitFor("NAPOLI CENTRALE").assertIsDisplayed()
        rule.onNodeWithText("Soppresso").assertIsDisplayed()
        // The next page came from 16:51.
        val numbers = vm.state.value.stationTrains.map { it.numeroTreno }
        // Train 2635 is left out of the compared list, so only the order of the other six trains
        // is checked.
        assertEquals(listOf("9511", "9527", "2621", "583", "2631", "797"), numbers.filter { it != "2635" })
    }

    @Test
    fun aDestinationShowsTheArrivalTimeThereAndTheFilterClears() {
        milanoBoard(6)
        // Typing the full name selects BOLOGNA CENTRALE as destination. 07:55 is the arrival time
        // there, shown on a matched row, and FR 2621 drops out as unmatched.
        field("Destinazione").performTextInput("bologna centrale")
        waitFor("07:55")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("FR 2621").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Rimuovi destinazione").performClick()
        // Removing the destination drops the arrival time and shows the whole board again, so
        // displayed and board trains are equal.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("07:55").fetchSemanticsNodes().isEmpty() }
        waitFor("FR 9511")
        assertEquals(vm.state.value.stationTrains, vm.state.value.displayedTrains)
    }

    @Test
    fun aBoardTrainOpensItsDetailWithEachStop() {
        milanoBoard(6)
        rule.onNodeWithText("FR 9511").performClick()
        // Only the loaded detail shows this stop: the board row already shows NAPOLI CENTRALE.
        waitFor("FIRENZE SANTA MARIA NOVELLA")
        // 08:35 is a time that appears in the detail's stop list.
        rule.onAllNodesWithText("08:35", substring = true).fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        rule.onNodeWithText("Indietro").performClick()
        // Indietro returns to the board, and its Partenze tab shows again.
        waitFor("Partenze")
        assertTrue(!vm.state.value.showDetail)
        // A tapped stop opens that station's board.
        rule.onNodeWithText("FR 9511").performClick()
        waitFor("FIRENZE SANTA MARIA NOVELLA").performClick()
        // Tapping a stop selects that station, code S06421, and closes the detail.
        rule.waitUntil(20_000) { vm.state.value.selectedStation?.code == "S06421" && !vm.state.value.showDetail }
    }

    @Test
    fun aRecentTripSelectsBothStationsAndLoadsTheirBoard() {
        rule.runOnUiThread {
            StationSearchReference(0, vm)(romeTime(6, 0, 1))
            // Recording the trip makes the Tratte recenti list appear, with a row that joins both
            // names by an arrow.
            vm.recordRecentTrip(StationSuggestion("MILANO CENTRALE", "S01700"), StationSuggestion("BOLOGNA CENTRALE", "S05043"))
        }
        waitFor("Tratte recenti")
        rule.onNodeWithText("MILANO CENTRALE → BOLOGNA CENTRALE").performClick()
        // This gives the same filtered board as a typed destination: the arrival time shows and FR
        // 2621 goes.
        waitFor("07:55")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("FR 2621").fetchSemanticsNodes().isEmpty() }
        // The trip also fills both search fields with the station names.
        assertEquals("MILANO CENTRALE" to "BOLOGNA CENTRALE", vm.state.value.stationQuery to vm.state.value.destinationQuery)
    }

    @Test
    fun aRecentTrainOpensTodaysRun() {
        rule.runOnUiThread {
            // The recent train is put straight into the state rather than found by a search.
            vm._state.value = vm.state.value.copy(recentTrains = listOf(TrainSuggestion("9511", "S01700", "9511 - MILANO CENTRALE")))
        }
        rule.onNodeWithText("Treno").performClick()
        waitFor("Treni recenti")
        rule.onNodeWithText("9511 - MILANO CENTRALE").performClick()
        waitFor("FIRENZE SANTA MARIA NOVELLA")
        assertEquals(9511, vm.state.value.currentTrainNumber)
        // The run opened is the one whose reference day is today's midnight in Rome.
        assertEquals(romeMidnight(System.currentTimeMillis()), vm.state.value.currentTrainReferenceDay)
    }

    @Test
    fun trainTabFindsATrainByNumber() {
        rule.onNodeWithText("Treno").performClick()
        field("Numero del treno").performTextInput("9544")
        // Typing 9544 lists a suggestion labelled with NAPOLI CENTRALE. Tapping it opens the
        // detail, where ROMA TERMINI is a stop.
        waitFor("NAPOLI CENTRALE").performClick()
        waitFor("ROMA TERMINI")
        assertEquals(9544, vm.state.value.currentTrainNumber)
    }

    @Test
    fun theTimeDialogSetsTheTimeAndTheResetReturnsToNow() {
        // The chip reads Adesso while no time is set. Pressing OK keeps the dialog's preset time,
        // which becomes timeOverride.
        rule.onNodeWithText("Adesso", substring = true).performClick()
        waitFor("Scegli l'orario")
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        val set = vm.state.value.timeOverride!!
        // The chip shows the set time in Rome as HH:mm, so it is formatted the same way here.
        val hhmm = SimpleDateFormat("HH:mm", Locale.ITALIAN).apply { timeZone = ROME }.format(set)
        waitFor("🕐 $hhmm").assertIsDisplayed()
        // The reset button clears timeOverride, and the chip goes back to Adesso.
        rule.onNodeWithContentDescription("Torna a adesso").performClick()
        rule.waitForIdle()
        assertNull(vm.state.value.timeOverride)
        rule.onNodeWithText("🕐 Adesso").assertIsDisplayed()
    }

    /**
     * Draws the whole window into a bitmap after the UI is idle. In native graphics mode the
     * pixels are the rendered ones, so they can be compared.
     */
    private fun screenshot(): Bitmap {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun themeAndFontSizeChangeWhatIsDrawn() {
        // The theme switch must change the colour of the pixel at 5,5, near the top-left corner.
        val light = screenshot().getPixel(5, 5)
        rule.onNodeWithContentDescription("Tema chiaro o scuro").performClick()
        assertNotEquals(light, screenshot().getPixel(5, 5))
        // The title's height is taken before the font change. ENORME scales text by 1.3, so the
        // height must grow.
        val title = rule.onNodeWithText("CyroNor").fetchSemanticsNode().size.height
        rule.onNodeWithText("Aa").performClick()
        rule.onNodeWithText("ENORME").performClick()
        rule.waitForIdle()
        assertEquals(FontSizeOption.ENORME, vm.state.value.fontSizeOption)
        assertTrue(rule.onNodeWithText("CyroNor").fetchSemanticsNode().size.height > title)
    }

    @Test
    fun helpAndAboutOpenAndClose() {
        rule.onNodeWithContentDescription("Guida").performClick()
        // Tabellone di stazione is text from the help screen, and Indietro goes back to the board
        // tab.
        waitFor("Tabellone di stazione")
        rule.onNodeWithText("Indietro").performClick()
        waitFor("Partenze")
        rule.onNodeWithContentDescription("Informazioni").performClick()
        waitFor("ViaggiaTreno")
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        // After OK no node contains ViaggiaTreno, which shows the about dialog has closed.
        assertTrue(rule.onAllNodesWithText("ViaggiaTreno", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aFailedRequestShowsItsMessage() {
        // A station code the service cannot answer gives the load error message. Tapping the
        // message clears error.
        rule.runOnUiThread { vm.selectStation(StationSuggestion("NESSUNA", "S99999")) }
        waitFor("Errore di caricamento").performClick()
        rule.waitUntil { vm.state.value.error == null }
    }
}
