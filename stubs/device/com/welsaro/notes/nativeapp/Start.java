/*
 * Stand-in, host side: the start. It runs the backend stand-in on 127.0.0.1 with an admin account,
 * opens MainActivity on the phone Robolectric plays, prints the screen's visible text and saves a
 * PNG of it. With a file of steps it then goes through them, one a line, printing the screen after
 * each: tap <text>, type <hint> <text> (\n a new line), select <hint> <text>, paste <hint>, date
 * <yyyy-MM-dd>, back, wait, shot <file.png>, pick <file>, copy <file>, phone <n> (go to the n-th
 * phone, opening the app on it when new; the phones share the app's storage, so a new phone starts
 * signed out). An activity the app opens comes on top until it finishes. Lines starting with # are
 * skipped. The user of a run has allowed the microphone and the camera. Run it with the README's
 * command (surefire, -Dtest=Start).
 */
package com.welsaro.notes.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welsaro.stub.device.Device;
import com.welsaro.stub.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
        // -Duser=NAME:PASSWORD adds an ordinary account; -Dvip=NETWORK:ADDRESS opens VIP payment as the admin would.
        String[] member = System.getProperty("user", "").split(":", 2), vip = System.getProperty("vip", "").split(":", 2);
        if (member.length == 2) server.user(member[0], member[1], "user");
        if (vip.length == 2) server.vipPayment(vip[0], vip[1]);
        // -Dlines=FILE: account lines of the admin, one "name content" a line, as VPN management adds them.
        if (!System.getProperty("lines", "").isEmpty())
            for (String line : Files.readAllLines(new File(System.getProperty("lines")).toPath(), StandardCharsets.UTF_8))
                if (!line.isBlank()) server.line(admin[0], line.strip().split(" ", 2)[0], line.strip().split(" ", 2)[1]);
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
                    case "select" -> screen.select(argument);
                    case "paste" -> screen.paste(argument);
                    case "date" -> screen.date(argument);
                    case "phone" -> screen = phones.computeIfAbsent(argument, name -> {
                        try { new Vault(RuntimeEnvironment.getApplication()).put("token", null); }
                        catch (Exception error) { throw new IllegalStateException(error); }
                        return new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
                    });
                    case "back" -> screen.back();
                    case "wait" -> { Thread.sleep(1000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); screen.settle(); }
                    case "shot" -> screen.shot(new File(argument));
                    case "pick" -> screen.pick(new File(argument));
                    case "copy" -> screen.copy(new File(argument));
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
