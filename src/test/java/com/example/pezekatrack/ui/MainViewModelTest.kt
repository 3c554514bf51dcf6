/*
 * Drives MainViewModel through a started MainActivity against the Firestore documents each test
 * writes. It covers profiles, live loans, loan and investment submissions, deposits, withdrawals,
 * settings, notifications and uploads. Flows such as customerProfile are collected in the model's
 * viewModelScope, as a screen would, before their values are read. waitFor runs the main looper
 * until the expected state appears. Uploads are checked on disk: each download URL is a file path
 * under kyc/u1/<folder>, and the file must be a JPEG although the picked image is a PNG.
 */
package com.example.pezekatrack.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.example.pezekatrack.data.model.Loan
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MainViewModelTest : AppTest() {
    /**
     * The loan tests expect this name and phone to be copied onto new loans.
     */
    private val customer = mapOf("name" to "Amina", "phone" to "0711000000", "email" to "amina@example.com")

    /** Starts the app with u1's customer profile on screen, as a screen collecting it would. */
    private fun startAsCustomer(): MainViewModel {
        signIn("u1")
        put("customers/u1", customer)
        val model = start().mainViewModel
        collect(model, model.customerProfile)
        // Submissions need the profile loaded first; a user without one ends in lastError, as the
        // submission tests show.
        waitFor { model.customerProfile.value != null }
        return model
    }

    /**
     * launchIn keeps each flow collected until the model is cleared, so the model's values stay
     * current; the collected values themselves are dropped.
     */
    private fun collect(model: MainViewModel, vararg flows: Flow<*>) = flows.forEach { it.launchIn(model.viewModelScope) }

    /** A small real PNG, as a photo picked on the device would be. */
    private fun image(name: String): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "$name.png")
        // An 8×8 red bitmap, saved as PNG in the cache dir and returned as a file Uri.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun docs(collection: String): List<DocumentSnapshot> {
        var result = emptyList<DocumentSnapshot>()
        // Listening delivers the current result at once, inside addSnapshotListener, and the
        // listener is removed right after, so result holds that one snapshot; an empty collection
        // gives an empty list.
        db.collection(collection).addSnapshotListener { snapshot, _ -> result = snapshot!!.documents }.remove()
        return result
    }

    /** The stored upload behind a download URL: a JPEG under kyc/u1/[folder]. */
    private fun assertJpegUpload(url: Any?, folder: String) {
        // The download URL's path is the stored file itself, so it can be read back from disk.
        val path = Uri.parse(url as String).path!!
        assertTrue(path, path.contains("/kyc/u1/$folder/"))
        // 0xFF 0xD8 opens every JPEG, so the PNG must have been re-encoded.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), File(path).readBytes().take(2))
    }

    @Test
    fun versionCheckFlagsAnUpdateAboveVersionOne() {
        put("config/app_settings", mapOf("min_version" to 3, "update_url" to "https://updates.example/v3"))
        // Each start builds a new activity with its own ViewModelStore, so each start gives a
        // fresh model; the check is read right after start, without collecting.
        val flagged = start().mainViewModel
        assertTrue(flagged.isUpdateRequired.value)
        assertEquals("https://updates.example/v3", flagged.updateUrl.value)

        // With min_version removed, the update URL alone requires no update.
        put("config/app_settings", mapOf("update_url" to "https://updates.example/v3"))
        assertFalse(start().mainViewModel.isUpdateRequired.value)
    }

    @Test
    fun profilesAreTheSignedInUsersDocuments() {
        put("customers/u1", customer)
        put("investors/u1", mapOf("name" to "Amina", "currentBalance" to 1200.0))
        put("investmentApplications/u1", mapOf("amount" to 5000.0, "status" to "pending"))
        // Nobody is signed in, so all three profiles stay null although u1's documents exist.
        val signedOut = start().mainViewModel
        collect(signedOut, signedOut.customerProfile, signedOut.investorProfile, signedOut.investmentApplication)
        // waitFor { true } idles the main looper once, so any pending emission lands before the
        // null checks.
        waitFor { true }
        assertNull(signedOut.customerProfile.value)
        assertNull(signedOut.investorProfile.value)
        assertNull(signedOut.investmentApplication.value)

        // The earlier model is not reused; a new start reads as u1.
        signIn("u1")
        val model = start().mainViewModel
        collect(model, model.customerProfile, model.investorProfile, model.investmentApplication)
        // Only the application is waited on; the assertions expect the other two profiles to be in
        // by then.
        waitFor { model.investmentApplication.value != null }
        // The id comes from the document id u1, not from a stored field.
        assertEquals("u1" to "Amina", model.customerProfile.value!!.let { it.id to it.name })
        assertEquals(1200.0, model.investorProfile.value!!.currentBalance, 0.0)
        assertEquals("u1", model.investorProfile.value!!.id)
        assertEquals("pending", model.investmentApplication.value!!["status"])
    }

    @Test
    fun loansFollowWritesInRealTime() {
        signIn("u1")
        // Only the front side of the ID is on the profile, so hasKycDocuments must be false.
        put("customers/u1", customer + ("idFrontUrl" to "file:///front.jpg"))
        put("loans/l1", mapOf("customerId" to "u1", "status" to "active"))
        // Another customer's loan, which customerId filtering must leave out.
        put("loans/other", mapOf("customerId" to "u2", "status" to "paid"))
        val model = start().mainViewModel
        collect(model, model.lastLoan, model.isReturningCustomer, model.hasKycDocuments)
        waitFor { model.lastLoan.value != null }
        assertEquals(listOf("l1"), model.myLoansRealtime.value.map { it.id })
        // A single active loan does not make a returning customer.
        assertFalse(model.isReturningCustomer.value)
        assertFalse(model.hasKycDocuments.value)

        // A paid loan of u1's arrives through the snapshot listener, and isReturningCustomer turns
        // true with no restart.
        put("loans/l0", mapOf("customerId" to "u1", "status" to "paid"))
        waitFor { model.isReturningCustomer.value }
        // The ids are compared as a set, so their order is not checked.
        assertEquals(setOf("l0", "l1"), model.myLoansRealtime.value.map { it.id }.toSet())

        // With both ID sides on the profile, a new model reports KYC documents.
        put("customers/u1", customer + ("idFrontUrl" to "file:///front.jpg") + ("idBackUrl" to "file:///back.jpg"))
        val withBothSides = start().mainViewModel
        collect(withBothSides, withBothSides.hasKycDocuments)
        waitFor { withBothSides.hasKycDocuments.value }
    }

    @Test
    fun initialLoanApplicationIsUnderReview() {
        val model = startAsCustomer()
        // Only the type and amount are given; the model adds the loan number, the customer fields
        // and the status.
        model.submitInitialLoanApplication(Loan(loanType = "Salary Advance", principalAmount = 10000.0))
        waitFor { model.myLoansRealtime.value.isNotEmpty() }
        val loan = model.myLoansRealtime.value.single()
        // The loan number is APP- followed by exactly six digits.
        assertTrue(loan.loanNumber, loan.loanNumber.matches(Regex("APP-\\d{6}")))
        assertEquals(listOf("u1", "Amina", "0711000000", "under_review"), listOf(loan.customerId, loan.customerName, loan.customerPhone, loan.status))
        assertEquals(10000.0, loan.principalAmount, 0.0)
        // Unlike submitLoanApplication, this path leaves detailsCompleted false.
        assertFalse(loan.detailsCompleted)
    }

    @Test
    fun loanApplicationUploadsTheDocuments() {
        // While signed out, the submission ends with kycLoading false, and no loan or
        // kyc_documents entry is written.
        val signedOut = start().mainViewModel
        signedOut.submitLoanApplication(Loan(principalAmount = 5000.0), image("front"))
        waitFor { !signedOut.kycLoading.value }
        assertTrue(docs("loans").isEmpty() && docs("kyc_documents").isEmpty())

        signIn("u2")
        val withoutProfile = start().mainViewModel
        withoutProfile.submitLoanApplication(Loan(principalAmount = 5000.0), image("front"))
        // A signed-in user with no customers document gets lastError instead.
        waitFor { withoutProfile.lastError.value != null }

        val model = startAsCustomer()
        // Each image goes to its own folder: id_front, id_back and mpesa_statement.
        model.submitLoanApplication(Loan(principalAmount = 5000.0), image("front"), image("back"), image("statement"))
        // kycLoading must also drop, so every upload has finished before the checks.
        waitFor { model.myLoansRealtime.value.isNotEmpty() && !model.kycLoading.value }
        val loan = model.myLoansRealtime.value.single()
        assertTrue(loan.detailsCompleted)
        assertJpegUpload(loan.idFrontUrl, "id_front")
        assertJpegUpload(loan.idBackUrl, "id_back")
        assertJpegUpload(loan.mpesaStatementUrl, "mpesa_statement")
        for ((type, url) in listOf("id_front" to loan.idFrontUrl, "id_back" to loan.idBackUrl, "mpesa_statement" to loan.mpesaStatementUrl)) {
            // Each entry's id is u1_<type>; it holds the loan's URL, status pending and the
            // customer id.
            val entry = read("kyc_documents/u1_$type")!!
            assertEquals(listOf(url, "pending", "u1"), listOf(entry["fileUrl"], entry["status"], entry["customerId"]))
        }
        // The profile gets the same three URLs, which is where hasKycDocuments looks.
        val profile = read("customers/u1")!!
        assertEquals(listOf(loan.idFrontUrl, loan.idBackUrl, loan.mpesaStatementUrl),
            listOf(profile["idFrontUrl"], profile["idBackUrl"], profile["mpesaStatementUrl"]))
    }

    @Test
    fun completeLoanApplicationUpdatesTheLoan() {
        // employerName and idBackUrl are not in the new details, so the update must keep them.
        put("loans/l1", mapOf("customerId" to "u1", "status" to "under_review", "physicalAddress" to "Old",
            "employerName" to "Acme", "idBackUrl" to "file:///back.jpg"))
        val model = startAsCustomer()
        // Only the front image is given, so only idFrontUrl is replaced; fields the Loan leaves
        // unset are not written, and the old employerName survives.
        model.completeLoanApplication("l1", Loan(physicalAddress = "Nairobi", employmentType = "employed",
            monthlyIncomeRange = "10,000-30,000", jobPosition = "Clerk"), idFrontUri = image("front"))
        // read is polled on each loop because the update lands after the call returns.
        waitFor { read("loans/l1")!!["detailsCompleted"] == true }
        val loan = read("loans/l1")!!
        assertEquals(listOf("Nairobi", "employed", "Clerk", "Acme", "file:///back.jpg"),
            listOf(loan["physicalAddress"], loan["employmentType"], loan["jobPosition"], loan["employerName"], loan["idBackUrl"]))
        assertJpegUpload(loan["idFrontUrl"], "id_front")
        // The profile's idFrontUrl is waited on separately because it may land after the loan's
        // update.
        waitFor { read("customers/u1")!!["idFrontUrl"] == loan["idFrontUrl"] }

        // No loans/missing document exists, so update fails with NOT_FOUND and the model reports
        // it in lastError.
        model.completeLoanApplication("missing", Loan(physicalAddress = "Nairobi"))
        waitFor { model.lastError.value != null }
    }

    @Test
    fun investmentApplicationIsPending() {
        val model = startAsCustomer()
        // The application is stored at investmentApplications/u1, with the profile's name copied
        // in.
        model.submitInvestmentApplication(25000.0, "Target Savings Plan")
        waitFor { read("investmentApplications/u1") != null }
        val application = read("investmentApplications/u1")!!
        assertEquals(listOf("Amina", 25000.0, "Target Savings Plan", "pending"),
            listOf(application["name"], application["amount"], application["type"], application["status"]))
    }

    @Test
    fun depositAndWithdrawalRequestsAreAddedToTheInvestor() {
        signIn("u1")
        val notAnInvestor = start().mainViewModel
        notAnInvestor.requestDeposit(500.0)
        waitFor { notAnInvestor.lastError.value != null }
        val depositError = notAnInvestor.lastError.value
        notAnInvestor.requestWithdrawal(200.0)
        // With no investors/u1 document both requests fail; !== passes only once a new error
        // object replaces the deposit's error.
        waitFor { notAnInvestor.lastError.value !== depositError }

        put("investors/u1", mapOf("name" to "Amina", "currentBalance" to 1200.0))
        val model = start().mainViewModel
        model.requestDeposit(500.0)
        model.requestWithdrawal(200.0)
        // The calls are not awaited one by one, yet the stored deposits must keep call order: 500,
        // then 300.
        model.requestDeposit(300.0)

        // A fresh model, collected, reads back what was stored.
        val reread = start().mainViewModel
        collect(reread, reread.investorProfile)
        waitFor { reread.investorProfile.value != null }
        val investor = reread.investorProfile.value!!
        // Each request is stored as pending, with deposits and withdrawals in separate lists.
        assertEquals(listOf(500.0 to "pending", 300.0 to "pending"), investor.deposits.map { it.amount to it.status })
        assertEquals(listOf(200.0 to "pending"), investor.withdrawals.map { it.amount to it.status })
    }

    @Test
    fun biometricSettingIsKeptAndPrivacyModeToggles() {
        val activity = start()
        // The choice is persisted through the activity as Context, so a newly started model reads
        // true.
        activity.mainViewModel.toggleBiometric(activity, true)
        assertTrue(start().mainViewModel.isBiometricEnabled.value)

        val model = activity.mainViewModel
        // Privacy mode starts false, and each call flips it in memory.
        model.togglePrivacyMode()
        assertTrue(model.isPrivacyModeEnabled.value)
        model.togglePrivacyMode()
        assertFalse(model.isPrivacyModeEnabled.value)
    }

    @Test
    fun notificationsAreNewestFirstAndLive() {
        signIn("u1")
        // The later createdAt, 2000 against 1000 seconds, goes first.
        put("customers/u1/notifications/a", mapOf("title" to "older", "createdAt" to Timestamp(1000, 0)))
        put("customers/u1/notifications/b", mapOf("title" to "newer", "createdAt" to Timestamp(2000, 0)))
        val model = start().mainViewModel
        // The list is already sorted right after start, with no wait.
        assertEquals(listOf("newer", "older"), model.notifications.value.map { it["title"] })

        // A new notification reaches the live model without a restart and goes to the front.
        put("customers/u1/notifications/c", mapOf("title" to "newest", "createdAt" to Timestamp(3000, 0)))
        waitFor { model.notifications.value.size == 3 }
        assertEquals("newest", model.notifications.value.first()["title"])
    }

    @Test
    fun profilePictureAndKycDocumentUploadsLandOnTheProfile() {
        signIn("u2")
        // u2 has no customers document, so both uploads end in lastError; the identity check tells
        // the second error from the first.
        val withoutProfile = start().mainViewModel
        withoutProfile.uploadProfilePicture(image("me"))
        waitFor { withoutProfile.lastError.value != null }
        val pictureError = withoutProfile.lastError.value
        withoutProfile.uploadKycDocument(image("back"), "id_back")
        waitFor { withoutProfile.lastError.value !== pictureError }

        val model = startAsCustomer()
        model.uploadProfilePicture(image("me"))
        waitFor { read("customers/u1")!!["profilePictureUrl"] != null }
        assertJpegUpload(read("customers/u1")!!["profilePictureUrl"], "profile_pics")

        // A single id_back upload sets kycStatus to pending and fills only idBackUrl, with the
        // same URL as the kyc_documents entry.
        model.uploadKycDocument(image("back"), "id_back")
        waitFor { read("kyc_documents/u1_id_back") != null }
        val profile = read("customers/u1")!!
        assertEquals("pending", profile["kycStatus"])
        assertNull(profile["idFrontUrl"])
        assertEquals(read("kyc_documents/u1_id_back")!!["fileUrl"], profile["idBackUrl"])
        assertJpegUpload(profile["idBackUrl"], "id_back")
    }
}
