/*
 * Compares both root detectors with the su binary found on the host machine, and checks that a
 * listed device model skips detection. suInPath walks PATH as a shell would to find su and applies
 * one of two rules, so each detector's expected result follows from the same files.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    /** Whether a root-owned su in PATH has the set-uid bit, or (setuidOnly false) is executable. */
    private static boolean suInPath(boolean setuidOnly) throws Exception {
        // PATH must be set; each entry is checked for su without following links, so a symlink is
        // judged by its own owner and mode.
        for (String dir : System.getenv("PATH").split(":")) {
            Path su = new File(dir, "su").toPath();
            if (!Files.exists(su, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            PosixFileAttributes attrs = Files.readAttributes(su, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            int mode = (Integer) Files.getAttribute(su, "unix:mode", LinkOption.NOFOLLOW_LINKS);
            boolean rootOwned = attrs.owner().getName().equals("root") && attrs.group().getName().equals("root");
            // 04000 is the set-uid bit and 0100 the owner execute bit; a root:root su with mode
            // 0755 counts only when setuidOnly is false.
            boolean setuid = (mode & 04000) != 0;
            if (rootOwned && (setuid || (!setuidOnly && (mode & 0100) != 0))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statusComesFromTheSuFoundByTheShell() throws Exception {
        // The enterprise detector accepts any executable root-owned su, the log-collection one
        // only a set-uid su.
        assertEquals(suInPath(false) ? RootDetector.RootStatus.rooted : RootDetector.RootStatus.unrooted,
                RootDetector.getStatus());
        assertEquals(suInPath(true)
                        ? com.pelsavio.tmmssuite.supporttool.logcollect.util.RootDetector.RootStatus.rooted
                        : com.pelsavio.tmmssuite.supporttool.logcollect.util.RootDetector.RootStatus.unrooted,
                com.pelsavio.tmmssuite.supporttool.logcollect.util.RootDetector.detectRootStatus());
    }

    @Test
    public void listedDevicesSkipTheCheck() {
        // With this manufacturer and model both detectors report unrooted without looking for su.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SC-02C");
        assertEquals(RootDetector.RootStatus.unrooted, RootDetector.getStatus());
        assertEquals(com.pelsavio.tmmssuite.supporttool.logcollect.util.RootDetector.RootStatus.unrooted,
                com.pelsavio.tmmssuite.supporttool.logcollect.util.RootDetector.detectRootStatus());
    }
}
