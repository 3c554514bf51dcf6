/*
 * Backs the customer screens with Firebase: it reads profile and application documents once,
 * streams the signed-in user's loans and notifications live, and writes loan, investment, deposit,
 * withdrawal and KYC records. Most reads are StateFlows started with WhileSubscribed(5000), so
 * they run only while a screen collects them. myLoansRealtime feeds lastLoan and
 * isReturningCustomer, and customerProfile feeds hasKycDocuments and the names copied into
 * submissions. Write methods launch in viewModelScope, read the uid at call time and return
 * nothing, and most report failures through lastError. Uploads go through uploadDocument, which
 * re-encodes the picked image as JPEG and returns its download URL.
 */
package com.example.pezekatrack.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.pezekatrack.data.model.Customer
import com.example.pezekatrack.data.model.InvestorProfile
import com.example.pezekatrack.data.model.Loan
import com.example.pezekatrack.data.repository.FirestoreRepository
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestoreSettings
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.tasks.await

/**
 * Every dependency defaults to a Firebase singleton, so the class can be built with no arguments,
 * and the default repository wraps the same db instance.
 */
class MainViewModel(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance(),
    private val repository: FirestoreRepository = FirestoreRepository(db)
) : ViewModel() {

    /**
     * Only checkAppVersion sets this to true. It starts false, so the app runs normally until the
     * config read succeeds, and stays false if that read fails.
     */
    private val _isUpdateRequired = MutableStateFlow(false)
    val isUpdateRequired: StateFlow<Boolean> = _isUpdateRequired.asStateFlow()
    /**
     * Holds the fallback address until the config document supplies its own.
     */
    private val _updateUrl = MutableStateFlow("https://updates.example/download")
    val updateUrl: StateFlow<String> = _updateUrl.asStateFlow()

    /**
     * Order matters here: Firestore accepts settings only before an instance's first operation, so
     * they are applied before checkAppVersion issues its read.
     */
    init {
        val settings = firestoreSettings {
            // The default persistent cache keeps documents on disk, so one-shot reads can fall
            // back to stored copies when offline.
            setLocalCacheSettings(PersistentCacheSettings.newBuilder().build())
        }
        db.setFirestoreSettings(settings)
        checkAppVersion()
    }

    // Flags a required update when the configured minimum version is above this build's version
    private fun checkAppVersion() {
        // Runs asynchronously from init, so the update flags read as "no update" until it
        // finishes.
        viewModelScope.launch {
            try {
                // A missing document, a failed read and an absent field all leave the flag false.
                // The catch swallows errors, and a missing min_version defaults to 1, which equals
                // the build value.
                val doc = db.collection("config").document("app_settings").get().await()
                if (doc.exists()) {
                    val minVersion = doc.getLong("min_version") ?: 1L
                    // Example: with min_version 3 stored, 1 < 3 sets the flag and takes
                    // update_url. With min_version 1, nothing changes.
                    val currentAppVersion = 1L 
                    if (currentAppVersion < minVersion) {
                        _isUpdateRequired.value = true
                        _updateUrl.value = doc.getString("update_url") ?: "https://updates.example/download"
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Read fresh on each call, so each write uses whoever is signed in at that moment.
     */
    private fun getUserId(): String? = auth.currentUser?.uid

    // --- Profiles ---

    val customerProfile: StateFlow<Customer?> = flow {
        // This is a one-shot read, not a listener. It runs again only when the flow restarts after
        // more than 5 seconds with no subscribers. With no signed-in user it emits null. A failed
        // read emits nothing, so the profile keeps its last value.
        val uid = getUserId() ?: return@flow emit(null)
        // toObject returns null for a document that does not exist, so a signed-in user without a
        // customer record gets a null profile, the same as a signed-out one.
        val doc = db.collection("customers").document(uid).get().await()
        emit(doc.toObject(Customer::class.java))
    }.catch {}.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Same one-shot pattern as customerProfile, against the investors document keyed by uid.
     */
    val investorProfile: StateFlow<InvestorProfile?> = flow {
        val uid = getUserId() ?: return@flow emit(null)
        val doc = db.collection("investors").document(uid).get().await()
        emit(doc.toObject(InvestorProfile::class.java))
    }.catch {}.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Emits the raw field map. doc.data is null when no application exists, which screens see the
     * same as the initial null.
     */
    val investmentApplication: StateFlow<Map<String, Any>?> = flow {
        val uid = getUserId() ?: return@flow emit(null)
        val doc = db.collection("investmentApplications").document(uid).get().await()
        emit(doc.data)
    }.catch {}.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // --- Real-time Loans Stream ---

    fun getMyLoansRealtime(): Flow<List<Loan>> {
        // Decided at call time: with no signed-in user, the result is a flow of one empty list
        // that never updates, even after a later sign-in.
        val uid = getUserId() ?: return flowOf(emptyList())
        return callbackFlow {
            // The customerId filter limits each snapshot to this user's loans. The query has no
            // orderBy, so list order is not defined by it.
            val subscription = db.collection("loans")
                .whereEqualTo("customerId", uid)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // A listener error ends the flow without failing it, so stateIn keeps the
                        // last list it held.
                        close()
                        return@addSnapshotListener
                    }
                    if (snapshot != null) {
                        // Each snapshot holds the full result set, so every emission replaces the
                        // list rather than adding to it.
                        val loans = snapshot.toObjects(Loan::class.java)
                        // The listener callback cannot suspend, so trySend is used. A list it
                        // fails to deliver is superseded by the next snapshot.
                        trySend(loans)
                    }
                }
            // Keeps the producer alive until collection stops. Removing the listener here means
            // the 5-second WhileSubscribed timeout also detaches it from Firestore.
            awaitClose { subscription.remove() }
        }
    }

    /**
     * Built once at construction, so the uid is fixed then. WhileSubscribed(5000) keeps the
     * listener across brief gaps, such as configuration changes, and drops it five seconds after
     * the last collector leaves.
     */
    val myLoansRealtime: StateFlow<List<Loan>> = getMyLoansRealtime()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Derived from myLoansRealtime, so collecting it also keeps the loans listener running.
     */
    val lastLoan: StateFlow<Loan?> = FirstLoanFlow(myLoansRealtime)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * A customer counts as returning once any loan has the status "paid" (fully repaid).
     */
    val isReturningCustomer: StateFlow<Boolean> = HasPaidLoanFlow(myLoansRealtime)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Depends on customerProfile, so its value changes only when the profile flow reads again.
     */
    val hasKycDocuments: StateFlow<Boolean> = IdDocumentsUploadedFlow(customerProfile)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Set for the whole of submitLoanApplication and uploadKycDocument, and cleared in their
     * finally blocks.
     */
    private val _kycLoading = MutableStateFlow(false)
    val kycLoading: StateFlow<Boolean> = _kycLoading.asStateFlow()

    /**
     * Written by loadSettings. Internal visibility lets code in the same module set it directly.
     */
    internal val _isBiometricEnabled = MutableStateFlow(false)
    val isBiometricEnabled: StateFlow<Boolean> = _isBiometricEnabled.asStateFlow()
    
    /**
     * Held only in memory, so every new ViewModel starts with it off.
     */
    private val _isPrivacyModeEnabled = MutableStateFlow(false)
    val isPrivacyModeEnabled: StateFlow<Boolean> = _isPrivacyModeEnabled.asStateFlow()

    /**
     * loadNotifications' listener replaces the whole list on each snapshot.
     */
    private val _notifications = MutableStateFlow<List<Map<String, Any>>>(emptyList())
    val notifications: StateFlow<List<Map<String, Any>>> = _notifications.asStateFlow()

    // The last failed submission, request or upload, so a screen can tell the user it did not go
    // through. Each failure is a new value, even with the same message.
    private val _lastError = MutableStateFlow<Exception?>(null)
    val lastError: StateFlow<Exception?> = _lastError.asStateFlow()

    /**
     * Returns null instead of throwing on every failure: no user, a null stream, an undecodable
     * image, or a failed upload or URL fetch. Runs on Dispatchers.IO because decoding and
     * compressing block.
     */
    suspend fun uploadDocument(uri: Uri, folder: String): String? = withContext(Dispatchers.IO) {
        try {
            val uid = getUserId() ?: return@withContext null
            // The millisecond prefix stops repeated uploads of the same Uri from overwriting each
            // other. The .jpg suffix matches the re-encoding below, whatever the source format.
            val filename = "${System.currentTimeMillis()}_${uri.lastPathSegment}.jpg"
            val fileRef = storage.reference.child("kyc/$uid/$folder/$filename")
            
            // Uses the FirebaseApp's application context, so callers need not pass a Context.
            val inputStream = auth.app.applicationContext.contentResolver.openInputStream(uri)
            // decodeStream returns null for data it cannot decode, and a null stream also ends
            // here with null.
            val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) } ?: return@withContext null
            
            val baos = ByteArrayOutputStream()
            // Re-encodes at quality 70 of 100 at full pixel size, since the bitmap is not scaled.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val data = baos.toByteArray()
            
            fileRef.putBytes(data).await()
            // The URL is requested only after putBytes completes, because the object must exist
            // first.
            fileRef.downloadUrl.await().toString()
        } catch (e: Exception) {
            null
        }
    }

    // --- Loan Submission ---

    fun submitInitialLoanApplication(loan: Loan) {
        // Fire-and-forget: the caller hears of failure only through lastError, and a signed-out
        // caller gets neither a write nor an error.
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: return@launch
                // Takes whatever the profile flow holds now. If it has not loaded or nothing
                // collects it, the value is null, and the placeholder name and an empty phone are
                // stored.
                val customer = customerProfile.value
                
                // Example: a clock value ending in ...0123456 gives APP-123456, since only the
                // last six digits are kept.
                val finalLoan = loan.copy(
                    loanNumber = "APP-" + System.currentTimeMillis().toString().takeLast(6),
                    customerId = uid,
                    customerName = customer?.name ?: "Customer",
                    customerPhone = customer?.phone ?: "",
                    status = "under_review",
                    createdAt = Timestamp.now(),
                    detailsCompleted = false
                )
                
                repository.addLoan(finalLoan)
            } catch (e: Exception) {
                _lastError.value = e
            }
        }
    }

    /**
     * Uploads, KYC records, the loan and the profile run one after another in a single coroutine,
     * so an exception in a later step leaves earlier writes in place.
     */
    fun submitLoanApplication(
        loan: Loan, 
        idFrontUri: Uri? = null, 
        idBackUri: Uri? = null,
        statementUri: Uri? = null
    ) {
        viewModelScope.launch {
            _kycLoading.value = true
            try {
                val uid = auth.currentUser?.uid ?: return@launch
                val customer = customerProfile.value
                
                // 1. Upload documents one after another
                val idFrontUrl = idFrontUri?.let { uploadDocument(it, "id_front") }
                // A failed upload gives null, which every later step skips. The submission is not
                // aborted, and the loan is created without that link.
                val idBackUrl = idBackUri?.let { uploadDocument(it, "id_back") }
                val statementUrl = statementUri?.let { uploadDocument(it, "mpesa_statement") }
                
                // 2. Record each uploaded document in the KYC repository
                syncToKycRepository(uid, "id_front", idFrontUrl)
                // Each call does nothing for a null URL.
                syncToKycRepository(uid, "id_back", idBackUrl)
                syncToKycRepository(uid, "mpesa_statement", statementUrl)
                
                // 3. Create Detailed Loan Record
                val finalLoan = loan.copy(
                    loanNumber = "APP-" + System.currentTimeMillis().toString().takeLast(6),
                    customerId = uid,
                    customerName = customer?.name ?: "Customer",
                    customerPhone = customer?.phone ?: "",
                    status = "under_review",
                    idFrontUrl = idFrontUrl,
                    idBackUrl = idBackUrl,
                    mpesaStatementUrl = statementUrl,
                    createdAt = Timestamp.now(),
                    detailsCompleted = true
                )
                
                // Written after the KYC records, so a failure here leaves those records with no
                // matching loan.
                repository.addLoan(finalLoan)
                
                // 4. Update Core Profile
                 val userUpdates = mutableMapOf<String, Any>()
                 // Only URLs that uploaded are added, so stored profile links are never replaced
                 // with null.
                 idFrontUrl?.let { userUpdates["idFrontUrl"] = it }
                 idBackUrl?.let { userUpdates["idBackUrl"] = it }
                 statementUrl?.let { userUpdates["mpesaStatementUrl"] = it }
                 // The profile write is skipped when nothing uploaded. update() fails if the
                 // customer document does not exist, and the catch reports that failure.
                 if (userUpdates.isNotEmpty()) {
                      db.collection("customers").document(uid).update(userUpdates).await()
                 }
                
            } catch (e: Exception) {
                _lastError.value = e
            } finally {
                // Also runs on the early return when no user is signed in, so the loading flag is
                // always reset.
                _kycLoading.value = false
            }
        }
    }

    /**
     * The document id uid_type gives one record per user and type. A new upload overwrites the
     * previous entry and resets it to pending.
     */
    private suspend fun syncToKycRepository(uid: String, type: String, url: String?) {
        if (url == null) return
        val kycEntry = mapOf(
            "customerId" to uid,
            "customerName" to (customerProfile.value?.name ?: "Member"),
            "type" to type,
            "fileName" to when(type) {
                "id_front" -> "ID Front"
                "id_back" -> "ID Back"
                "mpesa_statement" -> "M-Pesa Statement"
                else -> type
            },
            "fileUrl" to url,
            "status" to "pending",
            "uploadedBy" to (customerProfile.value?.name ?: "Customer"),
            "uploadedAt" to Timestamp.now()
        )
        db.collection("kyc_documents").document("${uid}_$type").set(kycEntry).await()
    }

    /**
     * Edits an existing loan in place from updatedLoan plus any new uploads. Unlike
     * submitLoanApplication, it never touches kycLoading.
     */
    fun completeLoanApplication(
        loanId: String, 
        updatedLoan: Loan,
        idFrontUri: Uri? = null,
        idBackUri: Uri? = null,
        statementUri: Uri? = null
    ) {
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: return@launch
                
                // 1. Upload documents if provided
                val idFrontUrl = idFrontUri?.let { uploadDocument(it, "id_front") }
                val idBackUrl = idBackUri?.let { uploadDocument(it, "id_back") }
                val statementUrl = statementUri?.let { uploadDocument(it, "mpesa_statement") }

                // These three fields are always written, with null becoming an empty string, so a
                // missing value clears what was stored. The fields added below are written only
                // when non-null and otherwise keep their stored value.
                val finalMap = mutableMapOf<String, Any>(
                    "physicalAddress" to (updatedLoan.physicalAddress ?: ""),
                    "employmentType" to (updatedLoan.employmentType ?: ""),
                    "monthlyIncomeRange" to (updatedLoan.monthlyIncomeRange ?: ""),
                    "detailsCompleted" to true,
                    "updatedAt" to Timestamp.now()
                )

                // Standard Fields
                updatedLoan.employerName?.let { finalMap["employerName"] = it }
                updatedLoan.jobPosition?.let { finalMap["jobPosition"] = it }
                updatedLoan.workLocation?.let { finalMap["workLocation"] = it }
                updatedLoan.hrContact?.let { finalMap["hrContact"] = it }
                updatedLoan.hrEmail?.let { finalMap["hrEmail"] = it }

                // Vehicle Fields
                updatedLoan.vehicleRegistration?.let { finalMap["vehicleRegistration"] = it }
                updatedLoan.vehicleMake?.let { finalMap["vehicleMake"] = it }
                updatedLoan.vehicleModel?.let { finalMap["vehicleModel"] = it }
                updatedLoan.vehicleYear?.let { finalMap["vehicleYear"] = it }
                updatedLoan.vehicleOwner?.let { finalMap["vehicleOwner"] = it }

                // Update doc URLs if new ones were uploaded
                idFrontUrl?.let { finalMap["idFrontUrl"] = it }
                idBackUrl?.let { finalMap["idBackUrl"] = it }
                statementUrl?.let { finalMap["mpesaStatementUrl"] = it }

                // 2. Update Loan Document
                repository.updateLoan(loanId, finalMap)

                // 3. Sync KYC repository
                syncToKycRepository(uid, "id_front", idFrontUrl)
                syncToKycRepository(uid, "id_back", idBackUrl)
                syncToKycRepository(uid, "mpesa_statement", statementUrl)

                // 4. Update Core Profile if docs were updated here
                val userUpdates = mutableMapOf<String, Any>()
                idFrontUrl?.let { userUpdates["idFrontUrl"] = it }
                idBackUrl?.let { userUpdates["idBackUrl"] = it }
                statementUrl?.let { userUpdates["mpesaStatementUrl"] = it }

                if (userUpdates.isNotEmpty()) {
                    // As in submitLoanApplication, update() fails on a missing customer document,
                    // and the catch reports it.
                    db.collection("customers").document(uid).update(userUpdates).await()
                }

            } catch (e: Exception) {
                _lastError.value = e
            }
        }
    }

    /**
     * This method has no try/catch, so its failures never reach lastError. set() replaces any
     * earlier application for this uid, so each user has at most one.
     */
    fun submitInvestmentApplication(amount: Double, type: String) {
        viewModelScope.launch {
            auth.currentUser?.uid?.let { uid ->
                val customer = customerProfile.value
                val application = mapOf(
                    "uid" to uid,
                    "name" to (customer?.name ?: "Member"),
                    "email" to (customer?.email ?: ""),
                    "phone" to (customer?.phone ?: ""),
                    "amount" to amount,
                    "type" to type,
                    "status" to "pending",
                    "createdAt" to Timestamp.now()
                )
                // The id matches what investmentApplication reads, but that flow is one-shot and
                // shows this write only after it restarts.
                db.collection("investmentApplications").document(uid).set(application).await()
            }
        }
    }

    /**
     * Appends a pending entry to the investor's deposits array. update() fails when the investor
     * document does not exist, and the catch reports it.
     */
    fun requestDeposit(amount: Double) {
        viewModelScope.launch {
            auth.currentUser?.uid?.let { uid ->
                val deposit = mapOf(
                    "depositId" to db.collection("temp").document().id,
                    "amount" to amount,
                    "date" to Timestamp.now(),
                    "status" to "pending"
                )
                try {
                    // arrayUnion skips an element equal to one already present, and the random id
                    // keeps each entry distinct.
                    db.collection("investors").document(uid).update("deposits", FieldValue.arrayUnion(deposit)).await()
                } catch (e: Exception) {
                    _lastError.value = e
                }
            }
        }
    }

    /**
     * Same as requestDeposit, on the withdrawals array with a withdrawalId.
     */
    fun requestWithdrawal(amount: Double) {
        viewModelScope.launch {
            auth.currentUser?.uid?.let { uid ->
                val withdrawal = mapOf(
                    "withdrawalId" to db.collection("temp").document().id,
                    "amount" to amount,
                    "date" to Timestamp.now(),
                    "status" to "pending"
                )
                try {
                    db.collection("investors").document(uid).update("withdrawals", FieldValue.arrayUnion(withdrawal)).await()
                } catch (e: Exception) {
                    _lastError.value = e
                }
            }
        }
    }

    /**
     * Runs in viewModelScope, so it is cancelled if the ViewModel is cleared before it finishes.
     */
    fun toggleBiometric(context: Context, enabled: Boolean) {
        viewModelScope.launch {
            // Persist the biometric preference
            ToggleBiometricCoroutine(context, enabled, this@MainViewModel).execute()
        }
    }

    /**
     * A synchronous read. Until it is called, isBiometricEnabled shows the default false.
     */
    fun loadSettings(context: Context) {
        val prefs = context.getSharedPreferences("pezeka_prefs", Context.MODE_PRIVATE)
        _isBiometricEnabled.value = prefs.getBoolean("biometric_enabled", false)
    }

    fun togglePrivacyMode() {
        _isPrivacyModeEnabled.value = !_isPrivacyModeEnabled.value
    }

    private var notificationsListener: ListenerRegistration? = null

    fun loadNotifications() {
        // Does nothing when signed out, leaving any earlier listener and list in place.
        val uid = getUserId() ?: return
        // A repeated call replaces the listener, and onCleared removes it.
        notificationsListener?.remove()
        notificationsListener = db.collection("customers").document(uid).collection("notifications")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, _ ->
                snapshot?.let {
                    // A document with null data becomes an empty map, so positions still follow
                    // the query order, newest createdAt first.
                    _notifications.value = it.documents.map { doc -> doc.data ?: emptyMap() }
                }
            }
    }

    /**
     * The loans listener needs no removal here: cancelling viewModelScope ends its callbackFlow,
     * and awaitClose removes it.
     */
    override fun onCleared() {
        notificationsListener?.remove()
    }

    /**
     * A failed upload is silent, because uploadDocument returns null. Only a failed profile update
     * reaches lastError.
     */
    fun uploadProfilePicture(uri: Uri) {
        viewModelScope.launch {
            // Stored in the profile_pics folder under the same kyc/uid path as identity documents,
            // and re-encoded as JPEG.
            val url = uploadDocument(uri, "profile_pics")
            if (url != null) {
                val uid = getUserId() ?: return@launch
                try {
                    db.collection("customers").document(uid).update("profilePictureUrl", url).await()
                } catch (e: Exception) {
                    _lastError.value = e
                }
            }
        }
    }

    /**
     * Any type other than "id_front" updates idBackUrl, while the storage folder and KYC record
     * keep the raw type.
     */
    fun uploadKycDocument(uri: Uri, type: String) { // type: "id_front" or "id_back"
        viewModelScope.launch {
            _kycLoading.value = true
            try {
                val uid = getUserId() ?: return@launch
                val url = uploadDocument(uri, type)
                if (url != null) {
                    // Example: type "mpesa_statement" sets idBackUrl on the profile, while the KYC
                    // record uses id uid_mpesa_statement.
                    val fieldName = if (type == "id_front") "idFrontUrl" else "idBackUrl"
                    // Update Profile
                    val updates = mutableMapOf<String, Any>(
                        fieldName to url,
                        "kycStatus" to "pending",
                        "kycSubmittedAt" to Timestamp.now()
                    )
                    // The profile is written first, so if that update fails, no KYC record is
                    // written.
                    db.collection("customers").document(uid).update(updates).await()
                    // Sync to KYC Repository
                    syncToKycRepository(uid, type, url)
                }
            } catch (e: Exception) {
                _lastError.value = e
            } finally {
                _kycLoading.value = false
            }
        }
    }
}
