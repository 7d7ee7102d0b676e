package io.flutter.plugins;

import app.sylavex.SylavexPlugin;
import io.flutter.embedding.engine.FlutterEngine;

/** The Flutter tool writes this class in a Flutter app: it adds the app's plug-ins to the engine. */
public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new SylavexPlugin());
    }
}
