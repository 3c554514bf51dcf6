/*
 * Gives a plain Activity two view models from a ViewModelStore it owns. It then loads the main
 * model's settings and notifications and has the Nova model watch the main one.
 */
package com.example.pezekatrack.ui

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class MainActivity : Activity(), ViewModelStoreOwner {

    override val viewModelStore = ViewModelStore()

    lateinit var mainViewModel: MainViewModel
    lateinit var novaViewModel: NovaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = ViewModelProvider(this)
        mainViewModel = provider[MainViewModel::class.java]
        novaViewModel = provider[NovaViewModel::class.java]
        mainViewModel.loadSettings(this)
        mainViewModel.loadNotifications()
        // This takes the main model, so it must come after both models are fetched.
        novaViewModel.startMonitoring(mainViewModel)
    }

    override fun onDestroy() {
        // A plain Activity never clears a store it owns, so this does it before super.
        viewModelStore.clear()
        super.onDestroy()
    }
}
