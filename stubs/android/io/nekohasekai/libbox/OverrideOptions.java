// Stand-in for sing-box's libbox (gomobile; not served here): options for starting a configuration; none are used.
package io.nekohasekai.libbox;

public class OverrideOptions {}
