/*
 * Runs each job of DataFerryClient against an in-process StubServer that setUp starts on a free
 * port. tearDown then shuts the client and the server down, so each test begins with empty record
 * maps and new pools. The helpers hold the shared checks: ok asserts a SUCCESS answer, sent
 * asserts that the value is the method name followed by the arguments the server received, and
 * crud drives one add, get, update, list and delete cycle through lambdas, so one routine serves
 * every record kind. The later tests build their own server or pool to cover four cases: nothing
 * listening, calls that time out, a restarted server behind a pooled stub, and a stub returned as
 * broken.
 */
package com.ralvalor.dataferry.thrift.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.dataferry.thrift.common.ReturnValues;
import com.ralvalor.dataferry.thrift.datatype.ResStr;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcClientInfo;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubPool;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubPoolConfig;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubTaskManagerAsyncFactory;
import com.ralvalor.dataferry.thrift.rpcstubpool.RpcStubTaskManagerFactory;
import com.ralvalor.dataferry.thrift.stub.TaskManagerStub;
import com.ralvalor.dataferry.thrift.stubserver.StubServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of DataFerryClient against the stand-in server, started afresh on a free port for every
 * test, then the pool and error rules the jobs rest on.
 */
public class DataFerryClientTest {

    /**
     * Passed as the second argument of every call. sent never compares it, because the argument
     * list the tests expect starts after it.
     */
    private static final String C = "test";

    /**
     * deadPooledStubIsNotHandedOutAgain replaces this with a new server on the same port, so
     * tearDown stops whichever server is current.
     */
    private StubServer server;
    /**
     * The port actually bound. Tests need it to restart a server at the same address and to build
     * a pool by hand.
     */
    private int port;
    private DataFerryClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server bind any free port, so runs do not collide; start reports the
        // port it got.
        server = new StubServer(0);
        port = server.start();
        client = new DataFerryClient("127.0.0.1", port);
        // Every test assumes init has returned true before its first call.
        assertTrue(client.init());
    }

    @After
    public void tearDown() throws Exception {
        // The client goes first and the server second. The server's stop waits for its thread to
        // end, so the next test's server starts with nothing left over.
        client.shutDown();
        server.stop();
    }

    /**
     * Covers add, update and list calls of any record kind, with each lambda fixing the other
     * arguments.
     */
    interface JsonCall {
        ResStr call(String json) throws Exception;
    }

    /**
     * Covers get and delete calls. The delete calls that want the id wrapped in JSON are adapted
     * with idJson inside the lambda.
     */
    interface IdCall {
        ResStr call(long id) throws Exception;
    }

    /**
     * Fails on null as well as on any code other than SUCCESS. A call whose connection failed
     * answers null (see callsWithNothingListeningAnswerNull), so ok catches it too. The answer is
     * returned so callers can read its value.
     */
    private static ResStr ok(ResStr res) {
        assertNotNull(res);
        assertEquals(ReturnValues.SUCCESS, res.res);
        return res;
    }

    private static void ok(ResStr res, String value) {
        assertEquals(value, ok(res).value);
    }

    /** A call that stands for work on other machines shows the arguments that reached the server. */
    private static void sent(ResStr res, String method, Object... args) {
        // Arrays.asList prints its elements in brackets. For example, sent(res, "startTask", 3L,
        // 4L, null) expects the value "startTask[3, 4, null]".
        ok(res, method + Arrays.asList(args));
    }

    /**
     * Adds two records, reads both back, updates the first, lists them, deletes the second and
     * finds it gone. Answers the first record's id.
     */
    private static long crud(JsonCall add, IdCall get, JsonCall update, IdCall del, JsonCall list) throws Exception {
        // The ids are used as parsed. The test only requires the two ids to differ, not any
        // starting value.
        long first = Long.parseLong(ok(add.call("{\"name\":\"a\"}")).value);
        long second = Long.parseLong(ok(add.call("{\"name\":\"b\"}")).value);
        assertTrue(second != first);
        ok(get.call(first), "{\"name\":\"a\"}");
        ok(get.call(second), "{\"name\":\"b\"}");
        // The id travels inside the JSON body. The following get must return exactly this string,
        // so an update replaces the whole stored text.
        String updated = "{\"id\":" + first + ",\"name\":\"a2\"}";
        ok(update.call(updated));
        ok(get.call(first), updated);
        // This demands add order, with the updated record keeping its place. It also demands that
        // no other record of the listed kinds exists, which holds because each test gets a new
        // server; getSyncObjList spans db and file objects alike.
        ok(list.call("{}"), "[" + updated + ",{\"name\":\"b\"}]");
        ok(del.call(second));
        // After the delete, get must answer NO_CONTENT rather than null or an error.
        assertEquals(ReturnValues.NO_CONTENT, get.call(second).res);
        // Returns the record that survives the cycle, so callers can use it as a policy or task
        // id.
        return first;
    }

    /**
     * For id 5 this gives {"id":5}, the form that the delete calls of tasks and the task-monitor
     * get take instead of a bare long.
     */
    private static String idJson(long id) {
        return "{\"id\":" + id + "}";
    }

    @Test
    public void connectBorrowAndShutDown() throws Exception {
        // Borrows a pooled stub directly and calls echo on it without going through the client's
        // wrappers.
        RpcClientInfo<TaskManagerStub.Client> ci = client.getTaskManagerServiceClient(1);
        assertNotNull(ci);
        assertEquals(ReturnValues.ECHO_SUCCESS, ci.getClient().echo(1, C, "OK", null).res);
        // Closes the lent stub's transport by hand instead of returning it, so shutDown must cope
        // with an outstanding stub that is already closed.
        ci.getTTransport().close();
        client.shutDown();
        // A second shutDown must not throw either; tearDown then calls it a third time.
        client.shutDown();
    }

    @Test
    public void healthCheck() {
        // Both echo calls answer ECHO_SUCCESS rather than SUCCESS and hand the text back
        // unchanged.
        ResStr echo = client.echo(1, C, "OK");
        assertEquals(ReturnValues.ECHO_SUCCESS, echo.res);
        assertEquals("OK", echo.value);
        ResStr echoTest = client.echoTest(2, C, "ping");
        assertEquals(ReturnValues.ECHO_SUCCESS, echoTest.res);
        assertEquals("ping", echoTest.value);
    }

    @Test
    public void dbSyncObjects() throws Exception {
        crud(json -> client.addDbSyncObj(1, C, json), id -> client.getDbSyncObj(1, C, id),
                json -> client.updateDbSyncObj(1, C, json), id -> client.delDbSyncObj(1, C, id),
                json -> client.getSyncObjList(1, C, json));
        sent(client.checkDbConn(2, C, "{\"url\":\"jdbc:x\"}"), "checkDbConn", "{\"url\":\"jdbc:x\"}", null);
        sent(client.getDictData(3, C, "dbType"), "getDictData", "dbType", null);
    }

    @Test
    public void fileSyncObjects() throws Exception {
        crud(json -> client.addFileSyncObj(1, C, json), id -> client.getFileSyncObj(1, C, id),
                json -> client.updateFileSyncObj(1, C, json), id -> client.delFileSyncObj(1, C, id),
                json -> client.getSyncObjList(1, C, json));
        sent(client.checkFileConn(2, C, "{\"path\":\"/in\"}"), "checkFileConn", "{\"path\":\"/in\"}", null);
    }

    @Test
    public void syncObjectCatalogue() {
        // The id values are parsed at once, so a failed add fails here with a parse error.
        long db = Long.parseLong(client.addDbSyncObj(1, C, "{\"name\":\"db\"}").value);
        long file = Long.parseLong(client.addFileSyncObj(1, C, "{\"name\":\"file\"}").value);
        // With a null filter both kinds are listed, db objects before file objects.
        ok(client.getSyncObjList(2, C, null), "[{\"name\":\"db\"},{\"name\":\"file\"}]");
        sent(client.getSyncObjName(3, C, 1), "getSyncObjName", 1, null);
        sent(client.getSyncObjStatus(4, C, db), "getSyncObjStatus", db, null);
        sent(client.checkSyncObjName(5, C, file, "file", 2L), "checkSyncObjName", file, "file", 2L, null);
        // The batch delete takes a JSON id array that spans both kinds, and it answers the count
        // removed, here 2.
        ok(client.batchDelSyncObj(6, C, "{\"ids\":[" + db + "," + file + "]}"), "2");
        ok(client.getSyncObjList(7, C, null), "[]");
    }

    @Test
    public void dbSyncPolicies() throws Exception {
        // kept is the updated first policy, which is still stored after the cycle.
        long kept = crud(json -> client.addDbSyncPolicy(1, C, json), id -> client.getDbSyncPolicy(1, C, id),
                json -> client.updateDbSyncPolicy(1, C, json), id -> client.delDbSyncPolicy(1, C, id),
                json -> client.getSyncPolicyList(1, C, json));
        String unused = "{\"name\":\"unused\"}";
        long other = Long.parseLong(client.addDbSyncPolicy(2, C, unused).value);
        // A task naming kept as its policyId marks kept as used, so only the second policy may be
        // listed as unused. The task's own answer is not checked.
        client.addTask(3, C, "{\"name\":\"t\",\"policyId\":" + kept + "}", null);
        ok(client.queryUnusedPolicyList(4, C, "{}", null), "[" + unused + "]");
        sent(client.checkRepeatPolicyName(5, C, "p", null), "checkRepeatPolicyName", "p", null);
        sent(client.checkDbPolicyStatus(6, C, kept, null), "checkDbPolicyStatus", kept, null);
        sent(client.ddlAction(7, C, "{\"sql\":\"ddl\"}"), "ddlAction", "{\"sql\":\"ddl\"}", null);
        sent(client.getDbTree(8, C, kept, null), "getDbTree", kept, null);
        sent(client.getContentByPath(9, C, "{\"path\":\"/a\"}"), "getContentByPath", "{\"path\":\"/a\"}", null);
        // Both remaining policies go in one batch, so the count is 2 and the list afterwards is
        // empty.
        ok(client.batchDelPolicy(10, C, "{\"ids\":[" + kept + "," + other + "]}"), "2");
        ok(client.getSyncPolicyList(11, C, null), "[]");
    }

    @Test
    public void fileSyncPolicies() throws Exception {
        crud(json -> client.addFileSyncPolicy(1, C, json), id -> client.getFileSyncPolicy(1, C, id),
                json -> client.updateFileSyncPolicy(1, C, json), id -> client.delFileSyncPolicy(1, C, id),
                json -> client.getSyncPolicyList(1, C, json));
        sent(client.getFileExtDict(2, C, "txt", null), "getFileExtDict", "txt", null);
    }

    @Test
    public void targetPreparationAndMetadata() {
        // The table list prints in order, so the expected value is createDbAndTable[4, front,
        // db-host, [t1, t2], null].
        sent(client.createDbAndTable(1, C, 4, "front", "db-host", Arrays.asList("t1", "t2")),
                "createDbAndTable", 4L, "front", "db-host", Arrays.asList("t1", "t2"), null);
        sent(client.dropTempDbOrDir(2, C, 4, 1), "dropTempDbOrDir", 4L, 1, null);
        sent(client.getSrcTableConstructSql(3, C, 1, "drv", "url", "u", "p", "t1"),
                "getSrcTableConstructSql", 1, "drv", "url", "u", "p", "t1", null);
        // The cast makes args a one-element array holding null. A bare null would pass a null
        // array, and Arrays.asList would throw a NullPointerException instead of giving
        // "getTransformFunction[null]".
        sent(client.getTransformFunction(4, C, null), "getTransformFunction", (Object) null);
        // No trailing null is expected here, unlike most calls: only the JSON follows the two
        // common arguments.
        sent(client.getDictionaryListByRemote(5, C, "{\"code\":1}"), "getDictionaryListByRemote", "{\"code\":1}");
    }

    @Test
    public void tasks() throws Exception {
        // getTask takes the bare id, while delTask takes it wrapped by idJson.
        long task = crud(json -> client.addTask(1, C, json, null), id -> client.getTask(1, C, id, null),
                json -> client.updateTask(1, C, json, null), id -> client.delTask(1, C, idJson(id), null),
                json -> client.getTaskList(1, C, json, null));
        sent(client.checkTaskName(2, C, task, "t", 1, null), "checkTaskName", task, "t", 1, null);
        sent(client.updateTaskStatus(3, C, "{\"status\":2}", null), "updateTaskStatus", "{\"status\":2}", null);
        sent(client.getTaskStatus(4, C, task, null), "getTaskStatus", task, null);
        sent(client.checkTaskLog(5, C, task, null), "checkTaskLog", task, null);
        sent(client.getTaskLog(6, C, "{}", null), "getTaskLog", "{}", null);
        sent(client.getTaskProcess(7, C, "{}", null), "getTaskProcess", "{}", null);
        sent(client.getTransfersq(8, C, "{}", null), "getTransfersq", "{}", null);
        sent(client.logAudit(9, C, task, 2, "done", null), "logAudit", task, 2, "done", null);
    }

    @Test
    public void taskControl() {
        sent(client.startTask(1, C, 3, 4), "startTask", 3L, 4L, null);
        sent(client.retryTask(2, C, 3, 4), "retryTask", 3L, 4L, null);
        sent(client.stopTask(3, C, 3, 4), "stopTask", 3L, 4L, null);
        sent(client.reStartTask(4, C, 3, 4), "reStartTask", 3L, 4L, null);
        // LinkedHashSet keeps t1 before t2, so the set prints the same way on both sides of the
        // comparison.
        LinkedHashSet<String> tables = new LinkedHashSet<>(Arrays.asList("t1", "t2"));
        sent(client.cleanDstTables(5, C, "drv", "url", "u", "p", tables), "cleanDstTables", "drv", "url", "u", "p", tables, null);
        sent(client.cleanRemoteOldcfg(6, C, 4, 1), "cleanRemoteOldcfg", 4L, 1, null);
        sent(client.restartService(7, C, "{\"safe\":1}"), "restartService", "{\"safe\":1}", null);
        sent(client.getSpace(8, C, "{}", null), "getSpace", "{}", null);
        sent(client.pushConfInfo(9, C, "{}", null), "pushConfInfo", "{}", null);
    }

    @Test
    public void blockingJobNotifications() throws Exception {
        // The string x passed last is absent from the expected value, so these three calls must
        // not forward it to the server.
        sent(client.notifyStartFilexJob(1, C, 3, 4, "x"), "notifyStartFilexJob", 3L, 4L, null);
        sent(client.notifyRetryFilexJob(2, C, 3, 4, "x"), "notifyRetryFilexJob", 3L, 4L, null);
        sent(client.notifyStopFilexJob(3, C, 3, 4, "x"), "notifyStopFilexJob", 3L, 4L, null);
        sent(client.notifyStartDataxJob(4, C, 3, 4), "notifyStartDataxJob", 3L, 4L, null);
        sent(client.notifyRetryDataxJob(5, C, 3, 4), "notifyRetryDataxJob", 3L, 4L, null);
        sent(client.notifyStopDataxJob(6, C, 3), "notifyStopDataxJob", 3L, null);
    }

    /** Keeps what the async call answered. */
    static class Result extends RpcStubTaskManagerAsyncFactory.AbstractAsyncCallback<ResStr> {
        /**
         * Stays null until onCompleted runs, and also when the call answered nothing.
         */
        ResStr value;

        @Override
        public void onCompleted(ResStr response) {
            value = response;
        }
    }

    /**
     * Thrift's TAsyncClientManager names its selector threads with this prefix. Comparing the sets
     * taken before and after shows which threads this client started.
     */
    private static Set<Thread> selectorThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("TAsyncClientManager#SelectorThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test(timeout = 20000)
    public void asyncJobNotifications() throws Exception {
        // Threads that already existed, such as those of other clients, are excluded from the
        // final check.
        Set<Thread> before = selectorThreads();
        Result start = new Result(), stop = new Result(), startDatax = new Result(), stopDatax = new Result();
        // The values are read right after these calls return, with no waiting. Each async call
        // must therefore have run its callback before returning.
        client.asyncNotifyStartFilexJob(1, C, 3, 4, "x", start);
        client.asyncNotifyStopFilexJob(2, C, 3, 4, "x", stop);
        client.asyncNotifyStartDataxJob(3, C, 3, 4, startDatax);
        client.asyncNotifyStopDataxJob(4, C, 3, stopDatax);
        sent(start.value, "notifyStartFilexJob", 3L, 4L, null);
        sent(stop.value, "notifyStopFilexJob", 3L, 4L, null);
        sent(startDatax.value, "notifyStartDataxJob", 3L, 4L, null);
        sent(stopDatax.value, "notifyStopDataxJob", 3L, null);
        // Shutting down stops the async stubs' selector threads.
        client.shutDown();
        // Only threads started during this test are joined, and each must end within 5 s of
        // shutDown.
        for (Thread thread : selectorThreads()) {
            if (!before.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void taskMonitor() {
        // The monitor is never added. The first update must store a record under the id it
        // carries, and the second must replace it, leaving done 20 for id 5.
        ok(client.updateTaskMonitor(1, C, "{\"id\":5,\"done\":10}", null));
        ok(client.updateTaskMonitor(2, C, "{\"id\":5,\"done\":20}", null));
        ok(client.updateTaskMonitor(3, C, "{\"id\":6,\"done\":1}", null));
        ok(client.getTaskMonitor(4, C, idJson(5), null), "{\"id\":5,\"done\":20}");
        ok(client.getTaskMonitor(5, C, idJson(6), null), "{\"id\":6,\"done\":1}");
    }

    @Test
    public void dbTasks() throws Exception {
        crud(json -> client.addDbTask(1, C, json, null), id -> client.getDbTask(1, C, id, null),
                json -> client.updateDbTask(1, C, json, null), id -> client.delDbTask(1, C, idJson(id), null),
                json -> client.getDbTaskList(1, C, json, null));
    }

    @Test
    public void clientTasks() throws Exception {
        // getClientTask takes an extra string argument, fixed here as "a".
        long task = crud(json -> client.addClientTask(1, C, json, null), id -> client.getClientTask(1, C, id, "a", null),
                json -> client.updateClientTask(1, C, json, null), id -> client.delClientTask(1, C, idJson(id), null),
                json -> client.getClientTaskList(1, C, json, null));
        // Replaces the first task's record with one carrying an sn. Only the lookup by sn
        // afterwards is checked.
        String bySn = "{\"id\":" + task + ",\"sn\":\"SN-7\"}";
        client.updateClientTask(2, C, bySn, null);
        ok(client.getClientTaskBySn(3, C, "SN-7", null), bySn);
        // An sn that no stored task holds gives NO_CONTENT.
        assertEquals(ReturnValues.NO_CONTENT, client.getClientTaskBySn(4, C, "SN-8", null).res);
    }

    @Test
    public void fileSyncTasks() throws Exception {
        crud(json -> client.addSyncFileTask(1, C, json, null), id -> client.getSyncFileTask(1, C, id, null),
                json -> client.updateSyncFileTask(1, C, json, null), id -> client.delSyncFileTask(1, C, idJson(id), null),
                json -> client.getFileTaskList(1, C, json, null));
    }

    /** Nothing listens: the calls answer null, and an async notification returns. */
    @Test(timeout = 20000)
    public void callsWithNothingListeningAnswerNull() throws Exception {
        // Binds a free port and releases it at once, so nothing listens there. The same port later
        // hosts a late server.
        int free;
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        DataFerryClient down = new DataFerryClient("127.0.0.1", free, 1000);
        // init must return true even with no server, so connecting is left to the calls.
        assertTrue(down.init());
        // Blocking calls answer null instead of throwing when the connection fails.
        assertNull(down.echo(1, C, "OK"));
        assertNull(down.getDbSyncObj(2, C, 1));
        assertNull(down.notifyStartFilexJob(3, C, 3, 4, null));
        Result result = new Result();
        down.asyncNotifyStartFilexJob(4, C, 3, 4, null, result);
        // The callback has already completed, with a null response, by the time the async call
        // returns.
        assertTrue(result.isCompleted());
        assertNull(result.value);
        // Once the server is up, the next async notification is delivered.
        StubServer late = new StubServer(free);
        late.start();
        Result again = new Result();
        // The same client now reaches the new server, so the earlier failure was not kept.
        down.asyncNotifyStartFilexJob(5, C, 3, 4, null, again);
        sent(again.value, "notifyStartFilexJob", 3L, 4L, null);
        down.shutDown();
        late.stop();
    }

    interface Call {
        ResStr call() throws Exception;
    }

    /**
     * Serves the task manager on the socket: echo answers at once, any other call after 500 ms.
     * Counts its open connections in open.
     */
    private static TServer slowTaskManager(TServerSocket socket, AtomicInteger open) throws Exception {
        // One dynamic proxy implements every Iface method, so the server needs no per-method code.
        TaskManagerStub.Iface handler = (TaskManagerStub.Iface) Proxy.newProxyInstance(TaskManagerStub.Iface.class.getClassLoader(),
                new Class<?>[] {TaskManagerStub.Iface.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("echo")) {
                        Thread.sleep(500);
                    }
                    // Whatever the method, the answer echoes the third argument as text, which is
                    // the value the calls below check against.
                    return new ResStr(ReturnValues.ECHO_SUCCESS, String.valueOf(args[2]));
                });
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // Registered under the same name StubServer uses for the task manager, so the client's
        // stubs reach it.
        processor.registerProcessor("syncTaskOperate", new TaskManagerStub.Processor<>(handler));
        // TThreadPoolServer serves each connection on its own worker thread. One sleeping call
        // therefore blocks only its own connection.
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor)
                .transportFactory(new TFramedTransport.Factory()));
        // Thrift calls createContext when a connection is accepted and deleteContext when it ends,
        // so open counts the connections the server still holds.
        server.setServerEventHandler(new TServerEventHandler() {
            public void preServe() {
            }

            public ServerContext createContext(TProtocol input, TProtocol output) {
                open.incrementAndGet();
                return null;
            }

            public void deleteContext(ServerContext context, TProtocol input, TProtocol output) {
                open.decrementAndGet();
            }

            public void processContext(ServerContext context, TTransport input, TTransport output) {
            }
        });
        Thread thread = new Thread(server::serve);
        thread.setDaemon(true);
        thread.start();
        // Waits until the server is serving, so the client's first connect cannot arrive before
        // the socket is accepting.
        while (!server.isServing()) {
            Thread.sleep(10);
        }
        return server;
    }

    /** A task call that times out closes its stub's connection at once, whether it answers null or throws. */
    @Test(timeout = 60000)
    public void stubWhoseCallFailedIsClosed() throws Exception {
        AtomicInteger open = new AtomicInteger();
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TServer slow = slowTaskManager(socket, open);
        // The limit of 200 against the server's 500 ms sleep makes each task call below fail
        // before its answer arrives.
        DataFerryClient impatient = new DataFerryClient("127.0.0.1", socket.getServerSocket().getLocalPort(), 200);
        assertTrue(impatient.init());
        List<Call> calls = Arrays.asList(() -> impatient.startTask(1, C, 3, 4), () -> impatient.retryTask(2, C, 3, 4),
                () -> impatient.stopTask(3, C, 3, 4), () -> impatient.reStartTask(4, C, 3, 4),
                () -> impatient.cleanDstTables(5, C, "drv", "url", "u", "p", new HashSet<String>()),
                () -> impatient.cleanRemoteOldcfg(6, C, 4, 1), () -> impatient.notifyStartFilexJob(7, C, 3, 4, null),
                () -> impatient.notifyRetryFilexJob(8, C, 3, 4, null), () -> impatient.notifyStopFilexJob(9, C, 3, 4, null),
                () -> impatient.notifyStartDataxJob(10, C, 3, 4), () -> impatient.notifyRetryDataxJob(11, C, 3, 4),
                () -> impatient.notifyStopDataxJob(12, C, 3));
        // Each call may answer null or throw TTransportException. The loop then waits up to 300 ×
        // 10 ms = 3 s for the server to see the connection end. A stub put back into the pool with
        // its connection open would leave open at 1 and fail the assertion.
        for (Call call : calls) {
            try {
                assertNull(call.call());
            } catch (TTransportException thrown) {
                // the notify* calls hand the failure on
            }
            for (int wait = 0; wait < 300 && open.get() > 0; wait++) {
                Thread.sleep(10);
            }
            assertEquals(0, open.get());
        }
        impatient.shutDown();
        slow.stop();
    }

    /** A pooled stub whose server went away is dropped on borrow, and a new one serves. */
    @Test
    public void deadPooledStubIsNotHandedOutAgain() throws Exception {
        // This echo leaves a connected stub idle in the pool.
        assertEquals("OK", client.echo(1, C, "OK").value);
        // Restarting on the same port cuts that stub's connection. The next echo passes only if
        // the dead stub is dropped and a new one connects.
        server.stop();
        server = new StubServer(port);
        server.start();
        assertEquals("again", client.echo(2, C, "again").value);
    }

    @Test
    public void brokenStubsLeaveThePool() throws Exception {
        RpcStubPool<RpcClientInfo<TaskManagerStub.Client>> pool = new RpcStubPool<>();
        assertTrue(pool.init(1, new RpcStubPoolConfig(), new RpcStubTaskManagerFactory("127.0.0.1", port, 3, 5000)));
        // A null stub is ignored rather than passed to the pool.
        pool.returnBrokenResource(1, null);
        RpcClientInfo<TaskManagerStub.Client> first = pool.getResource(2);
        // With one idle stub in the pool, the next borrow hands back this very object.
        pool.returnResource(2, first);
        assertSame(first, pool.getResource(3));
        // Invalidating destroys the stub, so the next borrow must build a new one, and the test
        // checks that the new one works.
        pool.returnBrokenResource(3, first);
        RpcClientInfo<TaskManagerStub.Client> second = pool.getResource(4);
        assertNotSame(first, second);
        assertEquals(ReturnValues.ECHO_SUCCESS, second.getClient().echo(4, C, "OK", null).res);
        // Closes the pool, since this test built its own outside the client.
        pool.destroy(5);
    }
}
