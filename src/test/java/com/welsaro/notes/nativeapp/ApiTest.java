/*
 * Exercises Api directly against Backend under Robolectric, with no screen. Each test logs in a
 * fresh user and creates notes through createNote. The tests check version conflicts on note
 * updates, recovery after a 419 expired-session answer, byte-exact attachment round trips, and the
 * statuses that follow from each account's role on a note. signIn returns a separate Api holding
 * its own token, so several accounts can act within one test.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.welsaro.stub.device.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private String[] account;
    private Api api;

    @Before
    public void signIn() throws Exception {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        account = Backend.account("user");
        api = signIn(account);
    }

    private static Api signIn(String[] account) throws Exception {
        Api api = new Api(RuntimeEnvironment.getApplication());
        api.token = ((JSONObject) api.request("/auth/login", "POST",
            new JSONObject().put("username", account[0]).put("password", account[1]))).getString("token");
        return api;
    }

    private JSONObject note(String id) throws Exception {
        // The note is placed in the first notebook the account lists.
        String book = ((JSONArray) api.request("/notebooks", "GET", null)).getJSONObject(0).getString("id");
        return api.createNote(id, new JSONObject().put("title", "购物").put("html", "<p>牛奶</p>")
            .put("notebookId", book).put("version", 0));
    }

    @Test
    public void noteChangesNeedTheCurrentVersion() throws Exception {
        String id = UUID.randomUUID().toString();
        note(id);
        JSONObject read = (JSONObject) api.request("/notes/" + id, "GET", null);
        assertEquals("<p>牛奶</p>", read.getString("html"));
        // read carries the version returned by GET, so this update matches the current version and
        // is accepted.
        JSONObject changed = (JSONObject) api.request("/notes/" + id, "PUT",
            read.put("html", "<p>面包</p>"));
        assertEquals("<p>面包</p>", changed.getString("html"));
        // read still holds the version from before the change, so sending it again must be refused
        // with 409.
        Api.HttpError stale = assertThrows(Api.HttpError.class, () -> api.request("/notes/" + id, "PUT", read));
        assertEquals(409, stale.status);
    }

    @Test
    public void expiredSessionIsAnswered419ThenRenewed() throws Exception {
        Backend.expireSessions();
        // The first call after expiry gets 419; the second call on the same Api object must then
        // return the user.
        assertEquals(419, assertThrows(Api.HttpError.class, () -> api.request("/auth/me", "GET", null)).status);
        assertEquals(account[0], ((JSONObject) api.request("/auth/me", "GET", null)).getString("username"));
    }

    @Test
    public void uploadedAttachmentDownloadsTheSameBytes() throws Exception {
        String id = UUID.randomUUID().toString();
        note(id);
        byte[] data = new byte[300_000];
        // A fixed seed makes the 300,000 bytes the same on every run.
        new Random(7).nextBytes(data);
        File file = File.createTempFile("upload", ".png"), copy = File.createTempFile("download", ".png");
        Files.write(file.toPath(), data);
        JSONObject attachment = api.upload("/notes/" + id + "/attachments", file, "照片.png", "image/png", null);
        api.download("/attachments/" + attachment.getString("id"), copy, null);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        assertEquals("照片.png", ((JSONArray) api.request("/notes/" + id + "/attachments", "GET", null))
            .getJSONObject(0).getString("filename"));
    }

    @Test
    public void accessFollowsRoles() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject created = note(id);
        String[] viewer = Backend.account("user");
        // Shares the note with a second account as a viewer.
        api.request("/notes/" + id + "/members", "POST", new JSONObject().put("username", viewer[0]).put("role", "viewer"));
        Api reader = signIn(viewer);
        assertEquals("viewer", ((JSONObject) reader.request("/notes/" + id, "GET", null)).getString("accessRole"));
        // A viewer may read the note but not write it, and the update is refused with 403.
        assertEquals(403, assertThrows(Api.HttpError.class, () -> reader.request("/notes/" + id, "PUT", created)).status);
        Api stranger = signIn(Backend.account("user"));
        // An account with no role on the note gets 404, not 403.
        assertEquals(404, assertThrows(Api.HttpError.class, () -> stranger.request("/notes/" + id, "GET", null)).status);
        Api.HttpError wrong = assertThrows(Api.HttpError.class, () -> signIn(new String[] {viewer[0], "wrong-password"}));
        // A wrong password fails the login with this error message.
        assertEquals("用户名或密码错误", wrong.getMessage());
    }
}
