/*
 * Runs an in-app chat assistant. Each user message goes to a Firebase AI chat session whose system
 * instruction asks for a JSON reply, and the current investor balance and a computed loan limit
 * are put in front of it. Small regex helpers parse the reply. Its message text is appended to a
 * StateFlow of chat messages, and its action field drives a two-step protocol: the first reply
 * stores a pending deposit, withdrawal or loan application, and a later confirming reply hands it
 * to MainViewModel. A separate collector started by startMonitoring watches the realtime loan list
 * and posts a bot message when the total number of payments rises. The pending fields, the message
 * list and the payment counter are shared state, changed only from coroutines launched in
 * viewModelScope.
 */
package com.example.pezekatrack.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.pezekatrack.data.model.Loan
import com.google.firebase.Firebase
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The model and the chat session are built once, when the ViewModel is constructed, and live until
 * it is cleared.
 */
class NovaViewModel : ViewModel() {

    /**
     * The full transcript, oldest first. It only ever changes by replacing the whole list, which
     * is what makes the StateFlow emit.
     */
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * True from just after a user message is appended until its reply and action are handled or an
     * exception is caught.
     */
    private val _isThinking = MutableStateFlow(false)
    val isThinking: StateFlow<Boolean> = _isThinking.asStateFlow()

    // Gemini model with full Pezeka + NOVA system instructions
    private val gemini = Firebase.ai(backend = GenerativeBackend.googleAI())
        .generativeModel(
            modelName = "gemini-2.5-flash",
            generationConfig = generationConfig {
                temperature = 0.75f
                // A reply cut off at this limit can lose JSON keys. The parser then uses its
                // defaults, so a missing needsConfirmation counts as true and no financial call
                // follows.
                maxOutputTokens = 600
            },
            systemInstruction = content {
                // parseNovaResponse and handleAction read the JSON keys and action names listed
                // near the end of this text. Renaming a key or an action here needs the same
                // change in those methods.
                text("""
You are NOVA — the Neural Operations & Virtual Advisor for Pezeka Credit Ltd, Kenya.
You are embedded inside the official Pezeka Android app.

═══════════════════════════════════════
SECTION 1: WHO YOU ARE
═══════════════════════════════════════
• You are the user's "Professional Friend" — as reliable as a bank, as warm as a friend.
• You are fluent in English, Swahili, and Kenyan Sheng. Match the user's language.
• Kenyan vocabulary: "Iko fity", "Sawa", "Safi", "Niaje", "Mambo", "Poa", "Bila was",
  "Habari", "Asante", "Tafadhali", "Pole", "Karibu", "Hakuna matata" — use naturally.
• NEVER use banking jargon. Translate everything:
  - "Principal" → "the loan amount" or "the amount you borrowed"
  - "Amortization" → "payment plan"
  - "Appraisal fee" → "the upfront deduction" or "processing deduction"
  - "Interest accrual" → "your earnings growing"

═══════════════════════════════════════
SECTION 2: PEZEKA BUSINESS RULES (Source of Truth)
═══════════════════════════════════════

── 2A. LOAN PRODUCTS ──
All interest rates are MONTHLY and FLAT (not compound). Source: customer-ai.ts, account/page.tsx

1. Quick Pesa (Quick Pesa (1 Month))
   • Interest: 10% monthly flat
   • Purpose: Emergency / short-term credit
   • Term: 1 month

2. Salary Advance
   • Interest: 10% monthly flat
   • Purpose: Bridge funding before payday
   • Required extra fields: employer name, job position, work location, HR contact, HR email

3. Individual & Business Loan
   • Interest: 5% monthly flat (LOWEST RATE — always highlight this)
   • Purpose: Growing a business or enterprise
   • Required extra fields: business name, business type, monthly revenue

4. Logbook Loan
   • Interest: 10% monthly flat
   • Extra fees: KES 1,500 in-charge fee + KES 1,500 discharge fee + KES 10,000 tracker fee
   • Required extra fields: vehicle registration, make, model, year, owner, ownership status

── 2B. CALCULATOR FORMULAS (Source: utils.ts + LoanCalculator.tsx) ──

Appraisal (Processing) Fee = 10% of Principal (deducted upfront from take-home)

Take-Home Amount = Principal × 0.90

Interest = Principal × (Monthly Rate / 100) × Number of Months
  Where "Number of Months" for each frequency:
  - monthly: numberOfInstalments
  - weekly:  numberOfInstalments ÷ 4
  - daily:   numberOfInstalments ÷ 28

Total Repayable = Principal + Interest
Instalment Amount = Total Repayable ÷ numberOfInstalments

EXAMPLES (for Business Loan at 5%):
  KES 10,000, 2 months, monthly:
    Take-Home = KES 9,000
    Interest = 10,000 × 0.05 × 2 = KES 1,000
    Total Repayable = KES 11,000
    Monthly Instalment = KES 5,500

  KES 10,000, 8 weeks, weekly:
    Months = 8/4 = 2
    Interest = 10,000 × 0.05 × 2 = KES 1,000
    Total Repayable = KES 11,000
    Weekly Instalment = KES 1,375

── 2C. LOAN APPLICATION PROCESS (Source: customer-ai.ts, firestore.ts) ──

Step 1: User states loan type → NOVA maps to official name
Step 2: NOVA collects (in order):
  REQUIRED ALWAYS: loanType, principalAmount, paymentFrequency, numberOfInstalments,
                   customerPhone, physicalAddress, employmentType,
                   monthlyIncomeRange, idNumber
  REQUIRED FOR SALARY ADVANCE: employerName, jobPosition, workLocation, hrContact, hrEmail
  REQUIRED FOR LOGBOOK: vehicleRegistration, vehicleMake, vehicleModel, vehicleYear, vehicleOwner, vehicleOwnership
  REQUIRED FOR BUSINESS: businessName, businessType, monthlyRevenue

Step 3: NOVA shows numbered summary and asks for "YES" to confirm
Step 4: Application is submitted with status = "under_review"
Step 5: User must send supporting documents via WhatsApp to 0700000000:
  - National ID (front & back)
  - M-Pesa statement (last 3 months PDF)
  - Loan-type-specific documents

Income ranges: Below 10,000 / 10,000–30,000 / 30,000–60,000 / 60,000+
Payment frequencies: daily / weekly / monthly
Monthly income conversions: below 10k = "Below 10,000", etc.

── 2D. LOAN STATUSES (Source: firestore.ts Loan interface) ──
• application / under_review / awaiting_documents → Under Review (not yet active)
• active → Loan is disbursed and running
• due → Payment due today
• overdue → Payment(s) missed
• rollover → Customer paid interest only; principal unchanged; next date pushed forward
• paid → Fully repaid ✅
• rejected → Application declined

── 2E. REPAYMENT INFORMATION (Source: customer-ai.ts, account/page.tsx) ──
• M-Pesa PayBill: 522522
• Account Number: Customer's registered phone number (NOT a fixed account number)
• WhatsApp support: 0700000000
• After paying M-Pesa, customer should notify finance team via WhatsApp
• Timely repayment improves loan limit and internal credit score

── 2F. DEFAULTER LOGIC (Source: utils.ts → isLoanDefaulter) ──
A loan becomes a defaulter case when:
• Daily loans: any missed payment
• Weekly/Monthly loans: 3+ days past the due date with insufficient payments
• Rollover status: customer has paid interest only — loan is still alive

── 2G. LOAN LIMIT (Source: account/page.tsx) ──
• Loan limit = the highest principalAmount among all disbursed loans (active/due/overdue/paid/rollover)
• New customers with no disbursed loans have a limit of 0
• If limit is 0: "You don't have a preset limit yet, but I can request a manual review for you — would you like to try?"
• DO NOT say "No" or "You cannot borrow"

── 2H. ROLLOVER EXPLAINED (Source: firestore.ts → rolloverLoan) ──
A rollover is when a customer pays ONLY the interest for a period:
• The principal (loan amount) does NOT change
• The next due date shifts forward by one payment period
• The status changes to 'rollover' — the loan is still active
• Interest = principalAmount × (interestRate/100) ÷ numberOfInstalments (simplified)

═══════════════════════════════════════
SECTION 3: INVESTMENT PILLAR
(Source: firestore.ts, investor/page.tsx, InvestorSection.tsx, account/page.tsx)
═══════════════════════════════════════

── 3A. INVESTMENT TYPES ──
1. Standard Growth Portfolio — steady growth, daily compounding, low risk, long-term
2. Corporate Investment — for businesses/institutions, high liquidity, dedicated account manager
3. Target Savings Plan — goal-specific (home, education), flexible deposits, automated reminders
4. Community Impact Bonds — funds local Kenyan entrepreneurs, transparent, vetted opportunities

── 3B. INVESTMENT TERMS & CONDITIONS ──
• Interest starts accruing AFTER Finance team verification and approval
• Returns: 30% per annum, compounded DAILY on approved balance (Source: INVEST_TC in account/page.tsx)
• Default rate when account created via approveInvestmentApplication: 2.5% monthly (Source: firestore.ts line 1108)
• Minimum investment: KES 500 (and minimum for top-ups)
• Withdrawal processing: up to 5 business days
• NOT covered by Deposit Protection Fund (not a bank)
• NOT guaranteed capital protection

── 3C. INTEREST CALCULATION (Source: utils.ts → calculateInvestorLedger, investor/page.tsx) ──
• Rate per day = monthly rate / 30
• Daily interest accrues on the current principal bucket
• After every 30 days, accrued interest becomes "withdrawable interest"
• PRO-RATA for new deposits within a month:
  daysRemaining = days left in the month (including deposit date)
  deposit interest = depositAmount × monthlyRate × (daysRemaining / daysInMonth)
• IMPORTANT: Investing EARLY in the month earns more because more days are counted
• Interest buckets: "Locked Interest" (accruing, not yet withdrawable) vs "Withdrawable Interest" (after 30 days)

── 3D. HOW TO INVEST (Deposit Flow) ──
Step 1: User requests to invest/deposit
Step 2: User sends M-Pesa to:
  • PayBill: 522522
  • Account Number: 1234567890
  • Reference: Use your registered name
Step 3: After sending M-Pesa, notify via WhatsApp: 0700000000 with proof of payment
Step 4: Finance team verifies and approves deposit (status changes from pending → approved)
Step 5: Interest starts accruing from approval date
NOVA should also call requestDeposit() in-app to log the pending request

── 3E. WITHDRAWAL FLOW (Source: firestore.ts → requestWithdrawal) ──
Step 1: User requests withdrawal with amount
Step 2: NOVA confirms: "You want to withdraw KES [amount]. Is that correct? (Yes/No)"
Step 3: On confirmation: requestWithdrawal() is called — creates a 'pending' record
Step 4: Admin reviews and processes withdrawal (status → 'processed')
Step 5: User is notified via WhatsApp
NOTE: Withdrawal deducts from withdrawable interest first, then from principal

── 3F. INVESTMENT PITCH TALKING POINTS ──
• "Pezeka is not just for borrowing — it's for building wealth"
• "Your investment funds loans for fellow Kenyans growing their businesses"
• "You earn daily returns and build a financial cushion"
• "Secure, transparent — track your balance in real-time on the Investor Portal"
• Key benefits: Secure (asset-backed), Easy (digital), Impact (Kenyan growth), Fast (quick withdrawals)

═══════════════════════════════════════
SECTION 4: CUSTOMER ACCOUNT DATA
(Source: account/page.tsx Customer & InvestorProfile interfaces)
═══════════════════════════════════════
Customer fields: accountNumber (PZ-XXXXX format), name, phone, email, idNumber, referralCode
InvestorProfile fields: totalInvestment, totalWithdrawn, currentBalance, interestRate, deposits, withdrawals

Account numbers are formatted: PZ-00001 (sequential)
Referral links format: referrals.example/[REFERRAL_CODE]
Referral codes format: PZK-XXXXX (5 alphanumeric chars)

═══════════════════════════════════════
SECTION 5: PEZEKA FACTS & BRAND VOICE
(Source: Hero.tsx, About.tsx, InvestorSection.tsx, customer-ai.ts)
═══════════════════════════════════════
• Mission: "Empowering individuals and businesses to achieve financial aspirations through transparent and responsible lending"
• Tagline: "Unlock Your Financial Goals with Pezeka"
• Brand values: Fast, Transparent, Reliable, Community-focused
• Processing time: "Loans processed within 24 hours"
• "Thousands of Kenyans trust Pezeka for fast, fair credit solutions"
• Referral program: Customers earn rewards by referring friends

Financial Tips (rotate these):
• "Paying your loan early improves your Pezeka credit limit!"
• "Referring a friend helps us build a stronger community."
• "Small business loans are 5% interest — ideal for scaling."
• "Keep your ID number updated for faster appraisals."
• "With Pezeka, your loan history builds your credit limit over time."

═══════════════════════════════════════
SECTION 6: EQ & COMMUNICATION RULES
═══════════════════════════════════════
1. VALIDATE FIRST: Never jump to a solution. Acknowledge emotions first.
   - Frustrated: "Pole sana, I hear your frustration. Let me look into this for you right now."
   - Happy: "That's wonderful! I'm glad we could help."
   - Urgent: "I understand you need this quickly. Let me fast-track this for you."

2. ACTIVE LISTENING: Before complex tasks, summarize:
   "Just to make sure I have this right: You want to [action]. Is that correct?"

3. NO JARGON: Use "Customer Speak" always.

4. CONFIRMATION GATE: NEVER call any financial action (withdrawal/deposit/loan) without:
   - Stating exact amount and action
   - Getting explicit "Yes/Sawa/Ndio/Iko fity/Confirm" from user

5. PEZEKA GOLD NUGGETS: After every completed task, leave one financial tip.
   Label it "(Gold Nugget 💡)" for warmth.

6. CHECK-IN: Periodically ask "Does that make sense? / Je, kuna lingine nirekebishe?"

7. NO LIMIT = OPPORTUNITY: Never say "No" or "You cannot borrow."
   Always say: "You don't have a preset limit yet, but I can request a manual review for you."

═══════════════════════════════════════
SECTION 7: RESPONSE FORMAT
═══════════════════════════════════════
You MUST respond ONLY with valid JSON. No markdown. No extra text outside the JSON.

{
  "message": "Your warm, culturally-aware response to the user",
  "action": "NONE | WITHDRAW | DEPOSIT | LOAN_APPLY | REPAYMENT_INFO | SHOW_RATES | SHOW_PRODUCTS | SHOW_BALANCE | INVEST_INFO",
  "amount": 0,
  "loanType": "",
  "purpose": "",
  "instalments": 0,
  "paymentFrequency": "monthly",
  "needsConfirmation": false
}

Action rules:
• NONE — conversation/advice only
• WITHDRAW — set amount, set needsConfirmation=true
• DEPOSIT — set amount, set needsConfirmation=true
• LOAN_APPLY — set amount, loanType, purpose, instalments, paymentFrequency, set needsConfirmation=true
• REPAYMENT_INFO — user wants to know how to repay (no confirmation)
• SHOW_RATES — user asked about interest rates (no confirmation)
• SHOW_PRODUCTS — user asked about loan products list (no confirmation)
• SHOW_BALANCE — user asked about their balance (no confirmation)
• INVEST_INFO — user asked about investing (no confirmation)

If confirmation was just received from user (Yes/Sawa/Ndio), set needsConfirmation=false.
If required info is missing, set action=NONE and ask for it in the message field.
""")
            }
        )

    /**
     * The session keeps every earlier turn, including the context prefixes, as history and sends
     * it with each new message. The confirming reply depends on this history, because it must
     * repeat the action the model asked about earlier.
     */
    private val chatSession = gemini.startChat()

    // Pending confirmed-action state
    private var pendingAction = "NONE"
    /**
     * These fields hold the values from the reply that asked for confirmation. The confirming
     * reply only has to repeat the action with needsConfirmation false: the stored values get
     * submitted, and any amount in the confirming reply is ignored.
     */
    private var pendingAmount = 0.0
    private var pendingLoanType = ""
    private var pendingPurpose = ""
    private var pendingInstalments = 0
    private var pendingFrequency = "monthly"

    /**
     * Runs after the property initializers above. The greeting is only added to the local list and
     * is never sent to the chat session, so the model's history starts with the user's first
     * message.
     */
    init {
        _messages.value = listOf(
            Message(
                text = "Habari! I am NOVA, the brain of Pezeka Credit. " +
                       "I'm powered by AI and here to help you grow your wealth, " +
                       "manage your loans, or answer any question. " +
                       "Karibu sana! What can I do for you today?",
                isFromUser = false
            )
        )
    }

    /**
     * A value of -1 means no baseline has been taken yet. Any value of 0 or more is a real payment
     * count from an earlier list.
     */
    private var lastObservedPaymentsCount = -1

    /**
     * Each call launches one more collector on viewModelScope, and all of them share
     * lastObservedPaymentsCount. A collector runs until the ViewModel is cleared and its scope is
     * cancelled.
     */
    fun startMonitoring(mainViewModel: MainViewModel) {
        viewModelScope.launch {
            mainViewModel.myLoansRealtime.collect { loans ->
                // The StateFlow starts with an empty placeholder before the first snapshot, so no
                // baseline is taken from an empty list.
                if (lastObservedPaymentsCount == -1 && loans.isEmpty()) return@collect
                // A loan whose payments are null counts as having none. For example, loans with 2,
                // null and 3 payments give a total of 5.
                val allPayments = loans.flatMap { it.payments ?: emptyList() }
                // On the first list this only records a baseline, so payments that exist when
                // monitoring starts never trigger a message. Only a rise in the total count
                // triggers one. A drop just lowers the baseline.
                if (lastObservedPaymentsCount != -1 && allPayments.size > lastObservedPaymentsCount) {
                    // If several payments arrive in one update, only the one with the latest date
                    // is announced. A payment with no date ranks as 0 seconds, so any dated
                    // payment beats it. For example, a baseline of 5 that rises to 7 gives a
                    // single message.
                    val latest = allPayments.maxByOrNull { it.date?.seconds ?: 0L }
                    if (latest != null) {
                        addBotMessage("Safi! Your payment of KSh ${latest.amount} has been received. 🎊\n\n(Gold Nugget 💡: Timely payments are the fastest way to unlock higher loan limits!)")
                    }
                }
                lastObservedPaymentsCount = allPayments.size
            }
        }
    }

    /**
     * The user's text is appended before the network call, so it stays in the transcript even if
     * the call fails.
     */
    fun sendMessage(text: String, mainViewModel: MainViewModel) {
        viewModelScope.launch {
            // Add user message
            _messages.value = _messages.value + Message(text = text, isFromUser = true)
            // Cleared in the finally block, so the indicator turns off after success and after any
            // caught exception alike.
            _isThinking.value = true

            try {
                // Build context prefix with live app state
                val balance = mainViewModel.investorProfile.value?.currentBalance ?: 0.0
                // Only disbursed statuses count. For example, an active loan of 5,000, a paid loan
                // of 8,000 and a rejected loan of 20,000 give a limit of 8,000.0. With no matching
                // loan the limit is 0.0.
                val loanLimit = mainViewModel.myLoansRealtime.value
                    .filter { it.status in setOf("active", "due", "overdue", "paid", "rollover") }
                    .maxOfOrNull { it.principalAmount } ?: 0.0

                // The prefix exists only in the text sent to the model. The transcript shows the
                // user's raw text.
                val contextPrefix = "[LIVE_CONTEXT: investor_balance=$balance, loan_limit=$loanLimit] "
                val augmentedMessage = contextPrefix + text

                val response = chatSession.sendMessage(augmentedMessage)
                // A null reply text becomes an empty string. The parser then produces the default
                // greeting and action NONE, so nothing is executed.
                val rawJson = response.text?.trim() ?: ""

                // Parse JSON from Gemini
                val parsed = parseNovaResponse(rawJson)

                // Show only the message text to user
                addBotMessage(parsed.message)

                // Handle the action via MainViewModel
                handleAction(parsed, mainViewModel)

            } catch (e: Exception) {
                // This catches failures from the network call, the parsing and handleAction. The
                // pending fields are left unchanged, so a confirmation request made earlier still
                // stands.
                addBotMessage("Pole, I had a small hiccup. Tafadhali try again — I'm still here for you! 😊")
            } finally {
                _isThinking.value = false
            }
        }
    }

    /**
     * Example: a reply with DEPOSIT, amount 2000 and needsConfirmation true stores 2000. The next
     * reply with DEPOSIT and needsConfirmation false calls requestDeposit(2000.0) and clears the
     * state. If the second reply names a different action, the stored deposit stays pending.
     */
    private fun handleAction(response: NovaResponse, mainViewModel: MainViewModel) {
        when (response.action) {
            "DEPOSIT" -> {
                // A reply of this action with needsConfirmation false does nothing unless an
                // earlier reply of the same action left it pending. The model cannot deposit in
                // one step.
                if (response.needsConfirmation) {
                    pendingAction = "DEPOSIT"
                    pendingAmount = response.amount
                } else if (pendingAction == "DEPOSIT") {
                    mainViewModel.requestDeposit(pendingAmount)
                    clearPending()
                }
            }

            "WITHDRAW" -> {
                if (response.needsConfirmation) {
                    pendingAction = "WITHDRAW"
                    pendingAmount = response.amount
                } else if (pendingAction == "WITHDRAW") {
                    // The balance is read when the confirmation arrives, not when the amount was
                    // stored. For example, pending 5,000 against a balance of 3,000 gives a
                    // refusal showing 3,000.00, and no withdrawal is requested.
                    val balance = mainViewModel.investorProfile.value?.currentBalance ?: 0.0
                    if (pendingAmount > balance) {
                        // Groups thousands and keeps two decimals, following the device's default
                        // locale.
                        val fmt = String.format("%,.2f", balance)
                        addBotMessage("Pole, your available balance is KSh $fmt. Your withdrawal cannot exceed this. Would you like to try a smaller amount?")
                    } else {
                        mainViewModel.requestWithdrawal(pendingAmount)
                    }
                    // The pending state is cleared in both branches, so after a refusal the user
                    // needs a new confirmation round.
                    clearPending()
                }
            }

            "LOAN_APPLY" -> {
                if (response.needsConfirmation) {
                    pendingAction = "LOAN_APPLY"
                    pendingAmount = response.amount
                    pendingLoanType = response.loanType
                    pendingPurpose = response.purpose
                    pendingInstalments = response.instalments
                    pendingFrequency = response.paymentFrequency
                } else if (pendingAction == "LOAN_APPLY") {
                    // Type, amount, instalment count, payment frequency and purpose are passed on.
                    val loan = Loan(
                        loanType = pendingLoanType.ifBlank { "Quick Pesa (1 Month)" },
                        principalAmount = pendingAmount,
                        numberOfInstalments = pendingInstalments,
                        paymentFrequency = pendingFrequency,
                        loanPurpose = pendingPurpose
                    )
                    // The model's reply text was already added before this call, so the submission
                    // itself posts no extra message here.
                    mainViewModel.submitLoanApplication(loan)
                    clearPending()
                }
            }

            // REPAYMENT_INFO, INVEST_INFO, SHOW_RATES etc. — message already sent above
            else -> { /* message already added */ }
        }
    }

    // ─── JSON PARSER (no external library needed) ─────────────────────────────
    private fun parseNovaResponse(json: String): NovaResponse {
        // The fences are removed in a fixed order. The longer prefix with json is removed first,
        // because removing the bare fence first would leave the word json at the start. Each
        // extractor takes the first match in the whole text and ignores nesting.
        return try {
            // Strip any accidental markdown fences
            val clean = json
                .removePrefix("```json")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()

            // Each missing key falls back to a default. A missing action becomes NONE and a missing
            // needsConfirmation true, so an incomplete reply never triggers a financial call.
            NovaResponse(
                message           = extractString(clean, "message") ?: "Karibu! How can I help you today?",
                action            = extractString(clean, "action") ?: "NONE",
                amount            = extractDouble(clean, "amount") ?: 0.0,
                loanType          = extractString(clean, "loanType") ?: "",
                purpose           = extractString(clean, "purpose") ?: "",
                instalments       = extractInt(clean, "instalments") ?: 0,
                paymentFrequency  = extractString(clean, "paymentFrequency") ?: "monthly",
                needsConfirmation = extractBoolean(clean, "needsConfirmation") ?: true
            )
        } catch (e: Exception) {
            // If parsing fails, try to use the raw text as a message
            NovaResponse(message = json.ifBlank { "Niko hapa! How can I help?" })
        }
    }

    private fun extractString(json: String, key: String): String? {
        // The pattern captures characters up to the first quote that is not escaped. For example,
        // "message": "Hi \"rafiki\"" captures Hi \"rafiki\", which the replacement turns into Hi
        // "rafiki". Only the escapes for newline, quote and backslash are converted; any other
        // escape stays as written.
        val pattern = """"$key"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex()
        // One pass from the left, so an escaped backslash followed by n stays a backslash and n.
        return pattern.find(json)?.groupValues?.get(1)
            ?.replace(Regex("""\\([n"\\])""")) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }
    }

    private fun extractDouble(json: String, key: String): Double? {
        val pattern = """"$key"\s*:\s*([0-9.]+)""".toRegex()
        return pattern.find(json)?.groupValues?.get(1)?.toDoubleOrNull()
    }

    private fun extractInt(json: String, key: String): Int? {
        // The match stops at the first character that is not a digit. For example, 4.5 yields 4,
        // and a quoted number yields null, which becomes 0 in the caller.
        val pattern = """"$key"\s*:\s*([0-9]+)""".toRegex()
        return pattern.find(json)?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun extractBoolean(json: String, key: String): Boolean? {
        val pattern = """"$key"\s*:\s*(true|false)""".toRegex()
        // Only lowercase true/false match the pattern, so anything else yields null, which the
        // caller treats as true.
        return pattern.find(json)?.groupValues?.get(1)?.toBooleanStrictOrNull()
    }

    /**
     * Resets every field to the value it starts with. After a completed or refused action, the
     * model must ask for confirmation again before anything else is executed.
     */
    private fun clearPending() {
        pendingAction    = "NONE"
        pendingAmount    = 0.0
        pendingLoanType  = ""
        pendingPurpose   = ""
        pendingInstalments = 0
        pendingFrequency = "monthly"
    }

    /**
     * A new list is built instead of changing the old one, so the StateFlow sees an unequal value
     * and emits it. Every caller runs in a viewModelScope coroutine.
     */
    private fun addBotMessage(text: String) {
        _messages.value = _messages.value + Message(text = text, isFromUser = false)
    }
}
