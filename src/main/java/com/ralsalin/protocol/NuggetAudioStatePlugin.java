/*
 * The NuggetAudioState plugin that MainActivity registers, so the web layer finds it by that name.
 * No method of it is called from the app's code.
 */
package com.ralsalin.protocol;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NuggetAudioState")
public class NuggetAudioStatePlugin extends Plugin {
}
