/*
 * Runs real jobs through a poller that is started once: the server and binaryThreadInit start only
 * on the first @Before. The static queues and semaphores link the test thread to the four
 * callbacks. Each job follows one pattern: take an idle permit to show the poller finished its
 * last round, queue the job, notify, and wait for its result in successes or errors. Every test
 * must therefore leave the poller idle when it ends.
 */
package com.wellato.binary.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/**
 * Jobs 1 to 7 from DownloadUtil.binaryThreadInit to the sync-server stand-in. The four Functions
 * play the app's JS; the poller and its callbacks live for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class PollerJobsTest {
    static SyncServer server;
    static final Queue<LuaTable> queued = new ConcurrentLinkedQueue<LuaTable>();
    static final BlockingQueue<Map<?, ?>> successes = new LinkedBlockingQueue<Map<?, ?>>();
    static final BlockingQueue<Map<?, ?>> errors = new LinkedBlockingQueue<Map<?, ?>>();
    /** A permit each time prepareJobs found nothing queued: the poller then waits for getJobs. */
    static final Semaphore idle = new Semaphore(0);
    /**
     * Gets a permit each time getJobs found nothing queued, so a test can tell that the poller
     * asked for jobs.
     */
    static final Semaphore gaveNothing = new Semaphore(0);
    /** What getJobs gives when nothing is queued: null, or a table of null. */
    static volatile Object[] nothing = null;

    static final Function prepareJobs = args -> {
        if (queued.isEmpty()) {
            idle.release();
        } else {
            PollingUtility.notifyToProcessJobs();
        }
        return null;
    };
    static final Function getJobs = args -> {
        LuaTable jobs = takeAll(queued);
        if (jobs.size() == 0) {
            gaveNothing.release();
            return nothing;
        }
        return new Object[] { jobs };
    };
    static final Function success = args -> {
        successes.add((Map<?, ?>) args[0]);
        return null;
    };
    static final Function error = args -> {
        errors.add((Map<?, ?>) args[0]);
        return null;
    };

    @Before
    public void startApp() throws Exception {
        Robolectric.buildActivity(KonyMain.class).setup();
        BlobStoreUtil.createBlobsDir();
        // Guarded so that later tests reuse the first test's server and poller instead of starting
        // another.
        if (server == null) {
            server = new SyncServer(0);
            DownloadUtil.binaryThreadInit(prepareJobs, getJobs, success, error);
        }
    }

    /** The queued jobs as the one table that getJobs hands over, its list holding each job. */
    static LuaTable takeAll(Queue<LuaTable> queued) {
        LuaTable jobs = new LuaTable();
        for (LuaTable job; (job = queued.poll()) != null;) {
            jobs.list.add(job);
        }
        return jobs;
    }

    static LuaTable table(Object... keysAndValues) {
        LuaTable table = new LuaTable();
        // Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException
        // at the last key, and a null key or value throws from Hashtable.put.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            table.map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return table;
    }

    /** A job table as the app's JS builds it: numbers as Double, requestType as Boolean. */
    static LuaTable job(String url, double blobid, double requestState, boolean download, LuaTable row) {
        LuaTable syncobjects = new LuaTable();
        syncobjects.list.add(row);
        return table("url", url, "blobid", blobid, "blobname", "img", "requestState", requestState,
                "requestType", download, "networktimeout", 10000.0, "httpheaders", table("X-App", "test"),
                "params", table("data", table("d", table("syncobjects", syncobjects)), "appid", "test"));
    }

    /** Hands one job to an idle poller, as the app's JS does, and waits for its callback. */
    static Map<?, ?> run(LuaTable job, BlockingQueue<Map<?, ?>> expected) throws InterruptedException {
        // Fails after 10 seconds instead of hanging if the poller never went idle after its
        // previous job.
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));
        queued.add(job);
        // The job is queued before the notify so that the getJobs call it causes finds the job.
        PollingUtility.notifyToProcessJobs();
        // Only the given queue is watched: a result that lands in the other queue leaves this null
        // and fails the assertion.
        Map<?, ?> result = expected.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    static Map<?, ?> upload(String id, String base64) throws InterruptedException {
        String filePath = BlobStoreUtil.saveBase64File("upload_" + id, base64);
        return run(job(server.getBaseUrl() + "/upload", 12.0, 74.0, false, table("id", id, "filePath", filePath)), successes);
    }

    @Test
    public void uploadSendsTheFileContentInTheImageColumn() throws Exception {
        Map<?, ?> result = upload("up", "dXBsb2Fk");
        // blobid 12.0 comes back as "12" while requestState 74.0 comes back as "74.0", so the two
        // numbers are turned into text differently.
        assertEquals("12", result.get("blobid"));
        assertEquals("200", result.get("statusCode"));
        assertEquals("74.0", result.get("requestState"));
        // blobname img names the column that carries the file's text, and the row reaches the
        // server without its filePath.
        assertEquals("dXBsb2Fk", server.getRow("up").getString("img"));
        assertFalse(server.getRow("up").has("filePath"));
        assertEquals("test", server.getHeaders("up").getFirst("X-App"));

        // A later job without headers carries none of the earlier job's.
        String filePath = BlobStoreUtil.saveBase64File("upload_plain", "cGxhaW4=");
        LuaTable plain = job(server.getBaseUrl() + "/upload", 11.0, 74.0, false, table("id", "plain", "filePath", filePath));
        plain.map.remove("httpheaders");
        run(plain, successes);
        assertFalse(server.getHeaders("plain").containsKey("X-App"));
    }

    @Test
    public void downloadSavesTheBase64AsATempFile() throws Exception {
        upload("down", "ZG93bmxvYWQ=");
        Map<?, ?> result = run(job(server.getBaseUrl() + "/download", 13.0, 64.0, true, table("id", "down")), successes);
        // The downloaded text is saved as the blobs directory plus blobid and _temp, so blobid
        // 13.0 gives 13_temp.
        assertEquals(BlobStoreUtil.getDirectoryPath() + "13_temp", result.get("filePath"));
        assertEquals("ZG93bmxvYWQ=", BlobStoreUtil.getBase64FromFile((String) result.get("filePath")));
    }

    @Test
    public void deleteBlanksTheImageColumn() throws Exception {
        upload("del", "ZGVsZXRl");
        // requestState 202.0 with no filePath is a delete: the server's row keeps its id, but its
        // img column is now empty.
        Map<?, ?> result = run(job(server.getBaseUrl() + "/upload", 14.0, 202.0, false, table("id", "del")), successes);
        assertEquals("202.0", result.get("requestState"));
        assertEquals("", server.getRow("del").getString("img"));
    }

    @Test
    public void failuresReachTheErrorCallback() throws Exception {
        Map<?, ?> missingFile = run(job(server.getBaseUrl() + "/upload", 15.0, 74.0, false,
                table("id", "missing", "filePath", BlobStoreUtil.getDirectoryPath() + "no_such_file")), errors);
        assertTrue(missingFile.get("errorResponse").toString().contains("No content found"));
        assertNull(server.getRow("missing"));

        Map<?, ?> noFilePath = run(job(server.getBaseUrl() + "/upload", 19.0, 74.0, false, table("id", "nopath")), errors);
        assertEquals("0", noFilePath.get("statusCode"));
        assertTrue(noFilePath.get("errorResponse").toString().contains("filePath"));

        Map<?, ?> unknownId = run(job(server.getBaseUrl() + "/download", 16.0, 64.0, true, table("id", "unknown")), errors);
        // A download that matches no stored row gets a 200 answer with empty results, and the
        // whole body is passed on as errorResponse.
        assertEquals("{\"d\":{\"error\":false,\"results\":[]}}", unknownId.get("errorResponse"));

        Map<?, ?> serverError = run(job(server.getBaseUrl() + "/upload", 17.0, 202.0, false, table("name", "no id")), errors);
        // A row without an id makes the server answer error true, still with status 200, and that
        // answer also reaches the error callback.
        assertTrue(serverError.get("errorResponse").toString().contains("\"error\":true"));

        // A job table whose headers are not a table is skipped, not posted half read.
        LuaTable broken = job(server.getBaseUrl() + "/upload", 20.0, 202.0, false, table("id", "broken"));
        broken.map.put("httpheaders", "X-App: test");
        // Queued with no notify of its own, so it is taken with the 404 job or just before it;
        // either way only one error may arrive.
        queued.add(broken);
        Map<?, ?> notFound = run(job(server.getBaseUrl() + "/nowhere", 18.0, 64.0, true, table("id", "x")), errors);
        assertEquals("404", notFound.get("statusCode"));
        assertNull(errors.poll(2, TimeUnit.SECONDS));
        assertTrue(successes.isEmpty());
    }

    @Test
    public void notifyToPrepareJobsAndInitWakeAnIdlePoller() throws Exception {
        // The poller has run prepareJobs with nothing queued and now waits to be told to fetch.
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));
        PollingUtility.notifyToProcessJobs();
        assertTrue(gaveNothing.tryAcquire(10, TimeUnit.SECONDS));
        PollingUtility.notifyToPrepareJobs();
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));

        // A table of null is no jobs too: the poller waits until woken.
        nothing = new Object[] { null };
        PollingUtility.notifyToProcessJobs();
        assertTrue(gaveNothing.tryAcquire(10, TimeUnit.SECONDS));
        assertFalse(idle.tryAcquire(1, TimeUnit.SECONDS));
        nothing = null;
        DownloadUtil.init();
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));
        // Returns the permit so that the next test finds the poller idle.
        idle.release();
    }

    @Test
    public void anInterruptEndsThePollerAndANotifyStartsItAgain() throws Exception {
        // The poller's thread is read from DownloadUtil's private currentThread field, which holds
        // a new thread after each restart.
        Field current = DownloadUtil.class.getDeclaredField("currentThread");
        current.setAccessible(true);
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));
        Thread waitingForGetJobs = (Thread) current.get(null);
        // Interrupting the thread while it waits for getJobs ends it within five seconds.
        waitingForGetJobs.interrupt();
        waitingForGetJobs.join(5000);
        assertFalse(waitingForGetJobs.isAlive());
        // With no poller alive, notifyToProcessJobs starts a new one, which calls prepareJobs.
        PollingUtility.notifyToProcessJobs();
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));

        PollingUtility.notifyToProcessJobs();
        assertTrue(gaveNothing.tryAcquire(10, TimeUnit.SECONDS));
        Thread waitingForNoJobs = (Thread) current.get(null);
        // Interrupting the thread while it waits after getJobs gave nothing also ends it, and
        // notifyToPrepareJobs then starts another.
        waitingForNoJobs.interrupt();
        waitingForNoJobs.join(5000);
        assertFalse(waitingForNoJobs.isAlive());
        PollingUtility.notifyToPrepareJobs();
        assertTrue(idle.tryAcquire(10, TimeUnit.SECONDS));
        idle.release();
    }
}
