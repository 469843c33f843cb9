/*
 * Checks that setting a lobby URL replaces the current configuration with a public one that holds
 * the URL's text, marked editable.
 */
package com.intellij.cwm.plugin.options

import com.intellij.openapi.application.ApplicationManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URL

class CodeWithMeSystemSettingsTest {
  @Test
  fun `a lobby URL set to the properties makes the configuration public with it`() {
    val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
    // URL.toString keeps the explicit port, so the stored text equals the text given here.
    settings.setLobbyUrlToPropertiesComponent(URL("https://lobby.test:8443"))
    assertEquals(LobbyServerConfiguration.Public(LobbyServerUrl("https://lobby.test:8443", isEditable = true)), settings.currentConfig.value)
  }
}
