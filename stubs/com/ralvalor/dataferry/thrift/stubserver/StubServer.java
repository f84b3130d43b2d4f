package com.ralvalor.dataferry.thrift.stubserver;

import com.ralvalor.dataferry.thrift.common.ReturnValues;
import com.ralvalor.dataferry.thrift.datatype.ResStr;
import com.ralvalor.dataferry.thrift.stub.SyncObjectStub;
import com.ralvalor.dataferry.thrift.stub.SyncStrategyStub;
import com.ralvalor.dataferry.thrift.stub.TaskManagerStub;
import com.ralvalor.dataferry.thrift.stub.TaskMonitorStub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;

/**
 * Stand-in for the DataFerry server, which runs sync jobs on other machines and is not rebuilt
 * here. It serves the four services the client pools use, in threaded-selector mode (framed
 * transport, binary protocol, multiplexed names), on 127.0.0.1. Records live in memory, one map a
 * noun; every call that stands for work on other machines answers SUCCESS with what it received.
 */
public class StubServer implements InvocationHandler {

    // The nouns kept as records; a method named add/get/update/del + noun (+ List) works on them.
    private static final List<String> NOUNS = Arrays.asList("DbSyncObj", "FileSyncObj", "DbSyncPolicy",
            "FileSyncPolicy", "Task", "DbTask", "ClientTask", "SyncFileTask", "TaskMonitor");
    private static final Pattern CRUD = Pattern.compile("(add|get|update|del)(\\w+?)(List)?");
    private static final Pattern IDS = Pattern.compile("\"ids?\"\\s*:\\s*\\[?([\\d,\\s]*)");

    private final Map<String, Map<Long, String>> records = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(0);
    private final TNonblockingServerSocket socket;
    private final TServer server;
    private final Thread thread;

    public StubServer(int port) throws Exception {
        for (String noun : NOUNS) {
            records.put(noun, new TreeMap<Long, String>());
        }
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        processor.registerProcessor("syncObjectOperate", new SyncObjectStub.Processor<>(proxy(SyncObjectStub.Iface.class)));
        processor.registerProcessor("syncStrategyOperate", new SyncStrategyStub.Processor<>(proxy(SyncStrategyStub.Iface.class)));
        processor.registerProcessor("syncTaskOperate", new TaskManagerStub.Processor<>(proxy(TaskManagerStub.Iface.class)));
        processor.registerProcessor("taskMonitorOperate", new TaskMonitorStub.Processor<>(proxy(TaskMonitorStub.Iface.class)));
        socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", port));
        server = new TThreadedSelectorServer(new TThreadedSelectorServer.Args(socket).processor(processor));
        thread = new Thread(server::serve, "stub-server");
        thread.setDaemon(true);
    }

    private <T> T proxy(Class<T> iface) {
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, this));
    }

    /** Serves on a background thread; the port actually bound is returned (0 picks a free one). */
    public int start() throws InterruptedException {
        thread.start();
        while (!server.isServing()) {
            Thread.sleep(10);
        }
        return socket.getPort();
    }

    /** Stops serving and waits until the port and every connection are closed. */
    public void stop() throws InterruptedException {
        server.stop();
        thread.join();
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("echo") || name.equals("echoTest")) {
            return new ResStr(ReturnValues.ECHO_SUCCESS, (String) args[2]);
        }
        if (name.startsWith("batchDel")) {
            return remove(name.contains("Policy") ? "Policy" : "SyncObj", (String) args[2]);
        }
        if (name.equals("queryUnusedPolicyList")) {
            return unusedPolicies();
        }
        if (name.equals("getClientTaskBySn")) {
            return find("ClientTask", "sn", (String) args[2]);
        }
        Matcher m = CRUD.matcher(name);
        if (!m.matches() || kinds(m.group(2)).isEmpty()) {
            // Work done on other machines: show what reached the server.
            return new ResStr(ReturnValues.SUCCESS, name + Arrays.asList(args).subList(2, args.length));
        }
        String noun = m.group(2);
        if (m.group(3) != null) {
            return list(kinds(noun));
        }
        Map<Long, String> kind = records.get(noun);
        if (args[2] instanceof Long) {
            long id = (Long) args[2];
            if (!kind.containsKey(id)) {
                return new ResStr(ReturnValues.NO_CONTENT, null);
            }
            return new ResStr(ReturnValues.SUCCESS, m.group(1).equals("del") ? kind.remove(id) : kind.get(id));
        }
        String json = (String) args[2];
        if (json == null || json.trim().isEmpty()) {
            return new ResStr(ReturnValues.PARAMETER_ERROR, null);
        }
        if (m.group(1).equals("add")) {
            long id = nextId.incrementAndGet();
            kind.put(id, json);
            return new ResStr(ReturnValues.SUCCESS, String.valueOf(id));
        }
        if (m.group(1).equals("del")) {
            return remove(noun, json);
        }
        List<Long> ids = ids(json);
        // The task monitor has no add: its update stores the record under the id it carries.
        boolean upsert = noun.equals("TaskMonitor") && m.group(1).equals("update");
        if (ids.isEmpty() || !(upsert || kind.containsKey(ids.get(0)))) {
            return new ResStr(ReturnValues.NO_CONTENT, null);
        }
        if (m.group(1).equals("update")) {
            kind.put(ids.get(0), json);
        }
        return new ResStr(ReturnValues.SUCCESS, kind.get(ids.get(0)));
    }

    /** The record maps a noun names: itself, or every noun ending in it (SyncObj, SyncPolicy). */
    private List<Map<Long, String>> kinds(String noun) {
        List<Map<Long, String>> kinds = new ArrayList<>();
        for (String each : NOUNS) {
            if (each.equals(noun) || (!records.containsKey(noun) && each.endsWith(noun))) {
                kinds.add(records.get(each));
            }
        }
        return kinds;
    }

    private static List<Long> ids(String json) {
        List<Long> ids = new ArrayList<>();
        Matcher m = IDS.matcher(json == null ? "" : json);
        if (m.find()) {
            for (String id : m.group(1).split("[,\\s]+")) {
                if (!id.isEmpty()) {
                    ids.add(Long.valueOf(id));
                }
            }
        }
        return ids;
    }

    private ResStr remove(String noun, String json) {
        List<Long> ids = ids(json);
        if (ids.isEmpty()) {
            return new ResStr(ReturnValues.PARAMETER_ERROR, null);
        }
        int removed = 0;
        for (Map<Long, String> kind : kinds(noun)) {
            for (Long id : ids) {
                removed += kind.remove(id) == null ? 0 : 1;
            }
        }
        return new ResStr(removed == 0 ? ReturnValues.NO_CONTENT : ReturnValues.SUCCESS, String.valueOf(removed));
    }

    private ResStr list(List<Map<Long, String>> kinds) {
        List<String> all = new ArrayList<>();
        for (Map<Long, String> kind : kinds) {
            all.addAll(kind.values());
        }
        return new ResStr(ReturnValues.SUCCESS, "[" + String.join(",", all) + "]");
    }

    /** Policies that no stored task names in its "policyId". */
    private ResStr unusedPolicies() {
        List<String> unused = new ArrayList<>();
        for (Map<Long, String> policies : kinds("SyncPolicy")) {
            for (Map.Entry<Long, String> policy : policies.entrySet()) {
                if (find("Task", "policyId", String.valueOf(policy.getKey())).res != ReturnValues.SUCCESS) {
                    unused.add(policy.getValue());
                }
            }
        }
        return new ResStr(ReturnValues.SUCCESS, "[" + String.join(",", unused) + "]");
    }

    /** The first record of a noun whose field holds the value, as a string or a number. */
    private ResStr find(String noun, String field, String value) {
        Pattern p = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?" + Pattern.quote(String.valueOf(value)) + "[\",}\\s]");
        for (Map<Long, String> kind : kinds(noun)) {
            for (String json : kind.values()) {
                if (p.matcher(json).find()) {
                    return new ResStr(ReturnValues.SUCCESS, json);
                }
            }
        }
        return new ResStr(ReturnValues.NO_CONTENT, null);
    }

    public static void main(String[] args) throws Exception {
        int port = new StubServer(Integer.parseInt(args[0])).start();
        System.out.println("DataFerry stand-in server on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
