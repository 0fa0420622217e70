// Stand-in for sing-box's libbox (gomobile; not served here): its entry points, setup and the
// command server that runs a configuration.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private static volatile SetupOptions options;

    private Libbox() {}

    public static void setup(SetupOptions setup) throws Exception {
        if (setup.basePath.isEmpty() || setup.tempPath.isEmpty()) throw new IllegalArgumentException("base and temp paths are required");
        if (!new File(setup.basePath).isDirectory() && !new File(setup.basePath).mkdirs()) throw new IllegalArgumentException("base path unusable");
        options = setup;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        if (options == null) throw new IllegalStateException("setup required");
        return new CommandServer(platform);
    }
}
