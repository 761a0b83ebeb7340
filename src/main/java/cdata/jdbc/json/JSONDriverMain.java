/*
 * Command-line entry point that parses the arguments once and then checks, in a fixed order, for
 * the node-id, help-info, version and stdio flags, returning after the first one that matches.
 * With no arguments at all it opens the graphical launcher. With arguments that match none of
 * those flags it hands the parsed arguments to a console runner. Any exception that escapes prints
 * its message and ends the process with status -1.
 */
package cdata.jdbc.json;

import LanlaDor.HostUtils;
import LanlaDor.EnvUtils;
import LanlaDor.ConsoleRunner;
import LanlaDor.CommandLine;
import LanlaDor.StdioServer;
import LanlaDor.CommandLineArgs;
import LanlaDor.GuiLauncher;

import java.io.InputStreamReader;

public class JSONDriverMain {

    public static void main(String[] args){
        try {
          CommandLineArgs cmdArgs = CommandLine.parse(args);
          if (cmdArgs.has(CommandLine.NODE_ID)) {
            // The default hostname lets the node id still be computed when lookup fails; the
            // failure is printed after the id instead of stopping the command.
            String hostname = "00000000";
            Exception t = null;
            try {
              hostname = HostUtils.getHostname();
            } catch (Exception e) {
              t = e;
            }
            String nodeId = HostUtils.getNodeId(hostname);
            System.out.println("Hostname: " + hostname + "\tNodeId: " + nodeId);
            if(t != null){
              System.out.println("Error getting hostname: " + t.getMessage());
            }
            return;
          }
          if (cmdArgs.has(CommandLine.HELP_INFO)) {
            String helpUrl = EnvUtils.getProperty("HelpURL");
            String sku = EnvUtils.getProperty("SKU");
            System.out.println("8770\r\nSKU: " +
                  sku + "\r\nHelp URL: " +
                  helpUrl);
            return;
          }
          if (cmdArgs.has(CommandLine.VERSION)) {
            System.out.println("\r\nAcme JDBC Driver for JSON 2023"
                + " (Build: 23.0.8770.0)"
                + "\r\nCopyright (c) 2024 Acme Corp. - All rights reserved.");
            return;
          }
          if(cmdArgs.has(CommandLine.STDIO)) {
            StdioServer stdioServer = new StdioServer();
            stdioServer.setInput(new InputStreamReader(System.in));
            stdioServer.run();
            return;
          }
          //If no arguments are passed in launch GUI
          if(args == null || args.length == 0){
            new GuiLauncher("en").launch();
          } else {
            // Arguments were given but none of the flags above matched, so the console runner
            // processes the parsed arguments.
            CommandLine.run(new ConsoleRunner(), cmdArgs, "Acme JDBC Driver For JSON 2023");
          }
        
          
        } catch(Exception ex){
            System.out.println("Error: " + ex.getMessage());
            // Exit status -1 tells the calling process that the command failed.
            System.exit(-1);
        }
    }

}
