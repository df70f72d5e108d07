/*
 * Polls a task folder and collects Kubernetes objects on request: main loads settings, builds an
 * API client, then hands each task file's action to one collecting method. Those methods read
 * objects through the client, write their metadata, spec and status as JSON files under the task's
 * base location, and append key=value lines to a shared output buffer. Main writes that buffer to
 * the task's output file and clears it after each task. Static state links the calls: baseLocation
 * and COLLECTION_INTERVAL are set per task before dispatch, and the pod, replica set and
 * deployment listings keep grouped lines and per-action call times so repeats within a minimum
 * interval are answered from memory.
 */
package kubernetes;

import com.google.gson.Gson;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.ApiException;
import io.kubernetes.client.Configuration;
import io.kubernetes.client.apis.AppsV1Api;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.models.V1ConfigMap;
import io.kubernetes.client.models.V1ConfigMapList;
import io.kubernetes.client.models.V1Deployment;
import io.kubernetes.client.models.V1DeploymentList;
import io.kubernetes.client.models.V1LabelSelector;
import io.kubernetes.client.models.V1LabelSelectorRequirement;
import io.kubernetes.client.models.V1Namespace;
import io.kubernetes.client.models.V1NamespaceList;
import io.kubernetes.client.models.V1Node;
import io.kubernetes.client.models.V1NodeList;
import io.kubernetes.client.models.V1ObjectMeta;
import io.kubernetes.client.models.V1Pod;
import io.kubernetes.client.models.V1PodList;
import io.kubernetes.client.models.V1ReplicaSet;
import io.kubernetes.client.models.V1ReplicaSetList;
import io.kubernetes.client.models.V1Scale;
import io.kubernetes.client.models.V1Secret;
import io.kubernetes.client.models.V1SecretList;
import io.kubernetes.client.models.V1Service;
import io.kubernetes.client.models.V1ServiceList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okio.ByteString;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

import utils.CollectionUtils;
import utils.CommonProperties;
import utils.DateUnits;
import utils.EvolvenLogger;
import utils.FileUtils;
import utils.PatternFactory;
import utils.StringUtils;
import utils.json.JSONArray;
import utils.json.JSONObject;

public class KubernetesMain {
    /**
     * Separator placed between the parts of a nameSpaceObjects key. For example, namespace prod,
     * type pods and key web give prod;;EV;;pods;;EV;;web, so a namespace or key containing a plain
     * semicolon cannot collide with the part boundaries.
     */
    private static final String DELIMITER = ";;EV;;";
    /**
     * Minimum age in milliseconds a saved JSON file must reach before it is rewritten. With the
     * fallback of 0, any file modified before the current millisecond is rewritten. A task's
     * collection.interval setting replaces this value, and the new value stays in force for every
     * later task until another task changes it.
     */
    private static long COLLECTION_INTERVAL = CommonProperties.getLongProperty("collection.interval", 0l);
    /**
     * Both API handles stay null until authenticate succeeds, and every collecting method calls
     * through them; that is why main stops when the first authentication fails.
     */
    private static CoreV1Api api = null;
    private static AppsV1Api appsApi = null;
    /**
     * Root folder for JSON output. init fills it from properties, but each task then overwrites it
     * with its own baselocation setting, which is null when the task omits it.
     */
    private static String baseLocation = null;
    /**
     * Kept so that listDeployments and getDeployment can build their own AppsV1Api on the same
     * authenticated client.
     */
    private static ApiClient client = null;
    private static String baseUrl = null;
    private static String baseFolder = null;
    private static String outputFile = null;
    private static File taskFolder = null;
    /**
     * Holds the last label setting from a listservices task after labelSelector has stripped its
     * braces.
     */
    private static String labels = null;
    private static boolean debug = false;
    /**
     * Idle limit in milliseconds, with a fallback of 300000 (five minutes), measured from the end
     * of the most recent task that had an action.
     */
    private static long maxIdleTime = CommonProperties.getLongProperty("max.idle.time", 300000l);
    /**
     * Stays 0 until the first task with an action finishes, so the idle exit in main cannot fire
     * before any task has run.
     */
    private static long lastTaskTime = 0;
    /**
     * Counts tasks whose handling threw an exception out to main. It is never reset, so failures
     * add up over the whole run until the configured limit stops the loop.
     */
    private static long invalidatingFailureCount = 0;
    /**
     * Grouped response lines kept for answering repeat list requests. Pod and replica set keys
     * include a type segment (namespace, type, key), while deployment keys are only namespace and
     * key joined by DELIMITER.
     */
    private static Map<String, Set<String>> nameSpaceObjects = new HashMap<>();
    /**
     * Time of the last real API listing, keyed by action name. It is kept per action, not per
     * namespace or key, so a refresh in one namespace also counts as recent for any other
     * namespace that already has cached lines.
     */
    private static Map<String, Long> apiTime = new HashMap<>();

    public static void main(String[] args) throws IOException, ApiException {
        try {
            // A failure to build the default SSL context is ignored, and startup continues with
            // the JVM's existing default.
            setDefaultSSLContext();
        } catch (KeyManagementException | NoSuchAlgorithmException e1) {
        }

        if (!init()) {
            return;
        }
        // Authentication runs once before any task. Anything other than the exact reply OK ends
        // the program without touching the task folder.
        if (!StringUtils.equals("OK", authenticate())) {
            EvolvenLogger.error("Failed authenticating, aborting.");
            return;
        }
        boolean stop = false;
        // Pause between folder scans, with a fallback of 100 ms.
        long sleepInterval = CommonProperties.getLongProperty("sleep.interval", 100);
        while (!stop) {
            try {
                // listFiles returns null when the folder is not a readable directory. The
                // resulting exception is caught by the outer handler, logged, and the scan is
                // retried after the sleep. File order within one scan is not guaranteed.
                for (File taskFile : taskFolder.listFiles()) {
                    // read task settings
                    try {
                        Map<String, String> taskSettings = FileUtils.getTaskSettings(taskFile);
                        String action = taskSettings.get("action");
                        String namespace = taskSettings.get("namespace");
                        String collectionInterval = taskSettings.get("collection.interval");
                        // An unparsable interval is silently ignored, and the previous
                        // COLLECTION_INTERVAL stays in force.
                        if (!StringUtils.isEmpty(collectionInterval)) {
                            try {
                                COLLECTION_INTERVAL = Long.parseLong(collectionInterval);
                            } catch (Exception ex) {

                            }
                        }
                        // Both locations are replaced on every task, so a task that omits them
                        // leaves them null rather than inheriting the previous task's paths.
                        baseLocation = taskSettings.get("baselocation");
                        outputFile = taskSettings.get("output-location");

                        EvolvenLogger
                                .info("Starting collection of: " + action + " output is located: " + baseLocation
                                        + " system out can be found: " + outputFile);
                        if (action != null) {
                            // The previous refresh time is read before dispatch so the cached
                            // listings can decide whether to reuse their lines. It is null when
                            // that action has never reached the API.
                            Long lastApiCall = apiTime.get(action);
                            if (debug) {
                                System.out.println("action=" + action);
                            }
                            switch (action) {
                            case ("exit"):
                                stop = true;
                                writeResponse("OK");
                                break;
                            case ("authenticate"):
                                writeResponse(authenticate());
                                break;
                            case ("getnamespace"):
                                getNamespace(namespace);
                                break;
                            case ("listnamespaces"):
                                listNamespaces();
                                break;
                            // The cache lookup key must match the one listPods builds: namespace,
                            // pods, then the pod grouping key, all joined by DELIMITER.
                            case ("listpods"): {
                                String podKey = taskSettings.get("podKey");
                                Set<String> pods = nameSpaceObjects
                                        .get(namespace + DELIMITER + "pods" + DELIMITER + podKey);
                                listPods(namespace, pods, lastApiCall, podKey);
                                break;
                            }
                            case ("getpod"): {
                                String podName = taskSettings.get("podname");
                                getPod(namespace, podName);
                                break;
                            }
                            case ("listnodes"):
                                listNodes();
                                break;
                            // Mirrors listReplications' key layout with the replication segment;
                            // deploymentkey selects which grouped replica set lines are returned.
                            case ("listreplication"): {
                                String deploymentKey = taskSettings.get("deploymentkey");
                                Set<String> reps = nameSpaceObjects
                                        .get(namespace + DELIMITER + "replication" + DELIMITER + deploymentKey);
                                listReplications(namespace, reps, lastApiCall, deploymentKey);
                                break;
                            }
                            case ("getreplication"): {
                                String replicationName = taskSettings.get("replicationname");
                                getReplicationScale(namespace, replicationName);
                                break;
                            }
                            case ("getnode"): {
                                String nodeName = taskSettings.get("nodename");
                                getNode(nodeName);
                                break;
                            }
                            case ("listservices"):
                                labels = taskSettings.get("labels");
                                labels = labelSelector(labels);
                                listServices(namespace, labels);
                                break;
                            case ("listdeployments"): {
                                String serviceKey = taskSettings.get("servicekey");
                                // Deployment cache keys carry no type segment, matching the
                                // namespace plus DELIMITER plus key form that listDeployments
                                // stores.
                                Set<String> prevResp = nameSpaceObjects.get(namespace + DELIMITER + serviceKey);
                                listDeployments(namespace, prevResp, lastApiCall, serviceKey);
                                break;
                            }
                            case ("getservice"): {
                                String serviceName = taskSettings.get("servicename");
                                getService(namespace, serviceName);
                                break;
                            }
                            case ("getdeployment"): {
                                String name = taskSettings.get("deploymentname");
                                getDeployment(name, namespace);
                                break;
                            }
                            case ("listconfigmaps"):
                                listConfigMaps(namespace);
                                break;
                            case ("getconfigmap"): {
                                String configName = taskSettings.get("configmapname");
                                getConfigMap(namespace, configName);
                                break;
                            }
                            case ("listsecrets"):
                                listSecrets(namespace);
                                break;
                            case ("getsecret"): {
                                String secretName = taskSettings.get("secretname");
                                getSecret(namespace, secretName);
                                break;
                            }
                            case ("container"): {
                                String tarLocation = taskSettings.get("tar-location");
                                recreateEnv(tarLocation);
                                break;
                            }
                            case ("listcontainers"):
                                listContainers();
                                break;
                            default:
                                writeResponse("Error=Unrecognized action");
                                break;
                            }
                            // The idle clock is reset only for tasks that carry an action. A task
                            // file without one is still deleted but does not count as activity.
                            lastTaskTime = System.currentTimeMillis();
                        }
                    } catch (Exception ex) {
                        // Any exception that escapes a collecting method lands here and counts
                        // toward the failure limit checked after the scan.
                        EvolvenLogger.error("Could not complete task: " + taskFile.getName(), ex);
                        invalidatingFailureCount++;
                    }

                    // The buffer is written even when empty. In debug mode it is always empty,
                    // because writeResponse prints lines instead of buffering them.
                    if (!StringUtils.isEmpty(outputFile)) {
                        File parentDir = new File(outputFile).getAbsoluteFile().getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        FileUtils.writeToFile(outputFile, output.toString());
                    }
                    // The buffer is cleared after every task, including tasks without an output
                    // file, so lines never leak into the next task's output.
                    output = new StringBuilder();
                    // Deleting the task file after handling keeps the next scan from running it
                    // again, whether it succeeded or failed.
                    taskFile.delete();
                } // for all tasks
            } catch (Exception ex) {
                EvolvenLogger.error("Failed iterating on folder: " + taskFolder.getPath());
            }
            // For example, with maxIdleTime 300000 and the last task ending at T, a check at
            // T+300001 ends the loop.
            if ((lastTaskTime > 0) && (System.currentTimeMillis() - lastTaskTime) > maxIdleTime) {
                EvolvenLogger.error(
                        "No tasks in the past: " + DateUnits.getUnitsString(maxIdleTime) + " exiting..");
                break;
            }
            // The property named max.invalidating.failuers falls back to 5. Because the comparison
            // is strict, the loop ends after the sixth counted failure, not the fifth.
            if (CommonProperties.getLongProperty("max.invalidating.failuers", 5l) < invalidatingFailureCount) {
                EvolvenLogger.error(
                        "Failed invalidating token for " + invalidatingFailureCount + " exiting..");
                break;
            } else {
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {

                }
            }
        } // while (!stop) {...}
    }

    /**
     * Loads base location, task folder, API URL and debug flag from properties. It returns false
     * when the task folder does not exist or reading any property throws; other settings are not
     * checked here.
     */
    private static boolean init() {
        try {
            baseLocation = CommonProperties.getProperty("baselocation");
            taskFolder = new File(CommonProperties.getProperty("tasksfolder"));
            baseUrl = CommonProperties.getProperty("base-url");
            debug = CommonProperties.getBooleanProperty("debug", false);
            if (!taskFolder.exists()) {
                EvolvenLogger.error("task folder not exist.");
                return false;
            }
        } catch (Exception ex) {
            EvolvenLogger.error(ex);
            return false;
        }

        return true;
    }

    /**
     * Reads the scale subresource of the named replica set and writes its spec and status as
     * scale_spec.json and scale_status.json under baseLocation/name, each only when missing or
     * older than COLLECTION_INTERVAL. Failures are logged without a response line.
     */
    private static void getReplicationScale(String namespace, String name) {
        try {
            V1Scale replicationScale = appsApi.readNamespacedReplicaSetScale(name, namespace, null);
            File temp = new File(baseLocation + "/" + name + "/scale_spec.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/" + name + "/scale_spec",
                        ".json",
                        toJson(replicationScale.getSpec()));
            }
            temp = new File(baseLocation + "/" + name + "/scale_status.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/" + name + "/scale_status",
                        ".json",
                        toJson(replicationScale.getStatus()));
            }

        } catch (Exception ex) {
            EvolvenLogger.error("Failed listing replication.", ex);
        }
    }

    /**
     * Answers a listreplication task. It either replays cached lines or lists every replica set in
     * the namespace, groups them by a regex-derived key, saves each group's files and statistics,
     * and outputs only the lines of the group named by deploymentKey.
     */
    private static void listReplications(String namespace, Set<String> replicas, Long lastApiCall, String deploymentKey) {
        try {
            int counter = 0;
            // The object type selects the property list.replicaset.minimum.interval, whose
            // fallback is 600000 ms.
            if (useCache(replicas, lastApiCall, "replicaset")) {
                writeResponse(replicas);
                return;
            }
            V1ReplicaSetList replicationList = appsApi.listNamespacedReplicaSet(namespace, null, null, null, null,
                    null, null, null, null);
            // The call time is recorded right after the listing returns, before processing. Even
            // if processing later fails, requests within the interval will use whatever lines were
            // cached.
            apiTime.put("listreplication", System.currentTimeMillis());
            EvolvenLogger.info("Refreshing replicaSet list, last refresh was: "
                    + DateUnits.getUnitsString((System.currentTimeMillis() - (lastApiCall == null ? 0 : lastApiCall))));
            // The whole name must match. With the fallback pattern, dep-my-app-5d9f gives the key
            // my-app, because the greedy group stops only before the last hyphenated suffix; a
            // non-matching name stays its own key.
            Pattern p = PatternFactory.compile(
                    CommonProperties.getProperty("replica.key.regex", "dep-(.*)-[^-]+"), true,
                    false);
            Map<String, Map<String, Long>> replicasStats = new HashMap<>();
            for (V1ReplicaSet replication : replicationList.getItems()) {
                V1ObjectMeta meta = replication.getMetadata();
                String replicaName = meta.getName();
                String currentReplicaKey = replicaName;
                try {
                    Matcher m = p.matcher(replicaName);
                    if (m.matches()) {
                        currentReplicaKey = m.group(1);
                    } else {
                        EvolvenLogger.info("Replica set regex doesn't match: "
                                + p.pattern()
                                + " replica name:"
                                + replicaName);
                    }
                } catch (Exception ex) {
                    // do nothing..
                }
                Map<String, Long> podSt = replicasStats.get(currentReplicaKey);
                if (podSt == null) {
                    podSt = new HashMap<>();
                    replicasStats.put(currentReplicaKey, podSt);
                }
                String statusLine = "replicationName=" + currentReplicaKey + ";replicationId=" + meta.getUid();
                // podSt is empty only for the first replica set of a key in this listing, since
                // updateStats then adds a count. At that point the key's cached set is replaced,
                // which drops lines from the previous refresh, and that first item's files are
                // saved.
                if (podSt.size() == 0) {
                    nameSpaceObjects.put(namespace + DELIMITER + "replication" + DELIMITER + currentReplicaKey,
                            CollectionUtils.toSet(statusLine));
                    File temp = new File(baseLocation + "/" + currentReplicaKey + "/metadata.json");
                    if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                        saveToFile(
                                baseLocation + "/" + currentReplicaKey + "/metadata",
                                ".json",
                                toJson(meta));
                    }
                    temp = new File(baseLocation + "/" + currentReplicaKey + "/spec.json");
                    if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                        saveToFile(
                                baseLocation + "/" + currentReplicaKey + "/spec",
                                ".json",
                                toJson(replication.getSpec()));
                    }
                    temp = new File(baseLocation + "/" + currentReplicaKey + "/status.json");
                    if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                        saveToFile(
                                baseLocation + "/" + currentReplicaKey + "/status",
                                ".json",
                                toJson(replication.getStatus()));
                    }

                }
                // Only lines for the requested key go to the output. Lines for other keys are
                // cached for later listreplication tasks.
                if (StringUtils.equals(currentReplicaKey, deploymentKey)) {
                    writeResponse(statusLine);
                }
                updateStats(podSt, meta);
                // The first line of a group was already placed in its new set, and adding it again
                // has no effect because the collection is a set.
                nameSpaceObjects.get(namespace + DELIMITER + "replication" + DELIMITER + currentReplicaKey).add(statusLine);
                counter++;
            }
            // Statistics files are written only when at least one replica set was found; otherwise
            // the single reply is empty.
            if (counter == 0) {
                writeResponse("empty");
            } else {
                writeStats(replicasStats);
            }
            EvolvenLogger.info("Found: " + counter + " replication set");
        } catch (Exception ex) {
            EvolvenLogger.error("Failed listing replication.", ex);
        }
    }

    /**
     * Writes each group's counters as statistics.json in a folder named after the group key. For
     * example, a key web with two items gives count 2 plus latestCreationTime. There is no
     * freshness check, so the file is rewritten on every real refresh.
     */
    private static void writeStats(Map<String, Map<String, Long>> stats) {
        for (Map.Entry<String, Map<String, Long>> entry : stats.entrySet()) {
            String key = entry.getKey();
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Long> statEntry : entry.getValue().entrySet()) {
                json.put(statEntry.getKey(), statEntry.getValue());
            }
            saveToFile(
                    baseLocation + "/" + key + "/statistics",
                    ".json",
                    json.toString());
        }
    }

    /**
     * The cache is used only when lines exist for the key and the action was last listed less than
     * the per-type minimum interval ago. For example, a last call at T with the fallback 600000
     * gives cached lines until T+599999 and a fresh listing from T+600000.
     */
    private static boolean useCache(Set<String> cached, Long lastApiCall, String objectType) {
        if ((cached != null) && (lastApiCall != null)
                && (System.currentTimeMillis() < (lastApiCall
                        + CommonProperties.getLongProperty("list." + objectType + ".minimum.interval", 600000l)))) {
            return true;
        }
        return false;
    }

    /**
     * Lists all cluster nodes. For each node it saves metadata, spec and status under a folder
     * named after the node and outputs a nodeName/nodeId line, or empty when there are none.
     */
    private static void listNodes() throws ApiException {
        try {
            V1NodeList nodeList = api.listNode(null, null, null, null, null, null, null, null);
            int counter = 0;
            for (V1Node node : nodeList.getItems()) {
                V1ObjectMeta meta = node.getMetadata();
                String name = meta.getName();
                File temp = new File(baseLocation + "/" + name + "/metadata.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/metadata",
                            ".json",
                            toJson(meta));
                }
                temp = new File(baseLocation + "/" + name + "/spec.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/spec",
                            ".json",
                            toJson(node.getSpec()));
                }
                temp = new File(baseLocation + "/" + name + "/status.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/status",
                            ".json",
                            toJson(node.getStatus()));
                }

                writeResponse("nodeName=" + name + ";nodeId=" + meta.getUid());
                counter++;
            }

            if (counter == 0) {
                writeResponse("empty");
            }
            EvolvenLogger.info("Found: " + counter + " nodes");

        } catch (Exception ex) {
            EvolvenLogger.error("Failed listing nodes.", ex);
        }
    }

    /**
     * Saves one node's metadata, spec and status directly under baseLocation with no name
     * subfolder. Only ApiException is handled here; other exceptions reach main and count as task
     * failures.
     */
    private static void getNode(String name) {
        try {
            V1Node node = api.readNode(name, null, null, null);
            File temp = new File(baseLocation + "/metadata.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/metadata",
                        ".json",
                        toJson(node.getMetadata()));
            }
            temp = new File(baseLocation + "/spec.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/spec",
                        ".json",
                        toJson(node.getSpec()));
            }
            temp = new File(baseLocation + "/status.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/status",
                        ".json",
                        toJson(node.getStatus()));
            }

        } catch (ApiException e) {
            EvolvenLogger.error("Failed collection node data for: " + name, e);
            EvolvenLogger.error(e.getResponseBody());
            writeResponse("Error=" + e.getMessage());
        }
    }

    /**
     * Saves one namespace's metadata, spec and status directly under baseLocation. On an API
     * error, the server's response body itself becomes the response line.
     */
    private static void getNamespace(String name) {
        try {
            V1Namespace nameSpace = api.readNamespace(name, null, null, null);
            File temp = new File(baseLocation + "/metadata.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/metadata",
                        ".json",
                        toJson(nameSpace.getMetadata()));
            }
            temp = new File(baseLocation + "/spec.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/spec",
                        ".json",
                        toJson(nameSpace.getSpec()));
            }
            temp = new File(baseLocation + "/status.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/status",
                        ".json",
                        toJson(nameSpace.getStatus()));
            }
        } catch (Exception ex) {
            if (ex instanceof ApiException) {
                String response = ((ApiException) ex).getResponseBody();
                writeResponse(response);
                EvolvenLogger.error(response, ex);
            } else {
                EvolvenLogger.error("Failed listing name spaces", ex);
            }
        }
    }

    /**
     * Outputs one namespaces= line per namespace name. When the API call fails with an
     * ApiException, the server's response body is written as the reply.
     */
    private static void listNamespaces() throws ApiException {
        try {
            V1NamespaceList nsList = api.listNamespace(null, null, null, null, null, null, null, null);
            List<V1Namespace> items = nsList.getItems();
            int counter = 0;
            for (V1Namespace item : items) {
                writeResponse("namespaces=" + item.getMetadata().getName());
                counter++;
            }
            if (counter == 0) {
                writeResponse("Empty");
            }
            EvolvenLogger.info("Found: " + counter + " name spaces.");

        } catch (Exception e) {
            if (e instanceof ApiException) {
                String response = ((ApiException) e).getResponseBody();
                writeResponse(response);
                EvolvenLogger.error(response, e);
            } else {
                EvolvenLogger.error("Failed listing name spaces", e);
            }
        }
    }

    /**
     * Answers a listpods task the same way listReplications answers replica sets: cached lines
     * within the interval, otherwise a fresh listing grouped by a regex key with per-group files,
     * cache sets and statistics.
     */
    private static void listPods(String namespace, Set<String> pods, Long lastApiCall, String podKey) {
        try {
            if (useCache(pods, lastApiCall, "pods")) {
                writeResponse(pods);
                return;
            }
            EvolvenLogger.info("Refreshing pod list, last refresh was: "
                    + DateUnits.getUnitsString((System.currentTimeMillis() - (lastApiCall == null ? 0 : lastApiCall))));
            V1PodList podList = api.listNamespacedPod(namespace, null, null, null, null, null, null, null, null);
            apiTime.put("listpods", System.currentTimeMillis());
            List<V1Pod> items = podList.getItems();
            int counter = 0;
            // The fallback pattern strips the last two hyphenated segments after the dep- prefix.
            // For example, dep-web-5d9f7c-x2k4p gives web, and names that do not match keep their
            // full name as the key.
            Pattern p = PatternFactory.compile(
                    CommonProperties.getProperty("pod.key.regex", "dep-(.*)(-[^-]+-[^-]+)$"),
                    true,
                    false);
            Map<String, Map<String, Long>> podsStats = new HashMap<>();
            for (V1Pod item : items) {
                V1ObjectMeta meta = item.getMetadata();
                String podName = meta.getName();
                String currentPodKey = podName;
                Matcher m = p.matcher(podName);
                if (m.matches()) {
                    currentPodKey = m.group(1);
                }
                Map<String, Long> podSt = podsStats.get(currentPodKey);
                if (podSt == null) {
                    podSt = new HashMap<>();
                    podsStats.put(currentPodKey, podSt);
                }
                // podLabels is always the literal dot; labels are not read from the pod.
                String statusLine = "podName=" + meta.getName() + ";podLabels=.;podID=" + meta.getUid();
                if (podSt.size() == 0) {
                    nameSpaceObjects.put(namespace + DELIMITER + "pods" + DELIMITER + currentPodKey,
                            CollectionUtils.toSet(statusLine));
                    File temp = new File(baseLocation + "/" + currentPodKey + "/meta.json");
                    if ((!temp.exists())
                            || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                        saveToFile(
                                baseLocation + "/" + currentPodKey + "/meta",
                                ".json",
                                toJson(meta));
                    }
                    temp = new File(baseLocation + "/" + currentPodKey + "/spec.json");
                    if ((!temp.exists())
                            || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                        saveToFile(
                                baseLocation + "/" + currentPodKey + "/spec",
                                ".json",
                                toJson(item.getSpec()));
                    }
                    temp = new File(baseLocation + "/" + currentPodKey + "/status.json");
                    if ((!temp.exists())
                            || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                        saveToFile(
                                baseLocation + "/" + currentPodKey + "/status",
                                ".json",
                                toJson(item.getStatus()));
                    }
                }
                // Only pods of the requested key are written to the output; all pods are still
                // added to their group's cache.
                if (StringUtils.equals(podKey, currentPodKey)) {
                    writeResponse(statusLine);
                }
                updateStats(podSt, meta);
                nameSpaceObjects.get(namespace + DELIMITER + "pods" + DELIMITER + currentPodKey).add(statusLine);
                counter++;
            }
            if (counter == 0) {
                writeResponse("empty");
            } else {
                writeStats(podsStats);
            }
            EvolvenLogger.info("Total pods found: " + counter);
        } catch (Exception e) {
            // Unlike the replica set listing, a failure here also puts an Error= line in the
            // reply.
            writeResponse("Error=" + e.getMessage());
            EvolvenLogger.error("Failed listing pods", e);
        }
    }

    /**
     * Keeps two counters per group: count rises by one per item, and latestCreationTime keeps the
     * largest creation time in epoch milliseconds. For example, items created at 1000 and 3000
     * leave count 2 and latestCreationTime 3000. A missing timestamp is skipped, but the item is
     * still counted.
     */
    private static void updateStats(Map<String, Long> podSt, V1ObjectMeta meta) {
        Long count = podSt.get("count");
        if (count == null) {
            count = 0l;
        }
        podSt.put("count", ++count);
        Long creationTimeStamp = podSt.get("latestCreationTime");
        if (creationTimeStamp == null) {
            creationTimeStamp = 0l;
        }
        long creationTime;
        try {
            creationTime = meta.getCreationTimestamp().toDate().getTime();
            if (creationTimeStamp < creationTime) {
                podSt.put("latestCreationTime", creationTime);
            }
        } catch (Exception ex) {
            // do nothing..
        }
    }

    /**
     * Saves one pod's metadata, spec and status directly under baseLocation. Only ApiException is
     * turned into an Error= reply; other exceptions reach main.
     */
    private static void getPod(String namespace, String name) {
        try {
            EvolvenLogger
                    .info("Collecting data for pod: " + name + " in name space: " + namespace);
            V1Pod item = api.readNamespacedPod(name, namespace, null, null, null);
            File temp = new File(baseLocation + "/meta.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/meta",
                        ".json",
                        toJson(item.getMetadata()));
            }
            temp = new File(baseLocation + "/spec.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/spec",
                        ".json",
                        toJson(item.getSpec()));
            }
            temp = new File(baseLocation + "/status.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/status",
                        ".json",
                        toJson(item.getStatus()));
            }
            if (debug) {
                System.out.println("status=" + baseLocation + "/status.json");
                System.out.println("collection=" + baseLocation + "/collection.json");
                System.out.println("spec=" + baseLocation + "/spec.json");
                System.out.println("meta=" + baseLocation + "/meta.json");
            }

        } catch (ApiException e) {
            writeResponse("Error=" + e.getMessage());
            EvolvenLogger.error(e.getResponseBody(), e);
        }
    }

    /**
     * Builds a new ApiClient for baseUrl, applies TLS and credential settings, installs it as the
     * library default, and replaces both API handles. It returns OK, or Error= followed by the
     * exception message, so main and the authenticate task can report it as a reply.
     */
    private static String authenticate() {
        try {
            client = new ApiClient().setBasePath(baseUrl);
            client.setVerifyingSsl(CommonProperties.getBooleanProperty("verify.ssl", true));
            String clientCaCert = CommonProperties.getProperty("ca.cert", "");
            if (!StringUtils.isEmpty(clientCaCert)) {
                // The CA certificate property holds base64 text, which is decoded into the PEM or
                // DER bytes the client reads.
                client.setSslCaCert(new ByteArrayInputStream(Base64.decodeBase64(clientCaCert)));
            }
            String user = CommonProperties.getProperty("k8.user", "");
            String pass = CommonProperties.getProperty("k8.pass", "");
            // With decode.pass set, the stored password is base64 text and is decoded using the
            // platform default charset.
            if (CommonProperties.getBooleanProperty("decode.pass", false)) {
                pass = new String(Base64.decodeBase64(pass));
            }
            // An empty user leaves the client without credentials, so requests go out
            // unauthenticated.
            if (!StringUtils.isEmpty(user)) {
                // The user name token, in any case, means the password field holds a bearer token,
                // sent with the configured prefix (fallback Bearer).
                if (StringUtils.equalsIgnoreCase("token", user)) {
                    String prefix = CommonProperties.getProperty("authentication.prefix", "Bearer");
                    client.setApiKeyPrefix(prefix);
                    client.setApiKey(pass);
                } else {
                    // Basic credentials are user:pass in the configured charset (fallback
                    // ISO-8859-1), then base64. For example, u and p give u:p, which encodes to
                    // dTpw.
                    String usernameAndPassword = user + ":" + pass;
                    client.setApiKeyPrefix(CommonProperties.getProperty("authentication.prefix", "Basic"));
                    client.setApiKey(
                            ByteString.of(
                                    usernameAndPassword.getBytes(
                                            Charset.forName(CommonProperties.getProperty("charset", "ISO-8859-1"))))
                                    .base64());
                }
            }
            // Installing the client as the default means library code that builds APIs without an
            // explicit client uses these settings too.
            Configuration.setDefaultApiClient(client);
            api = new CoreV1Api(client);
            appsApi = new AppsV1Api(client);
            return "OK";
        } catch (Exception ex) {
            return "Error=" + ex.getMessage();
        }
    }

    /**
     * Lists the namespace's services, saving each one's metadata and spec under a folder named
     * after the service. It outputs one line per service with its selector map, or empty when
     * there are none.
     */
    private static void listServices(String namespace, String labels) {
        try {
            V1ServiceList services = api.listNamespacedService(namespace, null, null, null, null, null, null, null, null);
            int counter = 0;
            for (V1Service service : services.getItems()) {
                V1ObjectMeta meta = service.getMetadata();
                String name = meta.getName();
                File temp = new File(baseLocation + "/" + name + "/metadata.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/metadata",
                            ".json",
                            toJson(meta));
                }
                temp = new File(baseLocation + "/" + name + "/spec.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/spec",
                            ".json",
                            toJson(service.getSpec()));
                }
                // The selector is printed with the Map's own text form, such as {app=web}; a
                // missing selector prints null.
                Map<String, String> selector = service.getSpec().getSelector();
                writeResponse(
                        "serviceName=" + name + ";serviceSelector=" + (selector != null ? selector : "null")
                                + ";serviceId=" + meta.getUid());
                counter++;
            }
            EvolvenLogger.info("Found: " + counter + " services.");
            if (counter == 0) {
                writeResponse("empty");
            }
        } catch (Exception ex) {
            EvolvenLogger.error("Failed listing services in name space: " + namespace, ex);
        }
    }

    private static void getService(String namespace, String name) {
        try {
            V1Service service = api
                    .readNamespacedService(name, namespace, null, null, null);
            File temp = new File(baseLocation + "/metadata.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/metadata",
                        ".json",
                        toJson(service.getMetadata()));
            }
            temp = new File(baseLocation + "/spec.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/spec",
                        ".json",
                        toJson(service.getSpec()));
            }
        } catch (ApiException e) {
            EvolvenLogger.error("Failed getting service: " + name + " in name space: " + namespace, e);
            EvolvenLogger.error(e.getResponseBody());
            writeResponse("Error=" + e.getMessage());
        }
    }

    /**
     * Answers a listdeployments task. It replays cached lines within the interval, or lists the
     * namespace's deployments, saves their spec and metadata, caches one line per deployment under
     * its regex key, and outputs the lines whose key matches serviceKey.
     */
    private static void listDeployments(String namespace, Set<String> prevResp, Long lastApiTime,
            String serviceKey) {
        EvolvenLogger.info("Searching deployments for namespace: " + namespace);
        try {
            if (useCache(prevResp, lastApiTime, "deployments")) {
                writeResponse(prevResp);
                return;
            }
            AppsV1Api apiDeploy = new AppsV1Api(client);
            // With the fallback pattern, dep-web gives the key web; a name without the dep- prefix
            // stays its own key.
            Pattern p = PatternFactory
                    .compile(CommonProperties.getProperty("deployment.name.pattern", "dep-(.*)"), true, false);
            V1DeploymentList deployList = apiDeploy.listNamespacedDeployment(namespace,
                    null,
                    null, null, null, null, null, null, null);
            apiTime.put("listdeployments", System.currentTimeMillis());
            int counter = 0;
            for (V1Deployment deploy : deployList.getItems()) {
                V1ObjectMeta meta = deploy.getMetadata();
                String name = meta.getName();
                String deploymentKey = name;
                Matcher m = p.matcher(deploymentKey);
                if (m.matches()) {
                    deploymentKey = m.group(1);
                }

                // Files go under the full deployment name, not the derived key, so two names with
                // the same key still get separate folders.
                File temp = new File(baseLocation + "/" + name + "/spec.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/spec",
                            ".json",
                            toJson(deploy.getSpec()));
                }
                temp = new File(baseLocation + "/" + name + "/meta.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/meta",
                            ".json",
                            toJson(meta));
                }

                V1LabelSelector selector = deploy.getSpec().getSelector();
                String selectorStr = createLabel(selector);
                String responseLine = "deploymentName=" + name + ";deploymentSelector="
                        + selectorStr + ";deploymentId=" + meta.getUid();

                // Unlike the pod and replica set listings, this set is never cleared on refresh.
                // Lines accumulate across refreshes and only identical lines collapse.
                Set<String> deployments = nameSpaceObjects.get(namespace + DELIMITER + deploymentKey);
                if (deployments == null) {
                    deployments = new HashSet<String>();
                    nameSpaceObjects.put(namespace + DELIMITER + deploymentKey, deployments);
                }
                deployments.add(responseLine);
                // The key is compared ignoring case here, while the cache lookup in main uses the
                // exact key.
                if (StringUtils.equalsIgnoreCase(deploymentKey, serviceKey)) {
                    writeResponse(responseLine);
                }
                counter++;
            }
            if (counter == 0) {
                writeResponse("empty");
            }
            EvolvenLogger.info("Found: " + counter + " deployments.");
        } catch (Exception ex) {
            EvolvenLogger.error("Failed loading deployments", ex);
            writeResponse("ERROR=" + ex.getMessage());
        }
    }

    /**
     * Replays cached lines one by one; iteration order follows the set and is not the order of the
     * original listing.
     */
    private static void writeResponse(Set<String> prevResp) {
        for (String line : prevResp) {
            writeResponse(line);
        }

    }

    /**
     * Response buffer shared by all collecting methods. main writes it to the task's output file
     * and replaces it after every task.
     */
    private static StringBuilder output = new StringBuilder();
    private static boolean defaultSSLContextSet;

    /**
     * In debug mode lines go to standard output and never reach the buffer. Otherwise lines are
     * joined by newlines, with no trailing newline.
     */
    private static void writeResponse(String line) {
        if (debug) {
            System.out.println(line);
        } else {
            try {
                if (output.length() > 0) {
                    output.append("\n");
                }
                output.append(line);
            } catch (Exception ex) {
                EvolvenLogger.error(ex);
            }
        }
    }

    /**
     * Renders a label selector as text: matchLabels become key in (value), and each match
     * expression becomes key operator (values), with all parts joined by commas. For example,
     * app=web plus tier In [a, b] gives app in (web), tier In (a, b).
     */
    private static String createLabel(V1LabelSelector select) {
        String res = "";

        Map<String, String> matchLabels = select.getMatchLabels();
        Iterator<Map.Entry<String, String>> it = matchLabels != null
                ? matchLabels.entrySet().iterator()
                : new HashMap<String, String>().entrySet().iterator();
        List<V1LabelSelectorRequirement> exps = select.getMatchExpressions();
        while (it.hasNext()) {
            Map.Entry<String, String> current = it.next();
            res += current.getKey() + " in (" + current.getValue() + ")";
            // A comma follows the last matchLabels entry only when match expressions come after
            // it, so the joined text has no trailing separator.
            if (it.hasNext() || (exps != null && exps.size() > 0)) {
                res += ", ";
            }
        }

        if (exps != null) {
            for (int i = 0; i < exps.size(); i++) {
                V1LabelSelectorRequirement currExp = exps.get(i);
                res += currExp.getKey() + " " + currExp.getOperator() + " (";
                List<String> vals = currExp.getValues();
                // Exists / DoesNotExist requirements carry no values
                if (vals != null) {
                    for (int j = 0; j < vals.size(); j++) {
                        res += vals.get(j);
                        if (j < vals.size() - 1) {
                            res += ", ";
                        }
                    }
                }
                res += ")";
                if (i < exps.size() - 1) {
                    res += ", ";
                }
            }
        }
        return res;
    }

    /**
     * Saves one deployment's spec and metadata directly under baseLocation, using a new AppsV1Api
     * built on the current client.
     */
    private static void getDeployment(String name, String namespace) {
        AppsV1Api apiDeploy = new AppsV1Api(client);
        try {
            EvolvenLogger
                    .info("Getting configuration for deployment: " + name + " in name space: " + namespace);
            V1Deployment deploy = apiDeploy.readNamespacedDeployment(name, namespace, null, null, null);
            File deployFile = new File(baseLocation + "/spec.json");
            if ((!deployFile.exists()) || ((System.currentTimeMillis() - deployFile.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/spec",
                        ".json",
                        toJson(deploy.getSpec()));
            }
            deployFile = new File(baseLocation + "/meta.json");
            if ((!deployFile.exists()) || ((System.currentTimeMillis() - deployFile.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/meta",
                        ".json",
                        toJson(deploy.getMetadata()));
            }

        } catch (ApiException e) {
            EvolvenLogger.error(e.getResponseBody(), e);
            writeResponse("Error=" + e.getMessage());
        }
    }

    /**
     * Removes every curly brace, so a selector in Map text form such as {app=web} becomes app=web.
     */
    private static String labelSelector(String labels) {
        labels = StringUtils.replace(labels, "{", "");
        labels = StringUtils.replace(labels, "}", "");
        return labels;
    }

    /**
     * Lists the namespace's config maps. For each one it saves binary data, metadata and string
     * data under a folder named after it, then outputs a configMapName/configMapId line.
     */
    private static void listConfigMaps(String nameSpace) {
        try {
            V1ConfigMapList configMapList = api.listNamespacedConfigMap(nameSpace, "true", null, null, null, null, null,
                    null, null);
            int counter = 0;
            for (V1ConfigMap configMap : configMapList.getItems()) {
                V1ObjectMeta meta = configMap.getMetadata();
                String name = meta.getName();
                File temp = new File(
                        baseLocation + "/" + name + "/data.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    // Binary values are turned into text with the platform default charset before
                    // JSON encoding. A config map without binary data writes no binary_data file.
                    Map<String, byte[]> data = configMap.getBinaryData();
                    if (data != null) {
                        Map<String, String> convertedData = new HashMap<>();
                        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
                            convertedData.put(entry.getKey(), new String(entry.getValue()));
                        }
                        saveToFile(
                                baseLocation + "/" + name + "/binary_data",
                                ".json",
                                toJson(convertedData));
                    }
                }
                temp = new File(
                        baseLocation + "/" + name + "/meta.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/meta",
                            ".json",
                            toJson(meta));
                }
                temp = new File(
                        baseLocation + "/" + name + "/string_data.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/string_data",
                            ".json",
                            toJson(configMap.getData()));
                }
                writeResponse("configMapName=" + name + ";configMapId=" + meta.getUid());
                counter++;
            }
            if (counter == 0) {
                writeResponse("empty");
            }
            EvolvenLogger.info("Found: " + counter + " config maps in name space: " + nameSpace);
        } catch (ApiException e) {
            // API failures are only logged here; the reply gets no error line.
            EvolvenLogger.error("Failed listing config maps", e);
            EvolvenLogger.error(e.getResponseBody());
        }
    }

    /**
     * Fetches one config map. Its freshness check for binary data looks at data.json in a
     * subfolder named after the config map, while binary_data.json, meta.json and string_data.json
     * are written directly under baseLocation.
     */
    private static void getConfigMap(String nameSpace, String name) {
        try {

            V1ConfigMap configMap = api.readNamespacedConfigMap(name, nameSpace, null, null, null);
            File temp = new File(
                    baseLocation + "/" + configMap.getMetadata().getName() + "/data.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                Map<String, byte[]> data = configMap.getBinaryData();
                if (data != null) {
                    Map<String, String> convertedData = new HashMap<>();
                    for (Map.Entry<String, byte[]> entry : data.entrySet()) {
                        convertedData.put(entry.getKey(), new String(entry.getValue()));
                    }
                    saveToFile(
                            baseLocation + "/binary_data",
                            ".json",
                            toJson(convertedData));
                }
            }
            temp = new File(
                    baseLocation + "/meta.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/meta",
                        ".json",
                        toJson(configMap.getMetadata()));
            }
            temp = new File(
                    baseLocation + "/string_data.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/string_data",
                        ".json",
                        toJson(configMap.getData()));
            }

        } catch (ApiException e) {
            EvolvenLogger.error("Failed getting config map: " + name + " in name space: " + nameSpace, e);
            EvolvenLogger.error(e.getResponseBody());
            writeResponse("Error=" + e.getMessage());
        }
    }

    /**
     * Lists the namespace's secrets, saving each one's data values as text plus its metadata under
     * a folder named after it. It outputs a secretName/secretId line per secret, or empty when
     * there are none.
     */
    private static void listSecrets(String nameSpace) {
        try {
            V1SecretList secretList = api
                    .listNamespacedSecret(nameSpace, null, null, null, null, null, null, null, null);
            int counter = 0;
            for (V1Secret secret : secretList.getItems()) {
                V1ObjectMeta meta = secret.getMetadata();
                String name = meta.getName();
                File temp = new File(baseLocation + "/" + name + "/data.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    // The client delivers secret values as bytes; they are turned into text with
                    // the platform default charset before saving.
                    Map<String, byte[]> data = secret.getData();
                    if (data != null) {
                        Map<String, String> convertedData = new HashMap<>();
                        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
                            convertedData.put(entry.getKey(), new String(entry.getValue()));
                        }
                        saveToFile(
                                baseLocation + "/" + name + "/data",
                                ".json",
                                toJson(convertedData));
                    }
                }
                temp = new File(
                        baseLocation + "/" + name + "/meta.json");
                if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                    saveToFile(
                            baseLocation + "/" + name + "/meta",
                            ".json",
                            toJson(secret.getMetadata()));
                }
                writeResponse("secretName=" + name + ";secretId=" + meta.getUid());
                counter++;
            }
            if (counter == 0) {
                writeResponse("empty");
            }
        } catch (ApiException e) {
            EvolvenLogger.error("Failed getting secrets", e);
            EvolvenLogger.error(e.getResponseBody());
        }
    }

    /**
     * Fetches one secret and saves its data and metadata under baseLocation/name. Any exception
     * becomes an Error= reply.
     */
    private static void getSecret(String nameSpace, String name) {
        try {
            EvolvenLogger.info("Fetching secret: " + name);
            V1Secret secret = api.readNamespacedSecret(name, nameSpace, null, null, null);
            File temp = new File(
                    baseLocation + "/" + secret.getMetadata().getName() + "/data.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                Map<String, byte[]> data = secret.getData();
                if (data != null) {
                    Map<String, String> convertedData = new HashMap<>();
                    for (Map.Entry<String, byte[]> entry : data.entrySet()) {
                        convertedData.put(entry.getKey(), new String(entry.getValue()));
                    }
                    saveToFile(
                            baseLocation + "/" + secret.getMetadata().getName() + "/data",
                            ".json",
                            toJson(convertedData));
                }
            }
            temp = new File(
                    baseLocation + "/" + secret.getMetadata().getName() +
                            "/meta.json");
            if ((!temp.exists()) || ((System.currentTimeMillis() - temp.lastModified()) > COLLECTION_INTERVAL)) {
                saveToFile(
                        baseLocation + "/" + secret.getMetadata().getName() + "/meta",
                        ".json",
                        toJson(secret.getMetadata()));
            }

        } catch (Exception e) {
            EvolvenLogger.error("Failed fetching secret", e);
            writeResponse("Error=" + e.getMessage());
        }
    }

    /**
     * Here baseLocation names a JSON file rather than a folder, one whose top level has a
     * containerStatuses array such as a saved pod status. The method outputs one
     * dockerName/dockerID line per container.
     */
    private static void listContainers() {
        try {
            String podStatus = FileUtils.getFileContent(baseLocation);
            JSONArray containers = new JSONObject(podStatus).getJSONArray("containerStatuses");
            int counter = 0;
            for (int i = 0; i < containers.length(); i++) {
                String dockerId = containers.getJSONObject(i).optString("imageID");
                dockerId = StringUtils.replace(dockerId, "docker-pullable://", "");
                String dockerName = containers.getJSONObject(i).optString("image");
                dockerName = StringUtils.subString(dockerName, ':');
                writeResponse("dockerName=" + dockerName + ";dockerID=" + dockerId);
                counter++;
            }
            if (counter == 0) {
                writeResponse("empty");
            }
            EvolvenLogger.info("Found: " + counter + " dockers.");
        } catch (IOException e) {
            // Only IOException is handled here; JSON parsing errors reach main and count as task
            // failures.
            EvolvenLogger.error("Failed listing dockers", e);
        }
    }

    /**
     * Serializes with Gson's default settings, so null fields are omitted. It returns null when
     * serialization throws.
     */
    private static String toJson(Object obj) {
        try {
            Gson gson = new Gson();
            return gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first write is attempted without preparing folders. Only when it fails are the parent
     * folders created and the write retried. For example, /base/web/spec with .json creates
     * /base/web; a second failure adds a Failed saving= line to the reply.
     */
    private static void saveToFile(String fileLocation, String ext, String content) {
        boolean created = FileUtils.writeToFile(fileLocation + ext, content);

        if (!created) {
            File tmp = new File(fileLocation).getParentFile();
            tmp.mkdirs();
            created = FileUtils.writeToFile(fileLocation + ext, content);
            if (!created) {
                writeResponse("Failed saving=" + fileLocation);
            }
        }
    }

    /**
     * Rebuilds a container file system from an image tarball. The tarball is unpacked into an
     * extracted folder beside it, and each layer listed in manifest.json is then unpacked, in
     * order, into a sibling FS folder, so later layers overwrite files from earlier ones.
     */
    private static void recreateEnv(String tarBallLoc) {
        File inputFile = new File(tarBallLoc);
        // Both working folders sit next to the tarball. For example, /data/img.tar leads to
        // /data/extracted and /data/FS.
        baseFolder = inputFile.getParent();
        String outputFolder = baseFolder + "/" + "extracted";
        if (unTarFile(inputFile, outputFolder)) {
            try {
                String content = FileUtils.getFileContent(outputFolder + "/manifest.json");
                // The manifest is a JSON array; the outer brackets are cut off so its single
                // element can be parsed as an object.
                if (content.startsWith("[")) {
                    content = content.substring(1, content.length() - 1);
                }
                JSONObject repo = new JSONObject(content);

                JSONArray arr = repo.getArr("Layers");
                String destFile = baseFolder + "/" + "FS";
                for (int i = 0; i < arr.length(); i++) {
                    File tarFile = new File(baseFolder + "/extracted/" + arr.getString(i));
                    // The result of each layer extraction is not checked, so one failed layer does
                    // not stop the remaining layers.
                    unTarFile(tarFile, destFile);
                }

            } catch (IOException ex) {
                writeResponse("recreateEnv=IO exception " + ex.getMessage());
                EvolvenLogger.error("Failed rebuilding layers for: " + tarBallLoc, ex);
            }
            // Cleanup runs even after a layer error: by default both the tarball and the extracted
            // folder are removed, which is controlled by delete and delete-extracted.
            if (CommonProperties.getBooleanProperty("delete", true)) {
                inputFile.delete();
            }
            if (CommonProperties.getBooleanProperty("delete-extracted", true)) {
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(new File(outputFolder));
                } catch (Exception ex) {
                    // do nothing, not important
                }
            }
        } else {
            writeResponse("Error=opening tar file " + inputFile.getName());
        }

    }

    /**
     * Unpacks every entry of a tar file under destFile, creating folders as needed. It returns
     * false, after adding an error line to the reply, when opening or reading the archive fails.
     */
    private static boolean unTarFile(File tarFile, String destFile) {
        TarArchiveInputStream tis = null;
        try {
            EvolvenLogger
                    .info("Extracting tar: " + tarFile.getAbsolutePath() + " to: " + destFile);
            FileInputStream fis = new FileInputStream(tarFile);
            tis = new TarArchiveInputStream(fis);
            TarArchiveEntry tarEntry = null;
            // The trailing separator makes the prefix test exact; without it, a path such as
            // /data/FS2 would pass a check against /data/FS.
            String destRoot = new File(destFile).getCanonicalPath() + File.separator;

            while ((tarEntry = tis.getNextTarEntry()) != null) {
                File outputFile = new File(destFile + "/" + tarEntry.getName());
                // skip entries that would be written outside the target folder
                if (!outputFile.getCanonicalPath().startsWith(destRoot)) {
                    continue;
                }

                if (tarEntry.isDirectory()) {
                    if (!outputFile.exists()) {
                        outputFile.mkdirs();
                    }
                } else {
                    // Parent folders are created for each file, because archives may list files
                    // without listing their folders first.
                    outputFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        // The tar stream returns data only up to the end of the current entry, so
                        // this copies exactly one file's contents.
                        IOUtils.copy(tis, fos);
                    }
                }
            }
            // Closing the tar stream also closes the file stream wrapped inside it.
            tis.close();
        } catch (IOException ex) {
            IOUtils.closeQuietly(tis);
            writeResponse("Error message=" + ex.getMessage());
            EvolvenLogger.error("Failed extracting tar", ex);
            return false;
        }
        return true;
    }

    /**
     * Installs a new TLS context as the JVM default and as the default socket factory for
     * HttpsURLConnection. The flag makes repeat calls do nothing, and it is set only after both
     * steps succeed.
     */
    public static void setDefaultSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        if (defaultSSLContextSet) {
            return;
        }
        // Use the platform's default trust managers for certificate chain validation
        SSLContext sc = SSLContext.getInstance("SSL");
        // Passing null key and trust managers makes the context use the JVM's default managers;
        // the SecureRandom supplies its randomness.
        sc.init(null, null, new SecureRandom());
        SSLContext.setDefault(sc);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        // The platform's default host name verifier stays in place
        defaultSSLContextSet = true;
    }
}
