package com.pelderen.livewallpaper.tb_wallpaper;

import com.pelderen.wallpapers.TMERenderer;

// The type of the engine's dashboard overlay; nothing here creates one.
public abstract class GLDashboard implements TMERenderer.Listener {
}
