/*
 * Test helper: one backend stand-in (com.welsaro.stub.server.Server) per JVM. Each Robolectric
 * sandbox loads its own copy of this class, so the running server is reached through JDK-typed
 * hooks kept in the system properties. Call origin() before Api is first loaded: it sets
 * welsaro.origin, which Api.ORIGIN reads once.
 */
package com.welsaro.notes.nativeapp;

import com.welsaro.stub.server.Server;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;

final class Backend {
    private Backend() {
    }

    static String origin() {
        hook();
        freshTransport();
        return System.getProperty("welsaro.origin");
    }

    /** A new account with the role "admin" or "user": {username, password}. */
    static String[] account(String role) {
        return hook().apply(role);
    }

    /** Adds a VPN line to the account of that username: {username, name, content}. */
    @SuppressWarnings("unchecked")
    static void line(String username, String name, String content) {
        hook();
        ((java.util.function.Consumer<String[]>) System.getProperties().get("welsaro.backend.line")).accept(new String[] {username, name, content});
    }

    /** Signs in with the account on the sign-in screen, as its user would. */
    static void signIn(Screen screen, String[] account) {
        screen.type("账号", account[0]);
        screen.type("密码", account[1]);
        screen.tap("登录");
    }

    /** Signs in with a new account of that role. */
    static void signIn(Screen screen, String role) {
        signIn(screen, account(role));
    }

    /** Forgets every transport session, as when they expire. */
    static void expireSessions() {
        hook();
        ((Runnable) System.getProperties().get("welsaro.backend.expire")).run();
    }

    /** Opens VIP payment as the admin would. */
    @SuppressWarnings("unchecked")
    static void vipPayment(String network, String address) {
        ((BiConsumer<String, String>) property("welsaro.backend.vip")).accept(network, address);
    }

    /** The stand-in's lock: while a test holds it, every request waits. */
    static Object lock() { return property("welsaro.backend.server"); }

    private static Object property(String name) {
        hook();
        return System.getProperties().get(name);
    }

    /**
     * Each test is the app started anew: Api's transport (a static field, kept across the tests of
     * one sandbox) drops its session, whose clock offset an earlier test's phone clock measured.
     */
    private static void freshTransport() {
        try {
            Field field = Api.class.getDeclaredField("transport"); field.setAccessible(true);
            ApiTransportClient transport = (ApiTransportClient) field.get(null);
            Field id = ApiTransportClient.class.getDeclaredField("id"); id.setAccessible(true);
            if (id.get(transport) != null) transport.expire((String) id.get(transport));
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    @SuppressWarnings("unchecked")
    private static Function<String, String[]> hook() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (!properties.containsKey("welsaro.backend")) {
                Server server;
                try { server = Server.start(0); } catch (Exception error) { throw new IllegalStateException(error); }
                AtomicInteger count = new AtomicInteger();
                properties.put("welsaro.backend", (Function<String, String[]>) role -> {
                    String[] account = {"tester" + count.incrementAndGet(), "secret-" + count.get() + "-pass"};
                    try { server.user(account[0], account[1], role); } catch (Exception error) { throw new IllegalStateException(error); }
                    return account;
                });
                properties.put("welsaro.backend.expire", (Runnable) server::expireSessions);
                properties.put("welsaro.backend.server", server);
                properties.put("welsaro.backend.vip", (BiConsumer<String, String>) (network, address) -> {
                    try { server.vipPayment(network, address); } catch (Exception error) { throw new IllegalStateException(error); }
                });
                properties.put("welsaro.backend.line", (java.util.function.Consumer<String[]>) line -> {
                    try { server.line(line[0], line[1], line[2]); } catch (Exception error) { throw new IllegalStateException(error); }
                });
                if (System.getProperty("welsaro.origin") == null) System.setProperty("welsaro.origin", server.origin());
            }
            return (Function<String, String[]>) properties.get("welsaro.backend");
        }
    }
}
