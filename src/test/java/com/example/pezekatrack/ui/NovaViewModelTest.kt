/*
 * Drives NovaViewModel's chat through a started MainActivity. GenerativeModel.responder answers
 * each prompt with the next scripted JSON reply and records the prompt. Replies carry a message,
 * an action such as DEPOSIT, WITHDRAW or LOAN_APPLY, an amount and needsConfirmation. The tests
 * check that money moves, or a loan is filed, only when a confirming reply follows a proposal, and
 * they read the effect back from Firestore.
 */
package com.example.pezekatrack.ui

import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.ai.GenerativeModel
import kotlinx.coroutines.flow.launchIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NovaViewModelTest : AppTest() {
    private lateinit var activity: MainActivity
    private val prompts = mutableListOf<String>()

    /** Signs u1 in with an investor balance of 1,200, starts the app and opens the investor screen. */
    private fun startChat(vararg replies: String) {
        signIn("u1")
        put("investors/u1", mapOf("currentBalance" to 1200.0))
        activity = start()
        activity.mainViewModel.investorProfile.launchIn(activity.mainViewModel.viewModelScope)
        waitFor { activity.mainViewModel.investorProfile.value != null }
        val queue = ArrayDeque(replies.toList())
        // Replies are used up in order, one per prompt.
        GenerativeModel.responder = { prompt -> prompts += prompt; queue.removeFirst() }
    }

    private fun send(text: String) {
        val before = activity.novaViewModel.messages.value.size
        activity.novaViewModel.sendMessage(text, activity.mainViewModel)
        // The count rises as soon as the user's own message is added, so the wait also needs
        // isThinking to be false before the reply is in.
        waitFor { activity.novaViewModel.messages.value.size > before && !activity.novaViewModel.isThinking.value }
    }

    private val lastMessage get() = activity.novaViewModel.messages.value.last().text

    /**
     * The investor's deposits or withdrawals array, or null while that field is unset.
     */
    private fun investor(field: String) = read("investors/u1")!![field] as List<*>?

    @Test
    fun sendMessageShowsTheReplyWithLiveContext() {
        put("loans/l1", mapOf("customerId" to "u1", "status" to "active", "principalAmount" to 8000))
        put("loans/l2", mapOf("customerId" to "u1", "status" to "paid", "principalAmount" to 5000))
        // With these three loans, the prompt carries loan_limit=8000.0.
        put("loans/l3", mapOf("customerId" to "u1", "status" to "application", "principalAmount" to 20000))
        // The first reply's escaped quote and newline reach the chat decoded; the second reply has
        // no message, so a default greeting is shown.
        startChat("""{"message": "Say \"hi\"\nok", "action": "NONE"}""", """{"action": "NONE"}""")
        waitFor { activity.mainViewModel.myLoansRealtime.value.size == 3 }

        send("hi")
        // The prompt is the user's text prefixed with a live context of investor balance and loan
        // limit.
        assertEquals("[LIVE_CONTEXT: investor_balance=1200.0, loan_limit=8000.0] hi", prompts.single())
        val messages = activity.novaViewModel.messages.value
        // drop(1) skips the opening message.
        assertEquals(listOf("hi" to true, "Say \"hi\"\nok" to false), messages.drop(1).map { it.text to it.isFromUser })

        send("and?")
        assertEquals("Karibu! How can I help you today?", lastMessage)

        // With no responder, sending throws, and the chat shows an apology instead.
        GenerativeModel.responder = null
        send("still there?")
        assertTrue(lastMessage.startsWith("Pole, I had a small hiccup."))
    }

    @Test
    fun depositIsRequestedOnlyAfterAConfirmedProposal() {
        val confirm = """{"message": "Done", "action": "DEPOSIT", "amount": 0, "needsConfirmation": false}"""
        // The third reply is cut off mid-JSON.
        startChat(confirm, """{"message": "Deposit KSh 500?", "action": "DEPOSIT", "amount": 500, "needsConfirmation": true}""",
            """{"message": "Deposit KSh 500 into your Target Savings Plan?", "action": "DEPOSIT", "amount": 500, "loanType": "", "purp""", confirm)

        // A confirming reply with no proposal before it deposits nothing.
        send("yes")
        assertEquals(null, investor("deposits"))

        send("deposit 500")
        send("into my savings plan")
        assertEquals(null, investor("deposits"))
        // The cut-off reply stored nothing, and this yes files the 500 proposed earlier, although
        // the confirming reply's own amount is 0.
        send("yes")
        waitFor { investor("deposits") != null }
        val deposit = investor("deposits")!!.single() as Map<*, *>
        assertEquals(500.0, deposit["amount"])
        // The deposit is stored as 500.0 with status pending.
        assertEquals("pending", deposit["status"])
    }

    @Test
    fun withdrawalIsCheckedAgainstTheBalance() {
        val confirm = """{"message": "Sawa", "action": "WITHDRAW", "needsConfirmation": false}"""
        // There are two proposals, each followed by a confirmation: 2000 is over the 1,200 balance
        // and 500 is not.
        startChat("""{"message": "Withdraw 2000?", "action": "WITHDRAW", "amount": 2000, "needsConfirmation": true}""", confirm,
            """{"message": "Withdraw 500?", "action": "WITHDRAW", "amount": 500, "needsConfirmation": true}""", confirm)

        send("withdraw 2000")
        send("yes")
        // The over-balance withdrawal is refused with the balance formatted as 1,200.00, and
        // nothing is stored.
        assertTrue(lastMessage.contains("your available balance is KSh 1,200.00."))
        assertEquals(null, investor("withdrawals"))

        send("withdraw 500")
        send("yes")
        waitFor { investor("withdrawals") != null }
        assertEquals(500.0, (investor("withdrawals")!!.single() as Map<*, *>)["amount"])
    }

    @Test
    fun confirmedLoanApplicationIsSubmitted() {
        // The proposal's loanType is empty, so the filed loan gets a fixed type; the amount,
        // instalments, frequency and purpose come from the proposal.
        startChat("""{"message": "Apply?", "action": "LOAN_APPLY", "amount": 5000, "loanType": "", "purpose": "Stock", "instalments": 8, "paymentFrequency": "weekly", "needsConfirmation": true}""",
            """{"message": "Submitted", "action": "LOAN_APPLY", "needsConfirmation": false}""")

        send("I need 5000 for stock, weekly over 8 weeks")
        send("yes")
        waitFor { activity.mainViewModel.myLoansRealtime.value.isNotEmpty() }
        val loan = activity.mainViewModel.myLoansRealtime.value.single()
        // The confirmed loan is filed as under_review and shows up in MainViewModel's live loans.
        assertEquals("under_review", loan.status)
        assertEquals("Quick Pesa (1 Month)", loan.loanType)
        assertEquals(5000.0, loan.principalAmount, 0.0)
        assertEquals(8 to "weekly", loan.numberOfInstalments to loan.paymentFrequency)
        assertEquals("Stock", loan.loanPurpose)
    }

    @Test
    fun startMonitoringAnnouncesANewPaymentOnce() {
        signIn("u1")
        val earlier = mapOf("amount" to 500, "date" to Timestamp(1000, 0))
        put("loans/l1", mapOf("customerId" to "u1", "status" to "active", "payments" to listOf(earlier)))
        val activity = start()
        waitFor { activity.mainViewModel.myLoansRealtime.value.size == 1 }
        // A payment already there at start is not announced, so only the opening message shows.
        assertEquals(1, activity.novaViewModel.messages.value.size)

        val later = mapOf("amount" to 750, "date" to Timestamp(2000, 0))
        put("loans/l1", mapOf("customerId" to "u1", "status" to "active", "payments" to listOf(earlier, later)))
        waitFor { activity.novaViewModel.messages.value.size == 2 }
        // Only the newly added payment is announced, with its amount 750.0.
        assertTrue(activity.novaViewModel.messages.value.last().text.startsWith("Safi! Your payment of KSh 750.0 has been received."))

        put("loans/l1", mapOf("customerId" to "u1", "status" to "due", "payments" to listOf(earlier, later)))
        waitFor { activity.mainViewModel.myLoansRealtime.value.single().status == "due" }
        // Only the status changed and the payments are the same, so no message is added.
        assertEquals(2, activity.novaViewModel.messages.value.size)
    }
}
