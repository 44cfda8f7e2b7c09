/*
 * Checks CpuInfo against the machine it runs on. The singleton's core count and hardware name must
 * match a fresh parse of /proc/cpuinfo. The package-private parsers must turn a feature list into
 * a bit mask and a processor line into a family number.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {

    @Test
    public void readsCoresAndHardwareFromProcCpuinfo() throws Exception {
        // Reads the host's real /proc/cpuinfo, so the expected values are whatever that file
        // holds, and the read fails where the file does not exist.
        List<String> lines = Files.readAllLines(Paths.get("/proc/cpuinfo"));
        String hardware = Build.HARDWARE;
        int cores = 0;
        for (String line : lines) {
            if (line.matches("processor\\s*:.*")) {
                cores++;
            } else if (line.startsWith("Hardware")) {
                // A later Hardware line overwrites an earlier one; with none, the expected value
                // stays Build.HARDWARE.
                hardware = line.replaceFirst("Hardware\\s*:\\s*", "");
            }
        }

        CpuInfo cpu = CpuInfo.getInstance();
        assertEquals(cores, cpu.getCoreCount());
        assertEquals(hardware, cpu.getHardware());
    }

    @Test
    public void featureNamesNestAndArmSetsFamily() {
        CpuInfo cpu = new CpuInfo();
        // Zeroed so the mask reflects only these calls; it is not zeroed again before the second
        // parseFeatures call.
        cpu.features = 0;
        cpu.parseFeatures("vfpv3d16");
        assertEquals(0xD0, cpu.features);
        assertFalse(cpu.hasNeon());
        cpu.parseFeatures("half thumb neon");
        assertTrue(cpu.hasNeon());

        cpu.family = 0;
        cpu.parseFamily("ARMv7 Processor rev 4 (v7l)");
        assertEquals(1, cpu.getFamily());
    }
}
