/*
 * Checks BlobStoreUtil against a real blobs directory under Robolectric. The tests cover saving
 * Base64 text under a bare name, renaming over an existing file, decoding into a _binary sibling,
 * reading files back, and deleting one blob or all of them.
 */
package com.wellato.binary.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.konylabs.android.KonyMain;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlobStoreUtilTest {

    @Before
    public void startApp() {
        // Building the activity runs KonyMain.onCreate, which keeps the application context; this
        // happens before any BlobStoreUtil call.
        Robolectric.buildActivity(KonyMain.class).setup();
        BlobStoreUtil.createBlobsDir();
    }

    @Test
    public void savesABareNameUnderTheBlobsDirectory() {
        String path = BlobStoreUtil.saveBase64File("save_test", "aGk=");
        // A bare name lands directly in the blobs directory, which sits under the app's data
        // directory.
        assertEquals("/data/data/org.robolectric.default/blobs/save_test", path);
        assertEquals(BlobStoreUtil.getDirectoryPath() + "save_test", path);
        assertEquals("aGk=", BlobStoreUtil.getBase64FromFile(path));
    }

    @Test
    public void renameReplacesTheTargetAndRefusesAnEmptyPath() {
        String from = BlobStoreUtil.saveBase64File("rename_from", "bmV3");
        String to = BlobStoreUtil.saveBase64File("rename_to", "b2xk");
        // The target already exists and is replaced: afterwards it holds the source's text and the
        // source file is gone.
        assertTrue(BlobStoreUtil.renameFile(from, to));
        assertFalse(new File(from).exists());
        assertEquals("bmV3", BlobStoreUtil.getBase64FromFile(to));
        // An empty target path fails and leaves the existing file untouched.
        assertFalse(BlobStoreUtil.renameFile(to, ""));
        assertTrue(new File(to).exists());
    }

    @Test
    public void decodeWritesTheBytesToTheBinarySibling() throws Exception {
        String path = BlobStoreUtil.saveBase64File("decode_test", "aGVsbG8=");
        String binary = BlobStoreUtil.decodeBase64File(path);
        assertEquals(path + "_binary", binary);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(binary).toPath()));
    }

    @Test
    public void decodeGivesNullAndKeepsNoBinaryForMalformedOrMissingBase64() {
        // A single Base64 character cannot form a byte, so decoding fails.
        String malformed = BlobStoreUtil.saveBase64File("decode_malformed", "a");
        assertNull(BlobStoreUtil.decodeBase64File(malformed));
        assertFalse(new File(malformed + "_binary").exists());
        String missing = BlobStoreUtil.getDirectoryPath() + "decode_missing";
        assertNull(BlobStoreUtil.decodeBase64File(missing));
        assertFalse(new File(missing + "_binary").exists());
    }

    @Test
    public void base64FromFilesKeepsTheOrderAndGivesEmptyForAMissingFile() {
        String first = BlobStoreUtil.saveBase64File("order_first", "Zmlyc3Q=");
        String second = BlobStoreUtil.saveBase64File("order_second", "c2Vjb25k");
        Vector<String> paths = new Vector<String>(Arrays.asList(second, BlobStoreUtil.getDirectoryPath() + "missing", first));
        // Results follow the input order rather than the save order. A missing file gives "" in
        // its slot instead of being dropped, so each result lines up with its path.
        assertEquals(Arrays.asList("c2Vjb25k", "", "Zmlyc3Q="), BlobStoreUtil.getBase64FromFiles(paths));
    }

    @Test
    public void deleteRemovesTheFileAndItsBinarySibling() {
        String path = BlobStoreUtil.saveBase64File("delete_test", "aGk=");
        BlobStoreUtil.decodeBase64File(path);
        assertTrue(BlobStoreUtil.deleteBlobFile(path));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + "_binary").exists());
    }

    @Test
    public void deleteAllEmptiesTheBlobsFolder() {
        BlobStoreUtil.saveBase64File("delete_all_test", "aGk=");
        assertTrue(BlobStoreUtil.deleteAllBinaryFiles());
        // Listing succeeds with no entries, so the folder itself survives while every file in it
        // is gone.
        assertEquals(0, new File(BlobStoreUtil.getDirectoryPath()).list().length);
    }
}
