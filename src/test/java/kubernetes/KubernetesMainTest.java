/*
 * Drives KubernetesMain end to end, as a user would: each test writes task files into a fresh
 * folder, sets the agent's settings as system properties, calls main and reads the output files
 * back. All tests share one KubernetesApiStandIn, started once for the class on a free port and
 * serving stubs/cluster. The helper run always appends an exit task so that main returns. saved
 * and assertBothTasksAnswer build on run to inspect what a task stored under its baselocation.
 * System properties are process-wide, which is why settings() puts the shared URL and credentials
 * back before every test.
 */
package kubernetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.KubernetesApiStandIn;

/**
 * Runs the agent as a user does: task files in a task folder, settings as system properties,
 * against the Kubernetes API stand-in serving stubs/cluster.
 */
public class KubernetesMainTest {

    /**
     * One temporary root for the whole class; run, saved and most tests take a new subfolder of
     * it, so an output file of an earlier test is never read by mistake.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in startStandIn and stopped in stopStandIn; settings() reads its port for base-url.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the server pick a free port; a request without the matching Bearer header
        // gets a 401 Status, which the authentication test relies on.
        server = KubernetesApiStandIn.start(0, Paths.get("stubs/cluster"), "Bearer s3cret");
        // read once, when the agent class loads
        System.setProperty("max.idle.time", "2000");
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    /**
     * Runs before every test because authentication and the TLS test repoint base-url and change
     * the credentials; decode.pass is cleared because only the Basic case sets it.
     */
    @Before
    public void settings() {
        System.setProperty("base-url", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("k8.user", "token");
        System.setProperty("k8.pass", "s3cret");
        System.clearProperty("decode.pass");
    }

    /**
     * Writes each task (key=value pairs split by spaces, in namespace default) and an exit task,
     * runs the agent and returns each task's output.
     */
    private static List<String> run(String... tasks) throws Exception {
        // A fresh work folder per call, so the output files numbered from 0 never collide with
        // those of an earlier run.
        File work = tmp.newFolder();
        File taskFolder = new File(work, "tasks");
        taskFolder.mkdir();
        for (int i = 0; i < tasks.length; i++) {
            // Spaces become line breaks, giving one key=value a line: run("action=getnode
            // nodename=node-1") with i=0 writes action=getnode, nodename=node-1, namespace=default
            // and output-location=WORK/out/0.txt on four lines. A value passed this way therefore
            // cannot contain a space.
            write(new File(taskFolder, "task" + i), tasks[i].replace(' ', '\n') + "\nnamespace=default"
                    + "\noutput-location=" + work + "/out/" + i + ".txt");
        }
        // The exit task is what lets main return here instead of waiting out the idle time;
        // loopEndsAfterTheIdleTime covers a folder without one.
        write(new File(taskFolder, "exit"), "action=exit");
        System.setProperty("tasksfolder", taskFolder.getPath());
        // main runs on this thread, so the outputs are read only after it has returned.
        KubernetesMain.main(new String[0]);
        List<String> outputs = new ArrayList<>();
        for (int i = 0; i < tasks.length; i++) {
            // Output i belongs to task i because each task file names its own output-location.
            outputs.add(read(new File(work, "out/" + i + ".txt")));
        }
        return outputs;
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs one task with a new baselocation and returns what it saved there under the path.
     */
    private static String saved(String task, String path) throws Exception {
        // baselocation is appended as one more key, so the task passed in must not already carry
        // one.
        File base = tmp.newFolder();
        run(task + " baselocation=" + base);
        return read(new File(base, path));
    }

    @Test
    public void missingTaskFolderIsRefused() throws Exception {
        // System.out is swapped for a buffer and put back in finally, so a failing main cannot
        // leave later tests printing into it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            System.setProperty("tasksfolder", tmp.getRoot() + "/missing");
            KubernetesMain.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("task folder not exist."));
    }

    @Test
    public void authentication() throws Exception {
        // authenticate answers OK; listnamespaces answers one namespaces= line per namespace in
        // the served list, joined by line breaks.
        assertEquals(Arrays.asList("OK", "namespaces=default\nnamespaces=kube-system"),
                run("action=authenticate", "action=listnamespaces"));

        // With a wrong password the server answers 401, and the test expects that Status body,
        // code field included, to reach the output.
        System.setProperty("k8.pass", "wrong");
        assertTrue(run("action=listnamespaces").get(0).contains("\"code\":401"));

        // A second server that expects Basic authentication for admin:pw; base-url points at it
        // only inside this block, and settings() restores the default before the next test.
        HttpServer basic = KubernetesApiStandIn.start(0, Paths.get("stubs/cluster"),
                "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes()));
        try {
            System.setProperty("base-url", "http://127.0.0.1:" + basic.getAddress().getPort());
            System.setProperty("k8.user", "admin");
            // The password is given Base64-encoded together with decode.pass=true, so the request
            // succeeds only if the agent decodes it before building the Basic header.
            System.setProperty("k8.pass", Base64.getEncoder().encodeToString("pw".getBytes()));
            System.setProperty("decode.pass", "true");
            assertTrue(run("action=listnamespaces").get(0).contains("namespaces=default"));
        } finally {
            basic.stop(0);
        }
    }

    @Test
    public void serverCertificateIsVerifiedAgainstCaCert() throws Exception {
        File store = new File(tmp.getRoot(), "api.p12");
        char[] password = "changeit".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the generated certificate.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // serve attaches the same handler as start and starts the HTTPS server.
        KubernetesApiStandIn.serve(https, Paths.get("stubs/cluster"), "Bearer s3cret");
        try {
            System.setProperty("base-url", "https://127.0.0.1:" + https.getAddress().getPort());
            // Without ca.cert the self-signed certificate is not accepted, so no namespaces line
            // appears.
            assertFalse(run("action=listnamespaces").get(0).contains("namespaces="));

            // ca.cert carries the certificate's DER bytes in Base64; with it the same request
            // succeeds.
            System.setProperty("ca.cert", Base64.getEncoder().encodeToString(keys.getCertificate("api").getEncoded()));
            assertEquals("namespaces=default\nnamespaces=kube-system", run("action=listnamespaces").get(0));
        } finally {
            // Cleared in finally because it would otherwise apply to every later test.
            System.clearProperty("ca.cert");
            https.stop(0);
        }
    }

    /**
     * No exit task is written, so main returns only after max.idle.time (2000 ms, set in
     * startStandIn); the 20000 ms timeout fails the test instead of hanging if the loop never
     * ends.
     */
    @Test(timeout = 20000)
    public void loopEndsAfterTheIdleTime() throws Exception {
        File taskFolder = tmp.newFolder();
        // The idle folder does not exist beforehand; the test expects it to be created for the
        // output.
        File output = new File(tmp.getRoot(), "idle/out.txt");
        write(new File(taskFolder, "task"), "action=listnamespaces\noutput-location=" + output);
        // an output-location without a folder is written in the working folder
        File bare = new File("idle-out.txt");
        write(new File(taskFolder, "bare"), "action=listnamespaces\noutput-location=" + bare);
        System.setProperty("tasksfolder", taskFolder.getPath());
        try {
            KubernetesMain.main(new String[0]);
            assertTrue(read(output).contains("namespaces=default"));
            assertTrue(read(bare).contains("namespaces=default"));
        } finally {
            bare.delete();
        }
        // Handled task files are expected to be removed from the task folder.
        assertFalse(new File(taskFolder, "task").exists());
    }

    @Test
    public void collectionIntervalKeepsYoungerFiles() throws Exception {
        File base = tmp.newFolder();
        write(new File(base, "metadata.json"), "old");
        // The file already present counts as younger than 600000 ms (ten minutes) and is kept;
        // with an interval of 0 it is replaced by the node's metadata holding node-uid-1.
        run("action=getnode nodename=node-1 collection.interval=600000 baselocation=" + base);
        assertEquals("old", read(new File(base, "metadata.json")));
        run("action=getnode nodename=node-1 collection.interval=0 baselocation=" + base);
        assertTrue(read(new File(base, "metadata.json")).contains("node-uid-1"));
    }

    @Test
    public void listNamespaces() throws Exception {
        assertEquals("namespaces=default\nnamespaces=kube-system", run("action=listnamespaces").get(0));
    }

    @Test
    public void getNamespace() throws Exception {
        // saved returns the status.json the task wrote at the top of its baselocation.
        assertEquals("{\"phase\":\"Active\"}", saved("action=getnamespace", "status.json"));
    }

    /**
     * Two tasks of key web in one run: one asks the API, the other answers from the cache; both
     * answer every line of the key.
     */
    private static void assertBothTasksAnswer(String task, String... lines) throws Exception {
        File base = tmp.newFolder();
        // Both task strings carry the same baselocation, so the second task finds what the first
        // stored there.
        for (String output : run(task + " baselocation=" + base, task + " baselocation=" + base)) {
            List<String> answered = Arrays.asList(output.split("\n"));
            // Sorting makes the check independent of line order, so the expected lines must be
            // passed already sorted.
            answered.sort(null);
            assertEquals(Arrays.asList(lines), answered);
        }
        // statistics.json under the key's folder is expected to count both tasks.
        assertTrue(read(new File(base, "web/statistics.json")).contains("\"count\":2"));
    }

    @Test
    public void listPodsAnswersEveryPodOfTheKeyAlsoFromTheCache() throws Exception {
        // The two expected lines are in sorted order, as assertBothTasksAnswer requires.
        assertBothTasksAnswer("action=listpods podKey=web",
                "podName=dep-web-a1b2c-x1y2z;podLabels=.;podID=pod-a1b2c-x1y2z",
                "podName=dep-web-d3e4f-q7w8e;podLabels=.;podID=pod-d3e4f-q7w8e");
    }

    @Test
    public void getPod() throws Exception {
        assertTrue(saved("action=getpod podname=dep-web-a1b2c-x1y2z",
                "meta.json").contains("\"uid\":\"pod-a1b2c-x1y2z\""));
    }

    @Test
    public void listContainersOfTheSavedPodStatus() throws Exception {
        File base = tmp.newFolder();
        // The first run saves the pod's status.json; the second points baselocation straight at
        // that file and lists its containers one per line.
        run("action=getpod podname=dep-web-a1b2c-x1y2z baselocation=" + base);
        assertEquals("dockerName=nginx;dockerID=nginx@sha256:aa11\ndockerName=busybox;dockerID=busybox@sha256:bb22",
                run("action=listcontainers baselocation=" + base + "/status.json").get(0));
    }

    @Test
    public void listNodes() throws Exception {
        File base = tmp.newFolder();
        // Besides answering, listnodes saves each node under a folder named after it.
        assertEquals("nodeName=node-1;nodeId=node-uid-1", run("action=listnodes baselocation=" + base).get(0));
        assertTrue(read(new File(base, "node-1/status.json")).contains("v1.30.0"));
    }

    @Test
    public void getNode() throws Exception {
        assertEquals("{\"podCIDR\":\"10.1.0.0/24\"}", saved("action=getnode nodename=node-1", "spec.json"));
    }

    @Test
    public void listReplicationAnswersEveryReplicaSetOfTheKeyAlsoFromTheCache() throws Exception {
        // Both sets are named web, so only the ids tell them apart.
        assertBothTasksAnswer("action=listreplication deploymentkey=web",
                "replicationName=web;replicationId=rs-0ld1s", "replicationName=web;replicationId=rs-a1b2c");
    }

    @Test
    public void getReplicationSavesTheScale() throws Exception {
        // The scale is saved in a folder named after the replication set.
        assertEquals("{\"replicas\":2}", saved("action=getreplication replicationname=dep-web-a1b2c",
                "dep-web-a1b2c/scale_spec.json"));
    }

    @Test
    public void listServices() throws Exception {
        File base = tmp.newFolder();
        // The labels value has no spaces, as run requires; the selector comes back in the same
        // form.
        assertEquals("serviceName=web;serviceSelector={app=web};serviceId=svc-web",
                run("action=listservices labels={app=web} baselocation=" + base).get(0));
        assertTrue(read(new File(base, "web/spec.json")).contains("10.96.0.20"));
    }

    @Test
    public void getService() throws Exception {
        assertTrue(saved("action=getservice servicename=web", "metadata.json").contains("svc-web"));
    }

    @Test
    public void listDeploymentsWritesTheSelector() throws Exception {
        // Compared character for character, including the separators and the empty parentheses
        // after DoesNotExist.
        assertEquals("deploymentName=dep-web;deploymentSelector=app in (web), tier In (front, edge), "
                + "canary DoesNotExist ();deploymentId=deploy-web",
                run("action=listdeployments servicekey=web baselocation=" + tmp.newFolder()).get(0));
    }

    @Test
    public void getDeployment() throws Exception {
        assertTrue(saved("action=getdeployment deploymentname=dep-web",
                "spec.json").contains("\"operator\":\"DoesNotExist\""));
    }

    @Test
    public void listConfigMaps() throws Exception {
        File base = tmp.newFolder();
        assertEquals("configMapName=web-config;configMapId=cm-web-config",
                run("action=listconfigmaps baselocation=" + base).get(0));
        // listconfigmaps also saves each map's binary data under a folder named after the map.
        assertEquals("{\"logo.txt\":\"hello logo\"}", read(new File(base, "web-config/binary_data.json")));
    }

    @Test
    public void getConfigMap() throws Exception {
        assertEquals("{\"nginx.conf\":\"worker_processes 1;\"}", saved("action=getconfigmap configmapname=web-config",
                "string_data.json"));
    }

    @Test
    public void listSecrets() throws Exception {
        File base = tmp.newFolder();
        assertEquals("secretName=web-secret;secretId=secret-web", run("action=listsecrets baselocation=" + base).get(0));
        assertEquals("{\"password\":\"s3cret-value\"}", read(new File(base, "web-secret/data.json")));
    }

    @Test
    public void getSecret() throws Exception {
        // Unlike getconfigmap, whose file sits at the top of baselocation, getsecret saves under a
        // folder named after the secret.
        assertEquals("{\"password\":\"s3cret-value\"}", saved("action=getsecret secretname=web-secret",
                "web-secret/data.json"));
    }

    /**
     * Builds a tar in memory from alternating names and contents; a byte[] is stored as it is and
     * anything else as its UTF-8 text. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException when the last content is read.
     */
    private static byte[] tar(Object... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Object content = namesAndContents[i + 1];
                byte[] data = content instanceof byte[] ? (byte[]) content
                        : content.toString().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry((String) namesAndContents[i]);
                // The size goes into the entry's header, so it is set before putArchiveEntry.
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        // Read only after the stream has closed, which writes the archive's end blocks.
        return bytes.toByteArray();
    }

    @Test
    public void containerUnpacksTheLayersIntoFs() throws Exception {
        File dir = tmp.newFolder();
        // A layer with a plain file and an entry named ../x whose path leads outside the unpack
        // folder.
        byte[] layer = tar("etc/hello.txt", "hi", "../x", "outside");
        // The manifest names c.json as config and l1/layer.tar as the one layer, and the image tar
        // holds that layer.
        Files.write(new File(dir, "image.tar").toPath(),
                tar("manifest.json", "[{\"Config\":\"c.json\",\"Layers\":[\"l1/layer.tar\"]}]", "l1/layer.tar", layer));
        // A successful container task writes empty output.
        assertEquals("", run("action=container tar-location=" + dir + "/image.tar").get(0));
        assertEquals("hi", read(new File(dir, "FS/etc/hello.txt")));
        // The ../x entry must not land beside FS, and the image tar and the extracted folder are
        // expected to be gone afterwards.
        assertFalse(new File(dir, "x").exists());
        assertFalse(new File(dir, "image.tar").exists());
        assertFalse(new File(dir, "extracted").exists());
    }

    @Test
    public void unrecognizedAction() throws Exception {
        assertEquals("Error=Unrecognized action", run("action=restart").get(0));
    }

    @Test
    public void harmlessMistakesAreAnswered() throws Exception {
        // Both outputs are written, so neither mistake stops the run.
        List<String> outputs = run("action=getpod podname=nope baselocation=" + tmp.newFolder(),
                "action=container tar-location=" + tmp.getRoot() + "/missing.tar");
        assertEquals("Error=Not Found", outputs.get(0));
        // endsWith allows text before the error line; the file is named without its folder.
        assertTrue(outputs.get(1).endsWith("Error=opening tar file missing.tar"));
    }
}
