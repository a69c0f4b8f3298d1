package com.obbevel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbevel.app.data.AppSession
import com.obbevel.app.data.Nav
import kotlinx.coroutines.launch

/** The account, the business in use and the others to switch to, and sign-out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen() {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = { Nav.showSettings = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            val user = AppSession.user
            ListItem(headlineContent = { Text(user?.name ?: "Signed in") }, supportingContent = { Text(user?.email.orEmpty()) })
            HorizontalDivider()
            AppSession.current?.let { c ->
                ListItem(
                    overlineContent = { Text("Current business") },
                    headlineContent = { Text(c.business.name ?: c.business.id) },
                    supportingContent = {
                        Text(
                            listOfNotNull(
                                c.role, c.phoneNumber?.display,
                                if (c.isConnected) "WhatsApp connected" else "WhatsApp not connected",
                            ).joinToString(" · "),
                        )
                    },
                )
            }
            val others = AppSession.me?.businesses.orEmpty().filter { it.id != AppSession.businessId }
            if (others.isNotEmpty()) {
                Text(
                    "Switch business", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 0.dp),
                )
                others.forEach { b ->
                    ListItem(
                        headlineContent = { Text(b.name) },
                        supportingContent = { b.role?.let { Text(it) } },
                        modifier = Modifier.clickable {
                            Nav.showSettings = false
                            AppSession.scope.launch { AppSession.switchBusiness(b.id) }
                        },
                    )
                }
            }
            HorizontalDivider()
            OutlinedButton(
                onClick = { AppSession.scope.launch { AppSession.signOut() } },
                modifier = Modifier.padding(16.dp),
            ) { Text("Sign out", color = MaterialTheme.colorScheme.error) }
        }
    }
}
