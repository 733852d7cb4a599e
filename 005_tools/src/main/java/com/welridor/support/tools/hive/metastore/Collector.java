/*
 * Command-line entry point that reads which metastore object kinds to collect, whether to mask
 * names, and where to write, then passes an open output file to the scanner chosen from
 * hive-site.xml. main builds the option set, turns the -c values into a set of Collectibles,
 * creates a SHA-256 digest when -m is given, and calls run. run loads hive-site.xml from the
 * classpath into a Hadoop Configuration and, when the raw store implementation is the JDO
 * ObjectStore, delegates to RdbmsScanner, which writes JSON to the stream. Parse errors print
 * help; I/O and SQL failures print a message and a stack trace.
 */
package com.welridor.support.tools.hive.metastore;

import com.google.common.annotations.VisibleForTesting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Collector {
  private static String objectStoreClass = "org.apache.hadoop.hive.metastore.ObjectStore";
  private static String metastoreRawStoreImpl = "hive.metastore.rawstore.impl";
  private static String metastoreRawStoreImplDefault = "org.apache.hadoop.hive.metastore.ObjectStore";

  private static final Logger LOG = LoggerFactory.getLogger(Collector.class.getName());

  public static void main(String[] args) {
    Options options = new Options();

    // OptionBuilder keeps its settings in static state until create is called, so each group of
    // with/has calls must end in create before the next option starts.
    OptionBuilder.withLongOpt("collect");
    OptionBuilder.withDescription("Objects to collect. Valid values are 'all', 'db', 'table', 'view'. " +
        "Defaults to all");
    // hasArgs with a comma separator lets one flag carry a list, so -c db,view yields the two
    // values db and view.
    OptionBuilder.hasArgs();
    OptionBuilder.withValueSeparator(',');
    options.addOption(OptionBuilder.create('c'));

    OptionBuilder.withLongOpt("help");
    OptionBuilder.withDescription("You're looking at it");
    options.addOption(OptionBuilder.create('h'));

    OptionBuilder.withLongOpt("mask");
    OptionBuilder.withDescription("Mask object names and queries");
    options.addOption(OptionBuilder.create('m'));

    OptionBuilder.withLongOpt("output");
    OptionBuilder.withDescription("Output file");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create('o'));

    OptionBuilder.withLongOpt("pretty-print");
    OptionBuilder.withDescription("Pretty print the JSON, helpful for debugging");
    options.addOption(OptionBuilder.create('p'));

    try {
      CommandLine cli = new GnuParser().parse(options, args);
      // Help is checked before -o, so -h works without an output file.
      if (cli.hasOption('h')) {
        printHelp(options);
        return;
      }
      // MissingOptionException is a ParseException, so a missing -o lands in the parse handler
      // below and prints help.
      if (!cli.hasOption('o')) throw new MissingOptionException(Collections.singletonList("o"));
      Set<Collectibles> collectibles;
      // Values match case-insensitively and go into a set, so repeats such as -c db,DB,all
      // collapse; one unknown word aborts the run before the output file is opened.
      if (cli.hasOption('c')) {
        collectibles = new HashSet<>(3);
        String[] collections = cli.getOptionValues('c');
        for (int i = 0; i < collections.length; i++) {
          if ("all".equalsIgnoreCase(collections[i])) {
            collectibles.add(Collectibles.DB);
            collectibles.add(Collectibles.TABLE);
            collectibles.add(Collectibles.VIEW);
          } else if ("db".equalsIgnoreCase(collections[i])) {
            collectibles.add(Collectibles.DB);
          } else if ("table".equalsIgnoreCase(collections[i])) {
            collectibles.add(Collectibles.TABLE);
          } else if ("view".equalsIgnoreCase(collections[i])) {
            collectibles.add(Collectibles.VIEW);
          } else {
            throw new ParseException("Unknown object type " + collections[i] + ".  " +
                "Valid values are 'all', 'db', 'table', 'view'.");
          }
        }
      } else {
        // Without -c, all three object kinds are collected, the same as -c all.
        collectibles = new HashSet<>(3);
        collectibles.add(Collectibles.DB);
        collectibles.add(Collectibles.TABLE);
        collectibles.add(Collectibles.VIEW);
      }

      // md stays null unless -m is given; it is passed down to the constructor of every scanned
      // object, where mask receives it.
      MessageDigest md = null;
      if (cli.hasOption('m')) {
        try {
          md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
          System.err.println("Unable to get md5 instance for masking: " + e.getMessage());
          return;
        }
      }

      Collector c = new Collector();
      // The file is created or truncated before any metastore work, and try-with-resources closes
      // it whether run returns or throws.
      try (FileOutputStream fos =
               new FileOutputStream(cli.getOptionValue('o'))) {
        c.run(fos, collectibles, md, cli.hasOption('p'));
      }

    } catch (ParseException e) {
      System.err.println("Unable to parse command line: " + e.getMessage());
      printHelp(options);
      return;

    } catch (IOException | SQLException e) {
      System.err.println("Failed to collect data: " + e.getMessage());
      e.printStackTrace();

    }
  }

  private static void printHelp(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("collector", options);
  }

  /**
   * Needs hive-site.xml on this class loader's classpath; its settings pick the metastore backend
   * here and the connection details inside RdbmsScanner.
   */
  private void run(OutputStream os, Set<Collectibles> toCollect, MessageDigest md,
                   boolean prettyPrint)
  throws IOException, SQLException {
    ClassLoader loader = getClass().getClassLoader();
    URL hiveSite = loader.getResource("hive-site.xml");
    if (hiveSite == null) {
      throw new IOException("Unable to find hive-site.xml.  It must be in the classpath to " +
          "enable the tool to connect to Hive.");
    } else {
      LOG.info("Found hive-site at " + hiveSite.toString());
    }
    Configuration conf = new Configuration();
    conf.addResource(hiveSite);

    // When the key is unset, the default equals objectStoreClass, so a hive-site.xml without it
    // still takes the RDBMS path.
    String metastoreImpl = conf.get(metastoreRawStoreImpl, metastoreRawStoreImplDefault);
    if (metastoreImpl.equals(objectStoreClass)) {
      LOG.info("Creating RDBMS metastore scanner");
      Scanner scanner = new RdbmsScanner(conf);
      scanner.scan(os, toCollect, md, prettyPrint);
    } else {
      LOG.error(metastoreImpl + " unsupported metastore");
      throw new IOException("Unsupported metastore type: " + metastoreImpl);
    }

  }

  /**
   * With only TEST in the set, RdbmsScanner runs none of its database, table or view scanners, and
   * pretty printing is off.
   */
  @VisibleForTesting
  void runFromTest(OutputStream os, MessageDigest md)
      throws IOException, SQLException {
    run(os, Collections.singleton(Collectibles.TEST), md, false);
  }

  /**
   * Object kinds that can be requested; main never adds TEST, which is passed only by runFromTest.
   */
  public enum Collectibles {
    DB,
    TABLE,
    VIEW,
    TEST
  }
}
