/*
 * Chains two jobs through the callbacks. An upload of a saved Base64 file is queued first, and its
 * success callback queues a download of the same row, whose result the test thread waits for and
 * then decodes. The test thread and the callbacks share the queued and downloads queues, so both
 * are concurrent collections.
 */
package com.wellato.binary.utility;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/**
 * The start: plays the app runtime and its JS under Robolectric. It uploads a small Base64 file to
 * the sync-server stand-in, downloads the same row, and decodes it. Run it with
 * mvn -q test -Dtest=BinarySyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class BinarySyncExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(KonyMain.class).setup();
        BlobStoreUtil.createBlobsDir();
        SyncServer server = new SyncServer(0);
        String file = BlobStoreUtil.saveBase64File("example_upload", "SGVsbG8gZnJvbSB0aGUgYmxvYiBzdG9yZQ==");
        Queue<LuaTable> queued = new ConcurrentLinkedQueue<LuaTable>();
        BlockingQueue<Map<?, ?>> downloads = new LinkedBlockingQueue<Map<?, ?>>();

        // Signals the poller only when a job is waiting; with an empty queue it returns without
        // notifying.
        Function prepareJobs = args -> {
            if (!queued.isEmpty()) {
                PollingUtility.notifyToProcessJobs();
            }
            return null;
        };
        Function getJobs = args -> {
            LuaTable jobs = PollerJobsTest.takeAll(queued);
            return jobs.size() == 0 ? null : new Object[] { jobs };
        };
        Function success = args -> {
            Map<?, ?> result = (Map<?, ?>) args[0];
            System.out.println("success: " + result);
            // A success whose requestState equals UPLOAD_IN_PROGRESS is taken as the upload and
            // triggers the download; any other success is taken as the download's result.
            if (OnDemandUtilityConstants.UPLOAD_IN_PROGRESS.equals(result.get("requestState"))) {
                // Blob id 2.0 and requestState 64.0 with requestType true. The row holds only id
                // row1, so the server answers with the row that the upload stored.
                queued.add(PollerJobsTest.job(server.getBaseUrl() + "/download", 2.0, 64.0, true, PollerJobsTest.table("id", "row1")));
                PollingUtility.notifyToProcessJobs();
            } else {
                downloads.add(result);
            }
            return null;
        };
        Function error = args -> {
            System.out.println("error: " + args[0]);
            return null;
        };

        // Queued before binaryThreadInit because nothing else here notifies for this job, so the
        // first prepareJobs call has to find it.
        queued.add(PollerJobsTest.job(server.getBaseUrl() + "/upload", 1.0, 74.0, false, PollerJobsTest.table("id", "row1", "filePath", file)));
        DownloadUtil.binaryThreadInit(prepareJobs, getJobs, success, error);

        // A null after 30 seconds means no second success arrived, for example because the error
        // callback fired instead.
        Map<?, ?> download = downloads.poll(30, TimeUnit.SECONDS);
        if (download != null) {
            String blob = BlobStoreUtil.getDirectoryPath() + "example_blob";
            // An earlier run's blob and its "_binary" sibling go first, so the decode is done anew.
            BlobStoreUtil.deleteBlobFile(blob);
            BlobStoreUtil.renameFile((String) download.get("filePath"), blob);
            String decoded = BlobStoreUtil.decodeBase64File(blob);
            System.out.println("decoded: " + new String(Files.readAllBytes(Paths.get(decoded))));
        } else {
            System.out.println("no download within 30 seconds");
        }
        server.stop();
    }
}
