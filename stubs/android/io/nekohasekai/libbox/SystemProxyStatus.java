// Stand-in for sing-box's libbox (gomobile; not served here): the system proxy's status, reported by the platform.
package io.nekohasekai.libbox;

public class SystemProxyStatus {}
