// Stand-in for the Flutter host activity (engine + Dart side cannot be had here). Once created it
// lets the app register its channels and keeps them where the Dart-side stand-in can reach them.
package ar;

import android.app.Activity;
import android.os.Bundle;

import app.events.EventSink;

import handlers.MethodCallHandler;

import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    public final Map<String, MethodCallHandler> methodChannels = new HashMap<>();
    public final Map<String, EventSink> eventChannels = new HashMap<>();
    public final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Called once the activity is created, as the engine would, to register the channels. */
    public abstract void configureChannels();
}
