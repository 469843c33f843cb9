package com.intellij.cwm.plugin.options

import com.intellij.ide.PropertiesComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.net.URL

// The lobby configuration: the public lobby whose URL is stored in the properties, or the default one
class CodeWithMeSystemSettings {
  /**
   * A stored URL wins over the default. The property is read only here, so a later change that
   * bypasses the setter is not seen.
   */
  private val config = MutableStateFlow<LobbyServerConfiguration>(
    publicConfiguration(PropertiesComponent.getInstance().getValue(LOBBY_URL_PROPERTY) ?: DEFAULT_LOBBY_URL))

  val currentConfig: StateFlow<LobbyServerConfiguration> = config

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    PropertiesComponent.getInstance().setValue(LOBBY_URL_PROPERTY, url.toString())
    // The property is stored before the flow changes, so a collector of currentConfig finds it
    // saved.
    config.value = publicConfiguration(url.toString())
  }

  companion object {
    // A fresh install has no lobby of its own yet: this address is reserved and never reached
    const val DEFAULT_LOBBY_URL = "https://lobby.invalid"
    private const val LOBBY_URL_PROPERTY = "cwm.lobby.url"

    /**
     * Every configuration made here is editable.
     */
    private fun publicConfiguration(url: String) = LobbyServerConfiguration.Public(LobbyServerUrl(url, isEditable = true))
  }
}
