package com.me.smp.applicationcontrol;

import com.me.devicemanagement.framework.server.factory.SchedulerAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import standin.HostServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;

/** The program as the README starts it, in a server.home of its own, and a client of its REST API. */
public final class TestHost {
    /**
     * settle waits only on these queues. Work that goes through a queue not listed here may still
     * be pending when a test reads its result.
     */
    private static final String[] QUEUES = {"acp-internal-listener-queue", "acp-som-listener-queue", "appctrl-scan-data",
        "appctrl-request-access", "appctrl-policy-status"};
    private final Server server;
    /** server.home of this start. */
    public final File home;

    private TestHost(Server server, File home) {
        this.server = server;
        this.home = home;
    }

    public static TestHost start() throws Exception {
        // A new directory under target for each start, so files from earlier runs never show up.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "server-");
        // Set before HostServer.start so the server started next uses this home. The property is
        // JVM-wide, so a later start replaces it.
        System.setProperty("server.home", home.toAbsolutePath().toString());
        // Port 0 lets the system pick a free port. request reads the real one back through
        // server.getURI().
        return new TestHost(HostServer.start(0), home.toFile());
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** A file the program wrote for the agents of the default customer, e.g. "appcontrol/appgroups/7.json". */
    public File clientData(String path) {
        // The "1" is the default customer and matches TestDb.CUSTOMER.
        return new File(home, "client-data/1/" + path);
    }

    /** The text of a file the program wrote for the agents of the default customer; empty when there is none. */
    public String clientText(String path) throws Exception {
        File file = clientData(path);
        // A missing file and an empty file both give "".
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    /** Waits until the queues and the scheduled tasks that are due have done the work the last calls handed them. */
    public static void settle() {
        // Three rounds: a queue can hand work to a scheduled task, or a task to a queue. A single
        // pass could return with that follow-up work still pending. Each wait is bounded by its
        // 20_000 limit.
        for (int i = 0; i < 3; i++) {
            for (String queue : QUEUES) {
                DCQueueHandler.waitUntilIdle(queue, 20_000);
            }
            SchedulerAPI.awaitTasks(20_000);
        }
    }

    public Answer get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    /** METHOD /api/v1/path with a body of the content type, as a client sends it. */
    public Answer call(String method, String path, String body, String contentType) throws Exception {
        return request(method, "/api/v1" + path, body, contentType);
    }

    /** METHOD on the path of the server, e.g. "/AppCtrlServlet?actionToCall=...". */
    public Answer request(String method, String path, String body, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getURI().getPort() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "*/*");
        if (body != null) {
            // setDoOutput has to come before getOutputStream, or HttpURLConnection refuses to open
            // the stream.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the body comes from
        // getErrorStream. That stream can be null, which gives "".
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        return new Answer(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** J8: a custom rule in the repository; returns its ruleDetails. */
    public JSONObject customRule(String json) throws Exception {
        Answer answer = call("POST", "/appctrl/customrule", json, "application/json");
        // Setup helpers throw on any other code, so a failed setup stops the test and reports the
        // code and body.
        if (answer.code != 200) {
            throw new IllegalStateException("custom rule " + json + " -> " + answer);
        }
        // ruleDetails holds JSON as text, so it is parsed a second time.
        return new JSONObject(answer.json().getString("ruleDetails"));
    }

    /** J3: an app group of the rules ("[{appRuleType, verifiedAppRepoIDs}, ...]"); returns its id. */
    public long appGroup(String name, int type, int platform, String addedRules) throws Exception {
        Answer answer = call("POST", "/appctrl/appgroups", new JSONObject().put("appGroupName", name).put("appGroupType", type)
                .put("platformID", platform).put("description", name).put("addedRules", new JSONArray(addedRules)).toString(),
                "application/addAppGroupRules.v1+json");
        if (answer.code != 200) {
            throw new IllegalStateException("app group " + name + " -> " + answer);
        }
        return answer.json().getLong("appGrpId");
    }

    /** J14: a policy of the app groups deployed now to the custom group of the category; returns its id. */
    public long policy(long customGroup, int category, long... appGroups) throws Exception {
        // Everything but the group, category and app groups is fixed: actionType 2, platform 1,
        // the message shown, and requests allowed.
        Answer answer = call("POST", "/appconfig/deployAppCtrlConfig", "{\"resourceID\":" + customGroup + ",\"cgCategory\":" + category
                + ",\"appGroupIds\":" + new JSONArray(appGroups) + ",\"actionType\":2,\"platformID\":1,\"policySettingBean\":{\"templateDescription\":\"\","
                + "\"messageSettingBean\":{\"isEnabled\":1,\"blockMsgContent\":\"Blocked\"},\"commonSettingBean\":{\"isAppRequestable\":1}}}",
                "application/deployAppCtrlConfig.v1+json");
        if (answer.code != 200) {
            throw new IllegalStateException("policy on " + customGroup + " -> " + answer);
        }
        // The body is the bare policy id, not JSON.
        return Long.parseLong(answer.body);
    }

    /** An HTTP answer: its code and body. */
    public static final class Answer {
        public final int code;
        public final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public JSONObject json() {
            return new JSONObject(body);
        }

        public JSONArray array() {
            return new JSONArray(body);
        }

        @Override
        public String toString() {
            return code + " " + body;
        }
    }
}
