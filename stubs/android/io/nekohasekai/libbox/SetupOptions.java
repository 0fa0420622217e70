// Stand-in for sing-box's libbox (gomobile; not served here): where the library keeps its files, and its logging.
package io.nekohasekai.libbox;

public class SetupOptions {
    String basePath = "", workingPath = "", tempPath = "";
    long logMaxLines;
    boolean debug;

    public void setBasePath(String basePath) { this.basePath = basePath; }
    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }
    public void setTempPath(String tempPath) { this.tempPath = tempPath; }
    public void setLogMaxLines(long logMaxLines) { this.logMaxLines = logMaxLines; }
    public void setDebug(boolean debug) { this.debug = debug; }
}
