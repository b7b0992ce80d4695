/*
 * Checks that listing a directory that does not exist, inside a fresh temp directory, gives an
 * empty list.
 */
package games.my.mrgs.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MRGSFileManagerTest {

    @Test
    public void listingAMissingDirectoryGivesAnEmptyList() throws Exception {
        File missing = new File(Files.createTempDirectory("mrgs-list").toFile(), "missing");
        assertTrue(MRGSFileManager.getListFilesOfDirectory(missing.getPath(), null, "log").isEmpty());
    }
}
