/*
 * Each test opens one of the core module's query tiles, expects a first page of rows, and walks
 * the filter bar: a search word, a switch of the searched field, a blank search, the date field's
 * month picker where the page has one, and cancel back to the unfiltered count, ending by opening
 * the first row. The filter helpers each end by waiting for or asserting a row count, so every
 * step starts from a settled list. The last test fires a search together with a cancel or an
 * end-of-list event through answerTogether, then holds the count for 300 ms, checking that an
 * answer for an older query does not replace or extend the newer result.
 */
package com.prinorio.coremodule.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v4.app.ListFragment
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.prinorio.coremodule.CoreScreens
import com.prinorio.coremodule.CoreScreens.firstRowOpens
import com.prinorio.coremodule.CoreScreens.list
import com.prinorio.coremodule.CoreScreens.pickField
import com.prinorio.coremodule.CoreScreens.requests
import com.prinorio.coremodule.CoreScreens.search
import com.prinorio.coremodule.CoreScreens.searchFor
import com.prinorio.coremodule.CoreScreens.waitRows
import com.prinorio.coremodule.R
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.TestSupport.openTile
import com.prinorio.leasing.TestSupport.rowTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The core module's query pages: project, contract, lending, collection and overdue. */
@RunWith(RobolectricTestRunner::class)
class QueryListsTest {
    companion object {
        /**
         * Reading TestSupport.baseUrl once before the first test lets whatever its first read sets
         * up happen before any page is opened.
         */
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    /**
     * Snapshots the request counter and the row count, searches for spaces only, and requires both
     * unchanged, so a blank query must be dropped before anything is sent and must leave the shown
     * rows alone.
     */
    private fun blankSearchDoesNothing(page: Activity, list: ListFragment) {
        val before = requests()
        val rows = list.listAdapter.count
        search(page, "  ")
        assertEquals(before, requests())
        assertEquals(rows, list.listAdapter.count)
    }

    /**
     * Taps cancel, then requires an empty filter box and a return to [rows], the unfiltered count
     * the caller expects for that page.
     */
    private fun cancel(page: Activity, list: ListFragment, rows: Int) {
        page.findViewById<TextView>(R.id.filterCancel).performClick()
        assertEquals("", page.findViewById<EditText>(R.id.filterNameEdt).text.toString())
        waitRows(list, rows)
    }

    /** Picks the date filter (searching the box's text as a date: no rows), then March 2024 in the month picker. */
    private fun pickMarch2024(page: Activity, list: ListFragment, label: String, rows: Int) {
        pickField(page, list, 2, label, 0)
        // Earlier pickers can still be in Robolectric's list of shown dialogs, so the last
        // DatePickerDialog is taken as the one this field choice opened.
        val picker = ShadowDialog.getShownDialogs().filterIsInstance<DatePickerDialog>().last()
        // DatePicker months count from zero, so 2 is the third month; the wait below expects the
        // box to show the year, a hyphen and the one-based month with no zero padding.
        picker.updateDate(2024, 2, 1)
        // The box is expected to change only after the positive button is clicked, and rows are
        // counted only once it holds the month.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { page.findViewById<EditText>(R.id.filterNameEdt).text.toString() == "2024-3" }
        waitRows(list, rows)
    }

    /** Row [position] shows [texts] and the icon [icon] in its view [iconView]. */
    private fun row(list: ListFragment, position: Int, texts: List<String>, iconView: Int, icon: Int) {
        // Both the check and its message read the row's texts, so a failure prints what the row
        // held; containsAll lets other texts in the row and their order vary.
        assertTrue(rowTexts(list.listView, position).toString(), rowTexts(list.listView, position).containsAll(texts))
        // getView with no view to reuse binds a new row from the adapter's data, so the icon check
        // does not depend on which rows are laid out on screen.
        val view = list.listAdapter.getView(position, null, list.listView).findViewById<ImageView>(iconView)
        // createdFromResId is the resource Robolectric recorded when the drawable was loaded, so
        // the icon is compared by its resource id.
        assertEquals(icon, shadowOf(view.drawable).createdFromResId)
    }

    @Test fun projectListFiltersPagesAndOpensTheProject() {
        val page = openTile(CoreScreens.enter(), "项目查询")
        val list = list<QueryListFragment>(page, 50)
        // Scrolling to the end is expected to add a second page of 14 rows (64 minus 50); being
        // shorter than 50, it is expected to be the last.
        TestSupport.scrollToEnd(list.listView)
        waitRows(list, 64)
        CoreScreens.assertNoMorePages(list)

        searchFor(page, list, "杭州", 20)
        // The count after the label is what the list must hold once the new field is searched with
        // the box's current text; here the earlier word matches no project number.
        pickField(page, list, 1, "项目编号", 0)
        searchFor(page, list, "XM2024C", 14)
        blankSearchDoesNothing(page, list)
        // After the blank search, switching to this field is expected to bring back the full first
        // page of 50.
        pickField(page, list, 2, "项目名称", 50)
        searchFor(page, list, "工程机械售后回租项目1期", 1)
        cancel(page, list, 50)
        firstRowOpens(list, "lbms/mobile/Projectmore.html?projectId=XM2024A001", "华东物流车辆租赁项目1期")

        // A failed reload (no session, no valid saved login) keeps the rows.
        CoreScreens.expireSession()
        // Writing an empty JSON object under "info" leaves the saved login with no fields to log
        // in again with.
        CoreScreens.prefs.edit().putString("info", "{}").commit()
        search(page, "杭州")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "加载失败请重试" }
        // The 50 unfiltered rows stay on screen rather than being cleared for the failed query.
        assertEquals(50, list.listAdapter.count)
    }

    @Test fun contractListFiltersAndOpensTheContract() {
        val page = openTile(CoreScreens.enter(), "合同查询")
        val list = list<ContractListFragment>(page, 10)
        CoreScreens.assertNoMorePages(list)
        searchFor(page, list, "杭州", 4)
        pickField(page, list, 1, "合同编号", 0)
        searchFor(page, list, "HT-A-00", 6)
        blankSearchDoesNothing(page, list)
        assertTrue(rowTexts(list.listView, 0).contains("合同编号：HT-A-001"))
        cancel(page, list, 10)
        firstRowOpens(list, "lbms/mobile/Contract_inquiry.html?projectId=XM2024A001&contractId=CTA001", "CTA001")
    }

    @Test fun lendingListPicksAMonthShowsAmountsAndOpensTheLoan() {
        val page = openTile(CoreScreens.enter(), "放款查询")
        val list = list<LendingListFragment>(page, 18)
        searchFor(page, list, "杭州", 6)
        // The month pick is expected to leave 2 rows, whose amounts and icons are checked next.
        pickMarch2024(page, list, "放款日期", 2)
        // Amounts show a currency sign, thousands separators and two decimals; the two rows carry
        // different icons in the same view, so both of its states are covered.
        row(list, 0, listOf("合同编号：HT-A-003", "放款金额：¥1,003,000.00"), R.id.isGrantedView, R.drawable.i_lendinghas)
        row(list, 1, listOf("放款金额：¥2,003,500.50"), R.id.isGrantedView, R.drawable.i_lendingnot)
        CoreScreens.assertNoMorePages(list)
        // In date mode, tapping the box opens the month picker again.
        val pickers = ShadowDialog.getShownDialogs().count { it is DatePickerDialog }
        page.findViewById<EditText>(R.id.filterNameEdt).requestFocus()
        assertEquals(pickers + 1, ShadowDialog.getShownDialogs().count { it is DatePickerDialog })
        // With the month text still in the box, the contract-number field is expected to find no
        // row.
        pickField(page, list, 1, "合同编号", 0)
        searchFor(page, list, "HT-B", 6)
        blankSearchDoesNothing(page, list)
        cancel(page, list, 18)
        firstRowOpens(list, "lbms/mobile/Loan_inquiry.html?contractId=CTA001&trancheid=TR-A001&", "TR-A001")
    }

    @Test fun collectionListPicksAMonthShowsAmountsAndOpensTheRental() {
        val page = openTile(CoreScreens.enter(), "收款查询")
        val list = list<PayInfoListFragment>(page, 18)
        searchFor(page, list, "杭州", 6)
        pickMarch2024(page, list, "应收日期", 2)
        row(list, 0, listOf("合同编号：HT-A-001", "应收租金：¥350,030.00"), R.id.retFlgView, R.drawable.i_collectionhas)
        row(list, 1, listOf("应收租金：¥520,030.80"), R.id.retFlgView, R.drawable.i_collectionnot)
        CoreScreens.assertNoMorePages(list)
        pickField(page, list, 1, "合同编号", 0)
        searchFor(page, list, "HT-B", 6)
        blankSearchDoesNothing(page, list)
        cancel(page, list, 18)
        firstRowOpens(list, "lbms/mobile/Collection_inquiry.html?rental_id=ZJ-A001&", "ZJ-A001")
    }

    @Test fun overdueListPicksAMonthAndOpensTheContract() {
        val page = openTile(CoreScreens.enter(), "逾期查询")
        val list = list<OverdueListFragment>(page, 7)
        searchFor(page, list, "南京", 3)
        pickMarch2024(page, list, "应收日期", 1)
        // The single overdue row in that month carries the same icon resource the collection page
        // uses for its second row.
        row(list, 0, listOf("合同编号：HT-B-001", "应收租金：¥520,030.80"), R.id.retFlgView, R.drawable.i_collectionnot)
        CoreScreens.assertNoMorePages(list)
        pickField(page, list, 1, "合同编号", 0)
        searchFor(page, list, "HT-C", 3)
        blankSearchDoesNothing(page, list)
        cancel(page, list, 7)
        firstRowOpens(list, "lbms/mobile/Late_query.html?contractCode=HT-B-001", "ZJ-B001")
    }

    /** The list comes to rest at its end once more before any answer, as a second fling ends. */
    private fun restAtEnd(list: ListFragment) =
        shadowOf(list.listView).onScrollListener.onScrollStateChanged(list.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)

    /**
     * Waits for [rows], lets 300 ms pass and asserts again, so an answer that changed the list
     * after the first match fails the test.
     */
    private fun assertRowsStay(list: ListFragment, rows: Int) {
        waitRows(list, rows)
        TestSupport.runFor(300)
        assertEquals(rows, list.listAdapter.count)
    }

    @Test fun aPageIsAskedForOnceAndALateAnswerNeverLandsOnANewerQuery() {
        val core = CoreScreens.enter()
        val contracts = openTile(core, "合同查询")
        val contractList = list<ContractListFragment>(contracts, 10)
        // Cancel with no field focused yet.
        cancel(contracts, contractList, 10)
        // Letting 300 ms pass gives the cancel's reload time to land before the list is scrolled
        // and the race below begins.
        TestSupport.runFor(300)
        // Scrolling to the end of the 10 rows sets up the end-of-list state that restAtEnd
        // repeats.
        TestSupport.scrollToEnd(contractList.listView)
        // The search and a repeated rest at the end are fired together; ending at the search's 4
        // rows, and staying there, shows no next page of the unfiltered list was appended to them.
        TestSupport.answerTogether(false, { search(contracts, "杭州") }, { restAtEnd(contractList) })
        assertRowsStay(contractList, 4)
        // With the flag flipped, a cancel and a fresh search are fired together; the count must
        // end at the search's 4, not the 10 a cancel restores.
        TestSupport.answerTogether(true, { contracts.findViewById<TextView>(R.id.filterCancel).performClick() }, { search(contracts, "杭州") })
        assertRowsStay(contractList, 4)

        val collection = openTile(core, "收款查询")
        val collectionList = list<PayInfoListFragment>(collection, 18)
        TestSupport.scrollToEnd(collectionList.listView)
        // The same race on the collection page, whose search is expected to leave 6 of its 18
        // rows.
        TestSupport.answerTogether(false, { search(collection, "杭州") }, { restAtEnd(collectionList) })
        assertRowsStay(collectionList, 6)
    }
}
