// Stand-in for sing-box's libbox (gomobile; not served here): a list of strings handed across the language boundary.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();
    boolean hasNext();
    String next();
}
