// Stand-in for sing-box's libbox (gomobile; not served here): a type the platform interface names.
package io.nekohasekai.libbox;

public class ShellSession {}
