// Stands in for the host platform: the look of buttons in the main toolbar of the new UI.
package com.intellij.openapi.wm.impl.customFrameDecorations.header.toolbar

class HeaderToolbarButtonLook
