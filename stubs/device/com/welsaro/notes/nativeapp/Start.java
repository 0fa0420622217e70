/*
 * Stand-in, host side: the start. It runs the backend stand-in on 127.0.0.1 with an admin account,
 * opens MainActivity on the phone Robolectric plays, prints the screen's visible text and saves a
 * PNG of it. With a file of steps it then goes through them, one a line, printing the screen after
 * each: tap <text>, type <hint> <text>, paste <hint>, date <yyyy-MM-dd>, back, wait, shot
 * <file.png>, pick <file>, phone <n> (go to the n-th phone, opening the app on it when new). Lines starting with # are
 * skipped. -Duser=NAME:PASSWORD adds a plain account. Run it with the README's command (surefire,
 * -Dtest=Start). The phones share the app's storage, so a new phone starts signed out.
 */
package com.welsaro.notes.nativeapp;

import com.welsaro.stub.device.Device;
import com.welsaro.stub.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String[] admin = System.getProperty("admin", "admin:admin12345").split(":", 2);
        Server server = Server.start(Integer.getInteger("port", 0));
        server.user(admin[0], admin[1], "admin");
        if (System.getProperty("user") != null) {
            String[] user = System.getProperty("user").split(":", 2);
            server.user(user[0], user[1], "user");
        }
        System.setProperty("welsaro.origin", server.origin());
        try {
            Device.online(RuntimeEnvironment.getApplication());
            Device.media(RuntimeEnvironment.getApplication());
            Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
            Map<String, Screen> phones = new HashMap<>(Map.of("1", screen));
            print("== " + server.origin() + "，管理员 " + admin[0], screen);
            screen.shot(new File(System.getProperty("shot", "target/screen.png")));
            String steps = System.getProperty("steps", "");
            if (steps.isEmpty()) return;
            for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] step = line.split(" ", 2);
                String argument = step.length > 1 ? step[1] : "";
                switch (step[0]) {
                    case "tap" -> screen.tap(argument);
                    case "type" -> screen.type(argument);
                    case "paste" -> screen.paste(argument);
                    case "date" -> screen.date(argument);
                    case "phone" -> screen = phones.computeIfAbsent(argument, name -> {
                        try { new Vault(RuntimeEnvironment.getApplication()).put("token", null); }
                        catch (Exception error) { throw new IllegalStateException(error); }
                        return new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
                    });
                    case "back" -> screen.back();
                    case "wait" -> { Thread.sleep(1000); screen.settle(); }
                    case "shot" -> screen.shot(new File(argument));
                    case "pick" -> screen.pick(new File(argument));
                    default -> throw new IllegalArgumentException("未知步骤：" + line);
                }
                print("> " + line, screen);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(String heading, Screen screen) {
        System.out.println(heading + "\n" + screen.text());
    }
}
