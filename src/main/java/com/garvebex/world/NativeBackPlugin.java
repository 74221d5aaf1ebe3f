/*
 * Exposes exitApp to the web layer under the name NativeBack; it resolves the call first, then
 * finishes the hosting activity.
 */
package com.garvebex.world;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeBack")
public class NativeBackPlugin extends Plugin {
    @PluginMethod
    public void exitApp(PluginCall call) {
        call.resolve();
        getBridge().getActivity().finish();
    }
}
