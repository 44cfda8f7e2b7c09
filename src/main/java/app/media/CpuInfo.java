/*
 * Parses /proc/cpuinfo on each construction, reading it line by line and matching each line
 * against a chain of regexes to fill the public fields: processor name, ARM family flag, core
 * count, BogoMIPS, architecture version, a feature bitmask and hardware name. getInstance lazily
 * builds one shared instance, so its callers share a single parse. The getters and hasNeon only
 * read fields the constructor has already set. Read errors are printed and leave the fields at
 * their defaults.
 */
package app.media;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfo {

  public static CpuInfo instance;

  public String processor = "";
  /**
   * Stays 0 unless a processor or model name line contains "ARM", in which case it becomes 1.
   */
  public int family;
  /**
   * Incremented once per lowercase "processor : N" line, so a listing with four such lines gives
   * 4.
   */
  public int coreCount = 0;
  /**
   * Null if no BogoMIPS line appears; a later line overwrites an earlier one.
   */
  public String bogoMips;
  /**
   * 0 if unknown; otherwise the single digit after "CPU architecture", or 8 for AArch64.
   */
  public int arch = 0;
  /**
   * Bitmask OR-ed together by parseFeatures from every Features line.
   */
  public int features = 0;
  public String hardware = "";

  /**
   * Synchronized so that concurrent first calls construct and parse the file only once.
   */
  public static synchronized CpuInfo getInstance() {
    if (instance == null) {
      instance = new CpuInfo();
    }

    return instance;
  }

  public CpuInfo() {
    File file = new File("/proc/cpuinfo");
    FileInputStream fis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    try {
      fis = new FileInputStream(file);
      isr = new InputStreamReader(fis);
      br = new BufferedReader(isr);
      Pattern cpuPattern = Pattern.compile("Processor\\s*:\\s*(.*)");
      Pattern modelNamePattern = Pattern.compile("model name\\s*:\\s*(.*)");
      // Case-sensitive, so the capitalised "Processor" name line never counts as a core; it is
      // also tested only after both name patterns fail.
      Pattern coreCountPattern = Pattern.compile("processor\\s*:\\s*\\d*");
      Pattern bogoMipsPattern = Pattern.compile("BogoMIPS\\s*:\\s*(.*)");
      Pattern featuresPattern = Pattern.compile("Features\\s*:\\s*(.*)");
      Pattern archPattern = Pattern.compile("CPU architecture\\s*:\\s*(\\d)");
      Pattern archNamePattern = Pattern.compile("CPU architecture\\s*:\\s*(.*)");
      Pattern hwPattern = Pattern.compile("Hardware\\s*:\\s*(.*)");
      String str = null;
      // Each line takes the first pattern that matches and skips the rest; repeated keys overwrite
      // earlier values, except coreCount and features, which accumulate.
      while ((str = br.readLine()) != null) {
        Matcher m = cpuPattern.matcher(str);
        if (m.find()) {
          processor = m.group(1);
          parseFamily(processor);
          continue;
        } else {
          m = modelNamePattern.matcher(str);
          if (m.find()) {
            processor = m.group(1);
            parseFamily(processor);
            continue;
          } else {
            m = coreCountPattern.matcher(str);
            if (m.find()) {
              coreCount++;
              continue;
            }

            m = bogoMipsPattern.matcher(str);
            if (m.find()) {
              bogoMips = m.group(1);
              continue;
            }

            m = featuresPattern.matcher(str);
            if (m.find()) {
              parseFeatures(m.group(1));
              continue;
            }

            // The digit form is tried first: "CPU architecture: 7" yields 7, while "AArch64" has
            // no leading digit, falls through to archNamePattern and sets 8; any other text leaves
            // arch unchanged.
            m = archPattern.matcher(str);
            if (m.find()) {
              String sArch = m.group(1);
              try {
                arch = Integer.valueOf(sArch);
              } catch (NumberFormatException e) {
                e.printStackTrace();
              }
              continue;
            } else {
              m = archNamePattern.matcher(str);
              if (m.find()) {
                String sArch = m.group(1);
                try {
                  if (sArch.equalsIgnoreCase("AArch64")) {
                    arch = 8;
                  }
                } catch (NumberFormatException e) {
                  e.printStackTrace();
                }
              } else {
                m = hwPattern.matcher(str);
                if (m.find()) {
                  hardware = m.group(1);
                }
              }
            }
          }
        }
      }

      // Reached only if reading finished without an IOException; when no Hardware line was seen,
      // the build's hardware name is used instead.
      if (hardware.isEmpty()) {
        hardware = Build.HARDWARE;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Each reader is closed if it was opened, outermost wrapper first.
      try {
        if (br != null) {
          br.close();
        }
        if (isr != null) {
          isr.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public int getFamily() {
    return family;
  }

  public int getCoreCount() {
    return coreCount;
  }

  public int getArch() {
    return arch;
  }

  public String getBogoMips() {
    return bogoMips;
  }

  // Bit 0x200 is set by parseFeatures when "neon" is listed
  public boolean hasNeon() {
    if ((features & 0x200) != 0) {
      return true;
    }

    return false;
  }

  public String getHardware() {
    return hardware;
  }

  public final void parseFamily(String family) {
    if (family != null) {
      int pos = family.indexOf(" ");
      if (pos > 0) {
        family.substring(0, pos);
      }
    }

    // Matches "ARM" anywhere in the text; when absent, the field keeps its previous value.
    if (family.contains("ARM")) {
      this.family = 1;
    }
  }

  /**
   * Uses substring matching, so names nest: a list holding only "vfpv3d16" also contains "vfp" and
   * "vfpv3", setting 0x10 | 0x40 | 0x80 = 0xD0. Bits are only ever added, never cleared.
   */
  public final void parseFeatures(String sFeatures) {
    if (sFeatures.contains("swp")) {
      features |= 1;
    }

    if (sFeatures.contains("half")) {
      features |= 2;
    }

    if (sFeatures.contains("thumb")) {
      features |= 4;
    }

    if (sFeatures.contains("fastmult")) {
      features |= 8;
    }

    if (sFeatures.contains("vfp")) {
      features |= 0x10;
    }

    if (sFeatures.contains("edsp")) {
      features |= 0x20;
    }

    if (sFeatures.contains("vfpv3")) {
      features |= 0x40;
    }

    if (sFeatures.contains("vfpv3d16")) {
      features |= 0x80;
    }

    if (sFeatures.contains("vfpv3d32")) {
      features |= 0x100;
    }

    if (sFeatures.contains("neon")) {
      features |= 0x200;
    }

    if (sFeatures.contains("java")) {
      features |= 0x400;
    }
  }

}
